/*
 * Holds the state of the custom-layer form and turns it into a registered tile cache layer. Each
 * bindable setter stores its value and, only when it changed, notifies registered callbacks
 * through a PropertyChangeRegistry with its binding id, which is how the data-bound form
 * refreshes. applySuggestion and autoFillNames fill fields from a suggested entry or from the base
 * URL; canCreateLayer gates addLayer, which builds a CustomTileCacheInfo through
 * buildTileCacheInfo and inserts it via LayerManager. createTestTile and getPreviewTileUrl build a
 * throwaway configuration under a timestamp name and compute one tile URL for a preview; the temp
 * file is deleted on the next test or when the model is cleared.
 */
package wizard

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import app.geo.AppLog
import app.geo.GeoMath
import app.geo.HtmlText
import app.geo.capitalizeWords
import app.geo.splitNonBlank
import app.layers.LayerManager
import app.track.BoundingBox
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.LayerConfig
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class CustomLayerViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * Loaded once; schemeIndex and imgExtIndex index into these arrays, so both must stay within
     * their bounds or the getters throw.
     */
    private val tilingSchemeValues = app.applicationContext.resources.getStringArray(R.array.j)
    private val imgExtensions = app.applicationContext.resources.getStringArray(R.array.i)

    var suggestions: ArrayList<AddTiledOnlineLayerFragment.LayerEntry>? = null

    private var tempFile: File? = null

    /**
     * Plain fields with no change notification; canCreateLayer requires ready to be true and busy
     * to be false.
     */
    var busy = false
    var ready = false

    var minZoom: Int = 0
    var maxZoom = 20

    /**
     * Shared by the cache parameters and the preview zoom and tile math, so both use the same
     * 256-pixel tiles.
     */
    private val tileSize = 256
    private val tileHelper = TileMath()

    private val callbacks = PropertyChangeRegistry()

    private var bbox: BoundingBox? = null

    @get:Bindable
    var imgExtIndex = 0
        set(value) {
            // Notifying only on an actual change keeps two-way binding from looping when the
            // layout writes back the same value.
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.d)
        }

    val tilingScheme: String
        get() {
            return tilingSchemeValues[schemeIndex]
        }

    @get:Bindable
    var schemeIndex: Int = 0
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.l)
        }

    @get:Bindable
    var overlay: Boolean = false
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.i)
        }

    val imgExtension: String
        get() = imgExtensions[imgExtIndex]

    @get:Bindable
    @get:JvmName("isTermsAccepted")
    var termsAccepted: Boolean = false
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.j)
        }

    @get:Bindable
    var baseUrl: String = ""
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.b)
        }

    @get:Bindable
    var urlSuffix: String = ""
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.m)
        }

    @get:Bindable
    var name: String = ""
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.h)
        }

    @get:Bindable
    var localCacheName: String = ""
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.f)
        }

    @get:Bindable
    var cachable: Boolean = true
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyPropertyChanged(R.id.c)
        }

    /**
     * Not bindable itself: a change recomputes termsVisibility and fires two property ids so
     * dependent bound views refresh.
     */
    var termsVisible: Boolean = false
        set(value) {
            val changed = field != value
            field = value

            if (changed) {
                termsVisibility = if (value) View.VISIBLE else View.GONE
                notifyPropertyChanged(R.id.e)
                notifyPropertyChanged(R.id.k)
            }
        }

    @get:Bindable
    var termsVisibility: Int = View.GONE
        /**
         * Only termsVisible writes this, keeping the visibility in step with the flag.
         */
        private set

    var termsUrl: String? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed) {
                // A null or blank URL hides the terms; for example "  " gives false.
                termsVisible = value != null && !value.isBlank()
            }
        }

    @get:Bindable
    val termsText: CharSequence
        get() {
            val url = termsUrl
            return if (url != null && !url.isBlank()) {
                // Returns HTML so the link is clickable in the checkbox; with no usable URL the
                // text is empty.
                HtmlText.fromHtml2("I accept the <a href=\"${termsUrl}\">Terms of use</a>")
            } else {
                ""
            }
        }

    private fun selectImgExtension(s: String?) {
        // Null or an extension not in the array leaves the current index unchanged.
        if (s == null) return

        val i = imgExtensions.indexOf(s)
        if (i != -1) {
            imgExtIndex = i
        }
    }

    private fun sanitizeLocalName(name: String): String {
        // For example "Open Topo_Map" becomes "OpenTopoMap".
        return name.replace(" ", "").replace("_", "")
    }

    private fun buildTileCacheInfo(
        ctx: Context,
        urlSchemeString: String,
        baseUrl: String,
        urlSuffix: String,
        name: String,
        localCacheName: String,
        imgExtension: String,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        cachable: Boolean,
        overlay: Boolean = false
    ): Pair<CustomTileCacheInfo, LayerConfig> {
        // With the "Bing" scheme the minimum zoom is raised to at least 1: 0 becomes 1, while 3
        // stays 3.
        val fixed_minZoom = if (tilingScheme == "Bing" && minZoom < 1) 1 else minZoom
        val tci = CustomTileCacheInfo()
        val tcParams = CustomTileCacheInfo.TileCacheParams(
            urlSchemeString, baseUrl, urlSuffix, name, localCacheName, imgExtension, bbox,
            fixed_minZoom, maxZoom, tileSize, cachable, overlay
        )
        val tc = LayerConfig()
        // configure fills both the info object and the passed LayerConfig, and both are returned
        // together.
        tci.configure(ctx, tcParams, tc)

        return tci to tc
    }

    fun applySuggestion(layerSuggestion: AddTiledOnlineLayerFragment.LayerEntry) {
        // Null strings become empty; setting termsUrl also toggles terms visibility. minZoom and
        // maxZoom are plain fields, so the form is not notified of them.
        baseUrl = layerSuggestion.baseUrl ?: ""
        urlSuffix = layerSuggestion.urlSuffix ?: ""
        schemeIndex = layerSuggestion.urlScheme
        minZoom = layerSuggestion.minZoom
        maxZoom = layerSuggestion.maxZoom
        name = layerSuggestion.name ?: ""
        termsUrl = layerSuggestion.termsHref
        selectImgExtension(layerSuggestion.imgExt)
    }

    fun hasLocalCache(ctx: Context): Boolean {
        // Checks the same file that getLocalCacheFile returns; validation in the fragment refuses
        // to proceed when it exists.
        return AppUtils.getTileCacheFileByName(ctx, localCacheName).exists()
    }

    fun notifyPropertyChanged(i: Int) {
        callbacks.notifyCallbacks(this, i, null)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun toString(): String {
        return "BaseURL: $baseUrl\n" +
                "urlSuffix: $urlSuffix\n" +
                "tilingScheme: $tilingScheme\n" +
                "zoom: $minZoom - $maxZoom\n" +
                "Name: $name\n" +
                "LocalCacheName: $localCacheName\n" +
                "imgExtension: $imgExtension\n" +
                "cachable: $cachable\n" +
                "overlay: $overlay\n"
    }

    fun getLocalCacheFile(ctx: Context): File {
        return AppUtils.getTileCacheFileByName(ctx, localCacheName)
    }

    fun isHttpUrl(url: String?): Boolean {
        return url?.lowercase(Locale.getDefault())?.startsWith("http") ?: false
    }

    fun canCreateLayer(): Boolean {
        // For example, with cachable false a blank localCacheName still passes as long as name is
        // not blank.
        return !busy && ready &&
                (name.isNotBlank() && (!cachable || localCacheName.isNotBlank()))
    }

    fun addLayer(ctx: Context): Boolean {
        if (!canCreateLayer()) return false

        // Destructuring keeps only the CustomTileCacheInfo; the LayerConfig is dropped.
        val (tci) = buildTileCacheInfo(
            ctx, tilingScheme, baseUrl, urlSuffix, name, localCacheName,
            imgExtension, bbox, minZoom, maxZoom, cachable, overlay
        )

        if (tci != null) {
            try {
                // A null result falls through to return false; on success the map activity is told
                // about the new layer before the toast.
                val tl = LayerManager.getInstance(ctx).insertTileCacheLayer(ctx, tci, cachable, overlay, bbox)
                if (tl != null) {
                    val msg = ctx.getString(R.string.j3, tl.label)
                    TileMapActivity.postLayerAdded(
                        TileMapActivity.LayerInfo(tl.id, tl.isOverlay, ctx.getString(R.string.j4), msg, bbox)
                    )
                    Toast.makeText(ctx, R.string.k0, Toast.LENGTH_SHORT).show()
                    return true
                }
            } catch (e: Exception) {
                // Any exception is logged and its message toasted, and the method then reports
                // failure.
                AppLog.logError(e)
                Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
        return false
    }

    /**
     * Create a temporary tile cache info to test the layer.
     *
     * @param ctx The [Context].
     * @return The tile cache info and its layer config.
     */
    fun createTestTile(ctx: Context): Pair<CustomTileCacheInfo, LayerConfig> {
        // Removes the previous test's file first, so repeated tests do not leave several behind.
        if (tempFile?.exists() == true) tempFile?.delete()

        // A millisecond timestamp gives each test a fresh cache name; the test config is fixed to
        // name "test", ".png", cachable and not an overlay.
        val localName = System.currentTimeMillis().toString()
        val file = AppUtils.getCacheRootDir(ctx)
        tempFile = File(file, localName)

        return buildTileCacheInfo(
            ctx, tilingScheme, baseUrl, urlSuffix, "test", localName,
            ".png", bbox, minZoom, maxZoom, true, false
        )
    }

    /**
     * Get a preview tile URL.
     *
     * @param ctx The [Context].
     * @param tcInfo The tilecache widget. Acts as URL provider.
     *
     * @return The resulting tile URL.
     */
    fun getPreviewTileUrl(ctx: Context, tcInfo: TiledMapLayer): String? {
        // Without a chosen box the preview centres on the whole world.
        val _bbox = bbox ?: BoundingBox.FACTORY.world()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        // Using the short edge for both width and height fits the box into a square the size of
        // the smaller screen side; the result is then raised to at least minZoom.
        val shortEdge = min(dm.heightPixels, dm.widthPixels)
        val zoom = max(GeoMath.zoomForBox(_bbox, shortEdge, shortEdge, 1f, maxZoom, tileSize), minZoom)

        val center = _bbox.getCenter()

        // The preview tile is the one containing the box centre at that zoom.
        val tileX = tileHelper.lonToTileX(center.longitude, zoom, tileSize)
        val tileY = tileHelper.latToTileY(center.latitude, zoom, tileSize)

        return tcInfo.getTileUrl(tileX, tileY, zoom)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /**
     * Try to auto-setup some values.
     */
    fun autoFillNames() {
        // Only blank fields are filled, so user-entered values are never overwritten; the local
        // cache name is derived from the name, whichever way it was set.
        val urlString = baseUrl
        if (!urlString.isBlank()) {
            val parts = urlString.splitNonBlank("/")
            if (parts.isNotEmpty()) {
                if (name.isBlank()) {
                    name = parts.last().capitalizeWords()
                }
                if (localCacheName.isBlank()) {
                    localCacheName = sanitizeLocalName(name)
                }
            }
        }
    }

    override fun onCleared() {
        // Deletes the last test file when the model is discarded.
        if (tempFile?.exists() == true) tempFile?.delete()

        super.onCleared()
    }
}
