/*
 * Lets the user add a map file as a rendered tile layer. onCreate reads the file path and a layer
 * class name from the intent, creates that layer through the specifics helper, and loadMapFile
 * opens the file with it. On success the layer becomes pendingLayer, the label and cache name
 * fields get suggestions, and setMapPreviewAsync opens the file again off the main thread to
 * derive bounds, zoom defaults and a preview. bbox is filled by that preview step or by the bbox
 * menu item, and saveMap later stores it when it inserts the layer through LayerManager. tempFile
 * names the preview's tile cache, which onDestroy deletes.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialog.AlertDialogFragment
import com.miberen.mapapp.MapAppSpecificsLoader.getSpecifics
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.ScreenUtils
import app.geo.getIntOrDefault
import app.geo.getMessageOrDefault
import app.layers.LayerManager
import app.track.BoundingBox
import app.track.GeoPoint
import projection.Projection
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add a "rendered" vector map to the list of local maps.
 * This means, the vector data is rendered into a bitmap cache.
 */
class AddLocalRenderedMapActivity : AppCompatActivity(), TileMapViewCallback, AlertDialogFragment.Callback,
    ResultHandler.Listener {

    /**
     * Layer instance created from the class named in the intent. loadMapFile only acts while it is
     * non-null.
     */
    private var mapLayer: LocalRenderedTiledMapLayer? = null

    private lateinit var tvErr: TextView
    private lateinit var etLabel: EditText
    private lateinit var etCacheName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private lateinit var groupPreview: View
    private lateinit var groupRenderConfig: ViewGroup

    /**
     * Set from the intent in onCreate and again by loadMapFile when a file is accepted;
     * onSaveInstanceState stores its path.
     */
    private var mapFile: File? = null
    /**
     * Non-null only after loadMapFile accepted a file. saveMap does nothing while it is null, and
     * onActivityResult forwards results to its extra overlay.
     */
    private var pendingLayer: LocalRenderedTiledMapLayer? = null

    /**
     * Read by onPrepareOptionsMenu to enable the save item; loadMapFile calls
     * invalidateOptionsMenu after each change so the menu is prepared again.
     */
    private var saveEnabled = false
    /**
     * Preview cache directory, cacheRoot/tilecache/<current millis>, created for each preview and
     * deleted recursively in onDestroy.
     */
    private var tempFile: File? = null
    /**
     * Format name reported by the layer; loadMapFile sets it before building the label and cache
     * name that include it.
     */
    private var layerTypeName: String? = null
    /**
     * Anchor point of the opened source, used as the map's pixel width (x) and height (y) in the
     * max zoom estimate and shown in the info dialog.
     */
    private var mapSize: Point? = null
    private var sourceSrs: String? = null
    /**
     * Estimated in setMapPreviewAsync and written to the max zoom field only when above 0.
     */
    private var maxZoom: Int = 0
    /**
     * Set by onFileReady and appended to both the display name and the cache name.
     */
    private var nameSuggestion: String? = null

    /**
     * Bounds stored with the layer on save. The preview step copies the map's bounds here, and the
     * bbox menu item can overwrite them with the visible area.
     */
    private val bbox = BoundingBox()

    private val zoomCalculator = TileMath()


    /**
     * ARC_RESTART_DUE_ERROR is the action put into the error dialog built in setMapPreviewAsync;
     * confirming it closes the activity, and other codes are ignored.
     */
    override fun onPositive(requestCode: Int, data: Intent?) {
        if (requestCode == ARC_RESTART_DUE_ERROR) finish()
    }

    override fun onNegative(requestCode: Int, data: Intent?) {
        //ignore
    }

    override fun onNeutral(requestCode: Int) {
        //ignore
    }

    override fun onDismissed(requestCode: Int) {
        //ignore
    }

    /**
     * The preview needs no reaction to scale, rotation, gestures, zoom or projection changes, so
     * these callbacks do nothing and the Boolean ones return false.
     */
    override fun onScaleChanged(newValue: Float) {        //ignore
    }

    override fun onRotate(newRotationAngle: Float) {        //ignore
    }

    override fun onInterceptTouch(ev: MotionEvent) = false

    override fun onLongPress(ev: MotionEvent) {
        //ignore
    }

    override fun onScroll(x: Float, y: Float) = false

    override fun onSingleTapConfirmed(ev: MotionEvent) = false

    override fun onZoomLevelChanged(newValue: Int) {        //ignore
    }

    override fun onProjectionChanged(newProjection: Projection) {        //ignore
    }

    /**
     * Runs when the layer's render configuration produces a new file; setMapPreviewAsync registers
     * this activity as that listener only after loadMapFile set mapFile. The preview map is
     * released and refreshed, then recycled and redrawn after 500 ms, and both names are rebuilt
     * with the new suggestion.
     */
    override fun onFileReady(ctx: Context, configNameSuggestion: String) {
        nameSuggestion = configNameSuggestion
        mapPreviewFragment.releaseMap()
        val mapView = mapPreviewFragment.getMapView()

        mapView.refresh()
        groupPreview.postDelayed({
            mapView.recycle()
            mapView.invalidate()
        }, 500L)

        etLabel.setText(buildDisplayName(mapFile!!))
        etCacheName.setText(buildCacheName(mapFile!!))
    }

    /**
     * Redraws the preview 250 ms after the view reports ready.
     */
    override fun onMapViewReady() {
        groupPreview.postDelayed({
            mapPreviewFragment.getMapView().invalidate()
        }, 250L)
    }

    override fun onFailure(errMsg: String) {
        //ignore
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to the pending layer's overlay; nothing happens when no layer is
        // pending or it has no overlay.
        pendingLayer?.extraOverlay?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(R.layout.activity_add_local_rendered_map)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Stays null when the extra is missing or Class.forName throws; the error is logged and no
        // layer is created.
        var tcClass: Class<out LocalRenderedTiledMapLayer>? = null
        intent?.let { i ->
            if (i.hasExtra(ARC_EXTRA_FPATH))
                mapFile = File(i.getStringExtra(ARC_EXTRA_FPATH)!!)
            if (i.hasExtra(ARC_EXTRA_TC_CLASS)) {
                val tcName = i.getStringExtra(ARC_EXTRA_TC_CLASS)
                try {
                    @Suppress("UNCHECKED_CAST")
                    tcClass = tcName?.let { Class.forName(it) as Class<out LocalRenderedTiledMapLayer> }
                } catch (e: Exception) {
                    AppLog.logError(e)
                    tcClass = null
                }
            }
        }

        val helper = getSpecifics(this)

        // Only IllegalAccessException and InstantiationException are caught here; in those cases
        // mapLayer stays null and loadMapFile does nothing.
        tcClass?.let {
            try {
                mapLayer = helper.instantiateLayer(it) as LocalRenderedTiledMapLayer
            } catch (e: IllegalAccessException) {
                AppLog.logError(e)
            } catch (e: InstantiationException) {
                AppLog.logError(e)
            }
        }

        // These views are bound before loadMapFile runs below, because loading writes to them.
        tvErr = findViewById(R.id.tv_error)
        etLabel = findViewById(R.id.et_label)
        etCacheName = findViewById(R.id.et_lcname)
        etMinZoom = findViewById(R.id.et_min_zoom)
        etMaxZoom = findViewById(R.id.et_max_zoom)
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
        groupPreview = findViewById(R.id.group_preview)
        groupRenderConfig = findViewById(R.id.group_render_config)

        // A missing file shows a "not found" toast and closes the activity; an exception during
        // loading shows its message but leaves the activity open.
        try {
            if (mapFile?.exists() == true) {
                loadMapFile(mapFile!!)
            } else {
                Toast.makeText(this, getString(R.string.not_found_fmt, getString(R.string.file)), Toast.LENGTH_LONG)
                    .show()
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save item is always shown; onPrepareOptionsMenu decides whether it is enabled.
        menu.add(Menu.NONE, MENU_ID_SAVE, 0, R.string.activate).setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_ID_BBOX, 0, R.string.bbox_from_view)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the preview tile cache created by setMapPreviewAsync; a failed delete is only
        // logged.
        tempFile?.let {
            if (it.exists()) {
                try {
                    FileUtils.deleteRecursively(it)
                } catch (e: IOException) {
                    AppLog.logError(e)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_SAVE -> {
                saveMap()
                true
            }
            MENU_ID_BBOX -> {
                // Stores the preview's visible area in bbox. saveMap later records that box
                // as the layer's bounds.
                mapPreviewFragment.getMapView().getVisibleBoundingBox(bbox)
                true
            }
            MENU_ID_INFO -> {
                // Builds the info text: map size and source SRS when known, then the bbox corners
                // formatted with the user's default coordinate format. The dialog's title uses
                // mapFile, so the file must be set.
                val masterSb = StringBuilder()

                if (mapSize != null) {
                    masterSb.append(getString(R.string.map_size)).append(":\n")
                    masterSb.append(mapSize!!.x).append(" x ").append(mapSize!!.y).append("\n")
                }
                if (sourceSrs != null) {
                    masterSb.append("\n")
                    masterSb.append("Source SRS:\n")
                    masterSb.append(sourceSrs).append("\n")
                }

                val coordFormatter = CoordFormatFactory.fromDefaultPreferences(this)
                val debugPt = GeoPoint()
                bbox.getNorthWest(debugPt)
                val debugPt2 = GeoPoint()
                bbox.getSouthEast(debugPt2)
                masterSb.append("\nBBox:\n").append(coordFormatter.formatPoint(debugPt))
                    .append(" - ")
                    .append(coordFormatter.formatPoint(debugPt2))

                DialogHelper.showInActivity(
                    this, DialogHelper.newDialog(
                        mapFile!!.name,
                        masterSb.toString()
                    )
                )
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Applies saveEnabled; loadMapFile sets it to false when opening the file reports an
        // error.
        menu.findItem(MENU_ID_SAVE)?.isEnabled = saveEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onCreate has already loaded the intent's file for the recreated activity, so only a saved
        // file other than that one is loaded here.
        if (savedInstanceState.containsKey(STATE_BUNDLE_KEY_MAP_FILE)) {
            val localMapFpath = savedInstanceState.getString(STATE_BUNDLE_KEY_MAP_FILE)!!
            val f = File(localMapFpath)
            if (f.exists() && f != mapFile) {
                loadMapFile(f)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the file path so onRestoreInstanceState can reload it.
        mapFile?.let { outState.putString(STATE_BUNDLE_KEY_MAP_FILE, it.absolutePath) }
    }

    /**
     * Add the selected map layer to the list of maps.
     */
    private fun saveMap() {
        // The zoom fields are read with getIntOrDefault, using 0 and 20 as the defaults.
        val minZoom = etMinZoom.getIntOrDefault(0)
        val maxZoom = etMaxZoom.getIntOrDefault(20)
        val label = etLabel.text.toString().trim()
        val cacheName = etCacheName.text.toString().trim()

        // check user input for "cache name" - this will be the directory name
        if (cacheName.isEmpty()) {
            etCacheName.error = getString(R.string.err_cache_name_empty)
            return
        }
        // test if the cache name is already in use
        val cacheDirForCheck = StorageHelper.getTileCacheFileByName(applicationContext, cacheName)
        if (cacheDirForCheck.exists()) {
            etCacheName.error = getString(R.string.err_dir_exists, cacheDirForCheck.absolutePath)
            return
        }
        etCacheName.error = null

        // Without an accepted layer or an existing file the save ends silently.
        val tcLayer = pendingLayer ?: return
        val mapFile = this.mapFile ?: return

        if (!mapFile.exists())
            return

        // Keeps the orientation fixed while the save coroutine runs, so a rotation cannot recreate
        // the activity mid-save; it is released after the insert.
        ScreenUtils.setOrientationLock(this, true)
        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the IO dispatcher. The result of insertRenderedLayer becomes layerInfo, and
            // any exception is shown as a toast and turned into null.
            val layerInfo = try { withContext(Dispatchers.IO) {
                val myCtx = applicationContext
                // The preview rendered tiles into its own cache directory; it is deleted before
                // the layer is registered with its own cache name.
                val preCacheDir = StorageHelper.getTileCacheFile(myCtx, mapPreviewFragment.getMapView().tiledMapLayer)
                preCacheDir?.let {
                    if (it.exists()) {
                        try {
                            FileUtils.deleteRecursively(it)
                        } catch (e: IOException) {
                            AppLog.logError(e)
                        }

                    }
                }

                val ctx = applicationContext
                val helper = getSpecifics(ctx)
                // The title is null when openMapFile returns null.
                val mapTitle = tcLayer.openMapFile(ctx, mapFile, helper.getDataStore(ctx))?.getTitle()

                // A missing render configuration is stored as an empty string, and the overlay key
                // is null when the layer has no extra overlay.
                LayerManager.get(ctx).insertRenderedLayer(
                    tcLayer,
                    mapFile,
                    label,
                    true,
                    cacheName,
                    tcLayer.renderConfigJson.orEmpty(),
                    bbox,
                    minZoom,
                    maxZoom,
                    tcLayer.extraOverlay?.key,
                    mapTitle
                )
            } } catch (e: Exception) {
                Toast.makeText(this@AddLocalRenderedMapActivity, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
                null
            }
            // The layer is closed once the insert finishes or fails. The activity only closes when
            // the insert returned layer info, so a null result or a failure leaves the form open.
            tcLayer.close() // cleanup
            ScreenUtils.setOrientationLock(this@AddLocalRenderedMapActivity, false)
            if (layerInfo != null) {
                // Hands the new layer to TileMapActivity before this activity closes.
                TileMapActivity.dispatch(
                    TileMapActivity.LayerInfo.factory.create2(
                        applicationContext,
                        layerInfo
                    )
                )
                finish()
            }
        }
    }

    private fun setMapPreviewAsync(mapFile: File, tcLayer: LocalRenderedTiledMapLayer) {
        // Opens the file on the Default dispatcher to read its bounds, SRS and size. Views are
        // updated on Main, and a failure becomes an error dialog.
        CoroutineScope(Dispatchers.Main).launch {

            var e: Exception? = null
            lateinit var initValues: TileSourceBase
            val preViewCenter = GeoPoint()
            val mapBBox = withContext(Dispatchers.Default) {
                try {
                    val ctx = applicationContext
                    val helper = getSpecifics(ctx)
                    initValues = tcLayer.openMapFile(applicationContext, mapFile, helper.getDataStore(ctx))
                    sourceSrs = initValues.getSubtitle()
                    var mapBBox2 = initValues.bounds
                    // A source without bounds gets a default box from the factory, so the center
                    // and corners below are always defined.
                    if (mapBBox2 == null) {
                        mapBBox2 = BoundingBox.FACTORY.create()
                    }
                    mapBBox2.getCenter(preViewCenter)
                    bbox.copyFrom(mapBBox2)
                    mapSize = initValues.getAnchorPoint()

                    mapSize?.let { size ->
                        val nw = GeoPoint()
                        mapBBox2.getNorthWest(nw)
                        val se = GeoPoint()
                        mapBBox2.getSouthEast(se)

                        val w = GeoMath.distance(nw.latitude, nw.longitude, nw.latitude, se.longitude)
                        val h = GeoMath.distance(nw.latitude, nw.longitude, se.latitude, nw.longitude)
                        // targetRes is the larger of meters per pixel across and down. A map
                        // 10,000 m wide over 2,000 px and 8,000 m high over 1,000 px gives max(5,
                        // 8) = 8 m per pixel.
                        val targetRes = Math.max(w / size.x, h / size.y)

                        // The first level from 5 to 20 whose resolution at the center latitude
                        // with 256 px tiles is finer than targetRes becomes maxZoom. If no level
                        // qualifies, maxZoom keeps its previous value.
                        for (level in 5..20) {
                            val res = zoomCalculator.metersPerPixel(preViewCenter.latitude, level, 256)
                            if (res < targetRes) {
                                maxZoom = level
                                break
                            }
                        }
                    } ?: run {
                        maxZoom = 20
                    }
                    mapBBox2
                } catch (ex: Exception) {
                    // The exception is kept for the dialog shown on the main thread, and null
                    // marks the failure.
                    e = ex
                    null
                }
            }

            // Back on the main thread. A non-null result means the file opened, so initValues has
            // been assigned.
            if (mapBBox != null) {
                bbox.copyFrom(mapBBox)
                if (maxZoom > 0) {
                    etMaxZoom.setText(maxZoom.toString())
                }

                onPreviewUpdated()


                val ctx: Context = this@AddLocalRenderedMapActivity
                val cacheRoot = StorageHelper.getCacheRoot(ctx)

                // Current time in milliseconds names the preview cache directory, which tempFile
                // records for deletion in onDestroy.
                val name = System.currentTimeMillis().toString()
                tempFile = File(File(cacheRoot, "tilecache/"), name)

                // Preview tiles are JPEG, 256 px, covering zoom 0 to 20 within the map bounds,
                // with the data store set as tile listener.
                val tcParams = LocalRenderedTiledMapLayer.RenderedTileCacheParams(
                    ctx.applicationContext as Application,
                    mapFile.absolutePath,
                    etLabel.text.toString(),
                    cacheRoot,
                    name,
                    ".jpg",
                    mapBBox,
                    0,
                    20,
                    256,
                    null,
                    null
                ).apply {
                    tileListener = getSpecifics(ctx).getDataStore(ctx)
                }
                tcLayer.initialize(this@AddLocalRenderedMapActivity, tcParams, null)

                val mapPreviewSize =
                    resources.getDimensionPixelSize(R.dimen.map_preview_size)


                val defaultMinZoom: Int = tcLayer.defaultMinZoom
                // The minimum zoom is the source's priority unless that is -1. Otherwise it is the
                // larger of the layer's default and one more than the zoom that fits the bounds
                // into the square preview; a default of 8 and a fit of 10 give 11. The same value
                // is the preview's starting zoom.
                val prioDefault = if (initValues.getPriority() != -1) initValues.getPriority()
                else Math.max(
                    defaultMinZoom,
                    GeoMath.calcZoomForSize(mapBBox, mapPreviewSize, mapPreviewSize, 1f, 20, 256) + 1
                )
                etMinZoom.setText(prioDefault.toString())

                // The preview starts at the center of the map bounds and renders through tcLayer
                // into the preview cache root.
                mapPreviewFragment.applyConfig(this@AddLocalRenderedMapActivity,
                    TileMapPreviewFragment.MapInitConfig(
                        tcLayer,
                        preViewCenter.latitude,
                        preViewCenter.longitude,
                        prioDefault,
                        true,
                        true,
                        true
                    ).apply {
                        showMapToggle = false
                        this.cacheDir = tcParams.cacheRoot
                    })

                // Layers that provide a render configuration view get it shown, and configuration
                // changes then call back into onFileReady.
                val overlayView = tcLayer.createOverlayView(this@AddLocalRenderedMapActivity, layoutInflater)
                if (overlayView != null) {
                    groupRenderConfig.addView(overlayView)
                    groupRenderConfig.visibility = View.VISIBLE
                    tcLayer.setConfigChangedListener(this@AddLocalRenderedMapActivity)
                }
            } else {
                // The error dialog carries ARC_RESTART_DUE_ERROR, so confirming it closes the
                // activity through onPositive.
                e?.let {
                    DialogHelper.newTitledDialog(getString(R.string.error_occurred), it.getMessageOrDefault())
                        .apply { arguments?.putInt("action", ARC_RESTART_DUE_ERROR) }
                        .also { DialogHelper.showInActivity(this@AddLocalRenderedMapActivity, it) }
                }
            }
        }
    }

    private fun onPreviewUpdated() {
    }

    /**
     * Based on the input parameters this creates
     * a suitable directory name in private store.
     */
    private fun buildCacheName(vectorMapFile: File): String {
        val sb = StringBuilder(baseNameOf(vectorMapFile).trim())
        sb.append('-').append(layerTypeName)
        nameSuggestion?.let { sb.append('-').append(it) }
        val baseCacheName = sb.toString()
        var i = 0
        while (true) {
            val sbTmp = StringBuilder(baseCacheName)
            if (i > 0) sbTmp.append(i)
            if (!StorageHelper.getTileCacheFileByName(this, sbTmp.toString()).exists())
                return FileUtils.sanitizeFileName(sbTmp.toString())
            i++
        }
    }

    /**
     * Build a suitable layers display name.
     */
    private fun buildDisplayName(vectorMapFile: File) = StringBuilder().run {
        append(baseNameOf(vectorMapFile).trim())
        append(" (").append(layerTypeName)
        nameSuggestion?.let { append(", ").append(it) }
        append(")")
    }.toString()

    /**
     * Cut the suffix from the File name and capitalize its first letter.
     */
    private fun baseNameOf(vectorMapFile: File): String {
        var baseName = vectorMapFile.name
        // Cuts at the first dot, so "alps.v2.map" becomes "Alps". A name without a dot is returned
        // unchanged and not capitalized.
        val dotIdx = baseName.indexOf('.')
        if (dotIdx != -1) {
            val nameWithoutSuffix = baseName.substring(0, dotIdx)
            baseName =
                StringBuilder(nameWithoutSuffix).replace(0, 1, nameWithoutSuffix.substring(0, 1).uppercase(Locale.ROOT))
                    .toString()
        }
        return baseName
    }

    /**
     * Load the given map file.
     */
    private fun loadMapFile(mapFile: File) {
        (mapLayer)?.run {
            // Unsupported files and a missing layer leave all state unchanged.
            if (isSupportedFile(applicationContext, mapFile)) {
                val helper = getSpecifics(this@AddLocalRenderedMapActivity)
                val dbAdapter = helper.getDataStore(applicationContext)
                val tsb = openMapFile(applicationContext, mapFile, dbAdapter)
                val r = tsb.overlayData
                // An error from opening the file is shown in tvErr, and the label and save action
                // are disabled.
                if (!r.isSuccessful) {
                    tvErr.text = r.errMsg
                    tvErr.visibility = View.VISIBLE
                    etLabel.isEnabled = false
                    saveEnabled = false
                    invalidateOptionsMenu()
                    return
                } else {
                    saveEnabled = true
                    invalidateOptionsMenu()
                    // Only accepted files reach this point, so pendingLayer, mapFile and
                    // layerTypeName are set before the names are built.
                    pendingLayer = this
                    this@AddLocalRenderedMapActivity.mapFile = mapFile
                    layerTypeName = getFormatName()
                    etLabel.setText(buildDisplayName(mapFile))
                    etCacheName.setText(buildCacheName(mapFile))
                }
            }
        }

        // The preview starts only while a layer is pending, that is, after this call or an earlier
        // one accepted a file.
        pendingLayer?.let {
            setMapPreviewAsync(mapFile, it)
        }
    }

    companion object {
        /**
         * Intent extra keys: the path of the map file and the class name of the layer to create.
         */
        private const val ARC_EXTRA_FPATH = "fpath"
        private const val ARC_EXTRA_TC_CLASS = "tc_classname"
        /**
         * Action code for the error dialog; onPositive closes the activity when it sees this code.
         */
        private const val ARC_RESTART_DUE_ERROR = 4711

        /**
         * Bundle key under which onSaveInstanceState stores the map file path.
         */
        private const val STATE_BUNDLE_KEY_MAP_FILE = "vctr.map.fpath"

        /**
         * Menu: "save" i.e. "activate" map
         */
        private const val MENU_ID_SAVE = 1

        /**
         * Menu: get bbox
         */
        private const val MENU_ID_BBOX = 2

        /**
         * Menu: info
         */
        private const val MENU_ID_INFO = 10
    }
}
