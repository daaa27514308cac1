package app.layers

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import app.geo.AppLog
import app.geo.FileUtils
import app.track.BoundingBox
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseOobTileLayer
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapAppConfig
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.OobTileLayer
import com.miberen.mapapp.LocalRenderedTiledMapLayer
import com.miberen.mapapp.RenderedTileCacheLayer
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TiledMapLayer.LayerListener
import com.miberen.mapapp.TiledMapLayer.LayerListener.LayerErrorCode
import com.miberen.mapapp.TiledMapLayer.LayerType
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.json.JSONException
import org.json.JSONObject
import mbtiles.MBTilesMetadata
import java.io.File

/**
 * The [LayerManager] provides layers (and their [LayerInfo]s) stored in a SQLite database.
 * Obtain the single instance through the companion object.
 */
class LayerManager private constructor(ctx: Context) : TiledMapLayer.LayerListener {

    /**
     * Wrapper class for the layer meta data.
     *
     * @param metaId The unique ID of the database entry
     * @param version The version number
     * @param time The time stamp
     */
    class LayersMeta(
        private val metaId: Long,
        val version: Int,
        val time: Long
    )

    /**
     * Wrapper class for layer information.
     *
     * @param id The unique ID of the database entry
     * @param label The user facing label
     * @param className The name of the layers class
     */
    class LayerInfo(
        val id: Long,
        val label: String,
        val className: String?
    ) {

        var description: String? = null
        var isUserDefined: Boolean = false
        var isOverlay: Boolean = false
        var isHidden: Boolean = false
        var isBulkDownload: Boolean = false
        var isCacheIntern: Boolean = false
        var burl: String? = null
        var bbox: BoundingBox? = null
        var minZoom: Int = 0
        var maxZoom: Int = 0
        /**
         * 100 is the value base layers keep, because opacity is read from the row only for overlay
         * types.
         */
        var opacity: Float = 100f
        /**
         * 3857 is kept when the crs column is NULL or not a number.
         */
        var crs: Int = 3857
        var lcName: String? = null
        var imgExt: String? = null

        var vctrmapSrcPath: String? = null
        var renderConfigJson: String? = null

        var extra: String? = null

        var overlayType: LayerType = LayerType.BaseLayer

        /**
         * Taken from the tilesize column, 256 unless set otherwise.
         */
        var tileSize: Int = 256

        override fun toString(): String {
            return label
        }
    }

    /**
     * The manager holds only the application context, so the singleton keeps no reference to the
     * context passed in.
     */
    private val appContext = ctx.applicationContext
    /**
     * Opening the writable database runs LayerDbHelper.onCreate or onUpgrade on first use.
     */
    private val database = LayerDbHelper(appContext).writableDatabase

    /**
     * Access goes through synchronized(layersById) in loadLayer. setOverlayMode reads it without
     * the lock.
     */
    private val layersById = HashMap<Long, TiledMapLayer>()
    private var connectivityReceiver: ConnectivityReceiver? = null
    private val offlineLayers = HashSet<TiledMapLayer>()

    private var overlayListener: LayerListener? = null

    init {
        try {
            // The stored meta version is compared with the app-specific version. The specifics
            // upgrade runs only when the app version is higher. An empty meta table skips it.
            val layerMetaInfo = readLatestMeta()
            if (layerMetaInfo != null) {
                val specifics = MapAppSpecificsLoader.getSpecifics(ctx)
                val version = specifics.getVersion()
                if (version > layerMetaInfo.version) {
                    specifics.onUpgrade(
                        appContext,
                        database,
                        layerMetaInfo.version,
                        version
                    )
                }
            }
        } catch (e: SQLException) {
            // A failed meta read or upgrade is only logged, so construction goes on and the
            // receiver is still registered.
            AppLog.logErrorTag(e)
        }

        // The receiver is registered on the application context. It is unregistered only through
        // the companion reset.
        connectivityReceiver = ConnectivityReceiver()
        appContext.registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    /**
     * Attempts to read the latest layer meta data information.
     *
     * @return The [LayersMeta] reflecting the latest meta data or null if there is none.
     */
    fun readLatestMeta(): LayersMeta? {
        // The row with the highest version is read. If several rows share that version, the first
        // one returned is used.
        return database.query(
            LayerDbHelper.TABLE_LAYERS_META,
            arrayOf(
                "_id",
                "version",
                "time"
            ),
            "version=(select max(version) from ${LayerDbHelper.TABLE_LAYERS_META})",
            null,
            null,
            null,
            null
        ).use {
            if (it.moveToFirst()) {
                LayersMeta(
                    it.getLong(it.getColumnIndex("_id")),
                    it.getInt(it.getColumnIndex("version")),
                    it.getLong(it.getColumnIndex("time"))
                )
            } else {
                null
            }
        }
    }

    /**
     * Check if the layer is visible
     *
     * @param layerId The unique layer ID
     *
     * @return True if visible, false if hidden or not found
     */
    fun isLayerVisible(layerId: Long): Boolean {
        return database.query(
            LayerDbHelper.TABLE_LAYERS, arrayOf("_id", "hidden"), "_id=?", arrayOf(layerId.toString()), null, null, "_id ASC"
        ).use {
            // A hidden value of 0 means visible. An unknown id also reports false.
            if (it.moveToFirst()) it.getInt(it.getColumnIndex("hidden")) == 0
            else false
        }
    }

    /**
     * Sets the passed layer to be or not to be an overlay.
     * In both cases the opacity is set to 50.
     *
     * @param layerId The unique ID of the layer
     * @param asOverlay True if set as overlay, false if not
     */
    fun setOverlayMode(layerId: Long, asOverlay: Boolean) {
        // The ordinal is stored so queryLayerInfos can map the column back to the same constant.
        val type = if (asOverlay) LayerType.BaseLayerAndOverlay else LayerType.BaseLayer
        val cv = ContentValues()
        cv.put("overlay", type.ordinal)
        cv.put("opacity", 50)

        updateLayerValues(layerId, cv)

        // An instance already held in layersById is updated too, so it reflects the change without
        // a reload.
        layersById[layerId]?.let {
            it.layerType = type
            it.opacity = 50f
        }
    }

    /**
     * Sets the [LayerListener].
     *
     * @param listener The new [LayerListener]
     */
    fun setListener(listener: LayerListener?) {
        this.overlayListener = listener
    }

    /**
     * Set the [enabled] flag for the layer with the given [layerId].
     */
    fun setLayerEnabled(layerId: Long, enabled: Boolean) {
        // enabled maps to hidden=0. The queries filter on hidden!=1.
        updateIntColumn(layerId, "hidden", if (enabled) 0 else 1)
    }

    /**
     * Unregisters the context from the [ConnectivityReceiver].
     */
    private fun unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            appContext.unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
        }
    }

    /**
     * Sets the overlay [opacity] for the layer identified via [layerId]
     */
    fun setLayerOpacity(layerId: Long, opacity: Float) {
        // The float is truncated to the integer column, for example 49.9 is stored as 49.
        updateIntColumn(layerId, "opacity", opacity.toInt())
    }

    /**
     * @param column The column to update
     * @param newValue The new value for the update
     */
    private fun updateIntColumn(layerId: Long, column: String, newValue: Int) {
        val cv = ContentValues()
        cv.put(column, newValue)
        updateLayerValues(layerId, cv)
    }

    /**
     * Updates the values for the passed layer ID but uses just the unique ID as selection.
     *
     * @param layerId The layers ID
     * @param values The values to update
     */
    fun updateLayerValues(layerId: Long, values: ContentValues) {
        // An id with no row updates nothing and raises no error.
        database.update(LayerDbHelper.TABLE_LAYERS, values, "_id=?", arrayOf(layerId.toString()))
    }

    /**
     * Implementation of the [TiledMapLayer.LayerListener] callback.
     *
     * Will forward to the [overlayListener].
     */
    override fun onLayerInitialized(tcInfo: TiledMapLayer, message: String?) {
        // A layer that loads successfully is no longer retried on the next connectivity change.
        if (offlineLayers.contains(tcInfo)) {
            offlineLayers.remove(tcInfo)
        }

        overlayListener?.onLayerInitialized(tcInfo, message)
    }

    /**
     * Checks if the passed `TiledMapLayer` had a connection error. If so it will be part of
     * the [offlineLayers] collection to be loaded again as soon as the connectivity returns.
     *
     * Will forward to the [overlayListener] of this manager.
     */
    override fun onLayerError(tcInfo: TiledMapLayer, errCode: LayerErrorCode, message: String?) {
        // Only this error code marks a layer for reload. Other errors are just forwarded.
        if (errCode == LayerErrorCode.ERR_NO_NETWORK_RETRY) {
            offlineLayers.add(tcInfo)
        }

        overlayListener?.onLayerError(tcInfo, errCode, message)
    }

    /**
     * A receiver for connectivity changes, reloading the layers that failed without network.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            // A missing EXTRA_NO_CONNECTIVITY extra defaults to false, so the broadcast is treated
            // as connected and the offline layers are reloaded.
            if (intent != null && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                && offlineLayers.isNotEmpty()) {
                for (tl in offlineLayers) {
                    tl.onLoadLayer(appContext, this@LayerManager)
                }
            }
        }
    }

    /**
     * Creates a copy of this managers database file inside the given [outDir]
     * and returns the copied file.
     */
    fun copyDatabaseTo(outDir: File): File {
        // This copies the file as it is on disk.
        val dbFile = appContext.getDatabasePath(LayerDbHelper.DB_NAME)
        val destFile = File(outDir, LayerDbHelper.DB_NAME)

        FileUtils.copyFile(dbFile, destFile)

        return destFile
    }

    @Throws(JSONException::class)
    fun insertTileCacheLayer(
        ctx: Context,
        tileCache: CustomTileCacheInfo,
        cache: Boolean,
        isOverlay: Boolean,
        bbox: BoundingBox?
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tileCache.javaClass.name)
        cv.put("burl", tileCache.burl)
        cv.put("user_defined", 1)
        cv.put("label", tileCache.defaultLabel(ctx))
        cv.put("lc_name", tileCache.lcName)
        cv.put("img_ext", tileCache.imgExt)
        cv.put("min_zoom", tileCache.minZoom.toInt())
        cv.put("max_zoom", tileCache.maxZoom.toInt())
        cv.put("tilesize", 256)
        // The flags are inverted: cache=true gives cache_intern 0 and bulkdownload 1. Offline
        // queries drop rows with cache_intern 1, so a layer inserted with cache=false does not
        // show up offline.
        cv.put("cache_intern", if (cache) 0 else 1)
        cv.put("bulkdownload", if (cache) 1 else 0)
        // Only 0 or 1 is written here, so a tile cache layer never starts as BaseLayerAndOverlay.
        // setOverlayMode can change that later.
        cv.put("overlay", if (isOverlay) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Tileserver")

        bbox?.let {
            cv.put("bbox", it.toCsv())
        }

        val tileSource = tileCache.tileSource
        val extra = JSONObject()
        tileSource.attribution?.let {
            // createLayer reads these two keys back. urlSuffix is optional there, and urlScheme is
            // required.
            extra.put("urlSuffix", it)
        }
        extra.put("urlScheme", tileSource.description)
        cv.put("extra", extra.toString())

        // insert returns -1 on failure. No row has that id, so getLayerInfo then gives null.
        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)
        return getLayerInfo(newId)
    }

    fun insertLocalLayer(ctx: Context, localLayer: FileCacheLayer, localCacheDir: File): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", localLayer.javaClass.name)
        cv.put("user_defined", 1)
        cv.put("label", localLayer.getLabel(ctx))
        // For local layers lc_name holds the absolute path of the cache directory, not a short
        // cache name.
        cv.put("lc_name", localCacheDir.absolutePath)
        cv.put("img_ext", localLayer.getImageExtension())
        cv.put("min_zoom", localLayer.minZoom.toInt())
        cv.put("max_zoom", localLayer.maxZoom.toInt())
        cv.put("tilesize", 256)
        cv.put("bulkdownload", 0)
        cv.put("category", "Cache")

        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)

        return getLayerInfo(newId)
    }

    /**
     * Add a [CustomWMSTiledMapLayer] definition to this app.
     *
     * @param ctx The application context for this to run at.
     * @param wmsLayer The [CustomWMSTiledMapLayer] instance to add.
     * @param addWMSExtra Extra WMS settings; its label and cache name take precedence over the layer's own.
     */
    fun insertWmsLayer(ctx: Context, wmsLayer: CustomWMSTiledMapLayer, addWMSExtra: CustomWMSTiledMapLayer.WmsExtra): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", wmsLayer.javaClass.name)
        cv.put("user_defined", 1)
        cv.put("burl", wmsLayer.baseUrl)
        cv.put("bbox", wmsLayer.bounds.toCsv())

        cv.put("label", addWMSExtra.label ?: wmsLayer.getLabel(ctx))
        cv.put("lc_name", addWMSExtra.lcName ?: wmsLayer.localCacheName)
        cv.put("img_ext", wmsLayer.getImageExtension())
        cv.put("min_zoom", wmsLayer.minZoom.toInt())
        cv.put("max_zoom", wmsLayer.maxZoom.toInt())
        cv.put("tilesize", wmsLayer.tileSize)
        // The Boolean is bound as 1 or 0, which matches the overlay values 0 and 1.
        cv.put("overlay", wmsLayer.isOverlay)
        cv.put("bulkdownload", 1)
        cv.put("category", "WMS")

        // If the extra cannot be serialized, the row is still inserted without it. createLayer
        // then throws for that row when it meets a CustomWMSTiledMapLayer.
        try {
            cv.put("extra", addWMSExtra.toJson())
        } catch (e: JSONException) {
            AppLog.logErrorTag(e)
        }

        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)

        return getLayerInfo(newId)
    }

    /**
     * Add a new layer whose tiles are rendered from the given vector map file.
     */
    fun insertRenderedLayer(
        localRenderedTileCache: RenderedTileCacheLayer,
        vectorMapFile: File,
        label: String,
        cache: Boolean,
        lcName: String,
        imgTileFExt: String,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        renderConfigJSON: String?,
        extra: String?
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", localRenderedTileCache.javaClass.name)
        cv.put("vctrmap_src_fpath", vectorMapFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("lc_name", lcName)
        cv.put("img_ext", imgTileFExt)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", 256)
        // Same inversion as insertTileCacheLayer: cache=true means cache_intern 0 and bulkdownload
        // 1.
        cv.put("cache_intern", if (cache) 0 else 1)
        cv.put("bulkdownload", if (cache) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Local")

        bbox?.let {
            cv.put("bbox", it.toCsv())
        }
        renderConfigJSON?.let {
            cv.put("renderConfigJSON", it)
        }
        extra?.let {
            cv.put("extra", it)
        }

        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)

        return getLayerInfo(newId)
    }

    fun addMbTilesLayer(mbTilesFile: File, label: String, mbInfo: MBTilesMetadata): LayerInfo? {
        return insertMbTilesLayer(
            MBTilesTCInfo(),
            mbTilesFile,
            label,
            mbInfo.bbox ?: mbInfo.defaultBbox,
            mbInfo.minZoom,
            mbInfo.maxZoom,
            mbInfo.tileSize
        )
    }

    /**
     * Insert a mbtiles based layer into the database.
     */
    private fun insertMbTilesLayer(
        tcInfo: MBTilesTCInfo,
        mbTilesFile: File,
        label: String,
        bbox: BoundingBox,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tcInfo.javaClass.name)
        cv.put("vctrmap_src_fpath", mbTilesFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tileSize)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        cv.put("bbox", bbox.toCsv())

        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)

        return getLayerInfo(newId)
    }

    /**
     * Add a new [OobTileLayer] based layer, optionally backed by the given vector map file.
     */
    fun insertVectorMapLayer(
        tcInfo: OobTileLayer, vectorMapFile: File?, label: String,
        imgFExt: String?, bbox: BoundingBox?, minZoom: Int, maxZoom: Int, extra: String?, userDefined: Boolean
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tcInfo.javaClass.name)
        vectorMapFile?.let {
            cv.put("vctrmap_src_fpath", it.absolutePath)
        }
        cv.put("user_defined", if (userDefined) 1 else 0)
        cv.put("label", label)
        imgFExt?.let {
            cv.put("img_ext", it)
        }
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tcInfo.tileSize)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        bbox?.let {
            cv.put("bbox", bbox.toCsv())
        }
        extra?.let {
            cv.put("extra", extra)
        }

        val newId = database.insert(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID, cv)

        return getLayerInfo(newId)
    }

    /**
     * Remove the [LayerInfo] identified via its [layerId] from the DB.
     */
    fun deleteLayer(layerId: Long) {
        database.delete(LayerDbHelper.TABLE_LAYERS, LayerDbHelper.LAYERS_COL_LAYER_ID + "=?", arrayOf(layerId.toString()))
    }

    /**
     * Produce the overlay list. If [userDefined] is set, the layer with the given
     * [excludingId] is left out.
     */
    fun queryLayersExcluding(
        online: Boolean,
        userDefined: Boolean = false,
        excludingId: Long? = null
    ): ArrayList<LayerInfo> {

        // Overlay values: 1 is overlay only and 2 is base layer and overlay. Global lists contain
        // only overlay=1 rows. Offline variants also drop cache_intern=1 rows, whose tiles are not
        // available without network.
        if (!userDefined) {
            return if (online) queryLayerInfos(
                "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND user_defined=?",
                arrayOf("1", "1", "0")
            )
            else queryLayerInfos(
                "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND ${LayerDbHelper.LAYERS_COL_CACHE_INTERN}!=? AND user_defined=?",
                arrayOf("1", "1", "1", "0")
            )
        } else {
            return if (online) {
                val ret = ArrayList<LayerInfo>()
                // User-defined mode combines user overlays (overlay=1) with global layers usable
                // as both (overlay=2), in that order.
                ret.addAll(
                    queryLayerInfos(
                        "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND user_defined=?",
                        arrayOf("1", "1", "1")
                    )
                )
                ret.addAll(
                    queryLayerInfos(
                        "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND user_defined=?",
                        arrayOf("2", "1", "0")
                    )
                )
                // The exclusion applies only in the userDefined branches. The global lists ignore
                // excludingId.
                removeExcluding(ret, excludingId)
            } else {
                queryLayerInfos(
                    "(overlay=? OR overlay=?) AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND ${LayerDbHelper.LAYERS_COL_CACHE_INTERN}!=? AND user_defined=?",
                    arrayOf("1", "2", "1", "1", "1")
                )
                val ret = ArrayList<LayerInfo>()
                ret.addAll(
                    queryLayerInfos(
                        "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND ${LayerDbHelper.LAYERS_COL_CACHE_INTERN}!=? AND user_defined=?",
                        arrayOf("1", "1", "1", "1")
                    )
                )
                ret.addAll(
                    queryLayerInfos(
                        "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND ${LayerDbHelper.LAYERS_COL_CACHE_INTERN}!=? AND user_defined=?",
                        arrayOf("2", "1", "1", "0")
                    )
                )
                removeExcluding(ret, excludingId)
            }
        }
    }

    /**
     * Helper function to remove the layer info with the given [excludingId]
     * from the list.
     */
    private fun removeExcluding(overlays: ArrayList<LayerInfo>, excludingId: Long?): ArrayList<LayerInfo> {
        if (excludingId == null) return overlays

        // Only the first entry with a matching id is removed.
        overlays.find { it.id == excludingId }?.let {
            overlays.remove(it)
        }

        return overlays
    }

    /**
     * Produces a list of [LayerInfo]s based on the passed parameters. It might return an empty
     * list but never a null.
     *
     * @param online Selects if the online or the cached version should be used.
     * @param userDefined Selects if the user defined or the global configured ones should be returned.
     * @return A List of layer infos, making sure it's never null.
     */
    fun queryUserLayers(online: Boolean, userDefined: Boolean = false): ArrayList<LayerInfo> {
        // Base layers are rows with overlay 0 or 2, so BaseLayerAndOverlay rows show up both here
        // and in the user-defined overlay lists.
        val userDef = if (userDefined) "1" else "0"
        return if (online) {
            queryLayerInfos(
                "(overlay=? OR overlay=?) AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND user_defined=?",
                arrayOf("0", "2", "1", userDef)
            )
        } else {
            queryLayerInfos(
                "(overlay=? OR overlay=?) AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=? AND cache_intern!=? AND user_defined=?",
                arrayOf("0", "2", "1", "1", userDef)
            )
        }
    }

    /**
     * Query all visible overlays.
     */
    fun queryOverlays(): ArrayList<LayerInfo> {
        return queryLayerInfos(
            "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=?",
            arrayOf("1", "1")
        )
    }

    /**
     * Query all visible base layers.
     */
    private fun queryVisibleOverlays(): ArrayList<LayerInfo> {
        return queryLayerInfos(
            "overlay=? AND ${LayerDbHelper.LAYERS_COL_VISIBLE}!=?",
            arrayOf("0", "1")
        )
    }


    /**
     * Get the [LayerInfo] for the given [layerId].
     */
    fun getLayerInfo(layerId: Long): LayerInfo? {
        val list = queryLayerInfos(LayerDbHelper.LAYERS_COL_LAYER_ID + "=?", arrayOf(layerId.toString()))
        // A lookup by primary key finds at most one row, so anything else means the id is not
        // present.
        return if (list.size == 1) list.first() else null
    }

    /**
     * Produces a list of [LayerInfo] according to the given [selection] and [selectionArgs].
     *
     * Will return an empty list if no match is found but the list will never be null.
     */
    fun queryLayerInfos(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String? = LayerDbHelper.LAYERS_COL_LAYER_ID + " ASC"
    ): ArrayList<LayerInfo> {
        val ret = ArrayList<LayerInfo>()

        database.query(LayerDbHelper.TABLE_LAYERS, COLUMNS, selection, selectionArgs, null, null, orderBy)
            .use { c ->
                if (c.moveToFirst()) {
                    do {
                        val li = LayerInfo(
                            c.getLong(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("label")),
                            c.getString(c.getColumnIndex("class"))
                        )

                        li.description = c.getString(c.getColumnIndex("desc"))

                        val colUserDefined = c.getInt(c.getColumnIndex("user_defined"))
                        li.isUserDefined = colUserDefined > 0

                        val colOverlay = c.getInt(c.getColumnIndex("overlay"))
                        li.isOverlay = colOverlay > 0
                        // The overlay column stores a LayerType ordinal, as written by
                        // setOverlayMode, so reordering the enum changes the meaning of rows
                        // already stored. A value past the last constant throws here, and
                        // queryLayerInfos does not catch it.
                        li.overlayType = LayerType.values()[colOverlay]

                        // Opacity is read only for overlay types. Plain base layers keep the
                        // default of 100.
                        if (li.isOverlay || li.overlayType == LayerType.BaseLayerAndOverlay) {
                            li.opacity = c.getInt(c.getColumnIndex("opacity")).toFloat()
                        }

                        val colHidden = c.getInt(c.getColumnIndex("hidden"))
                        li.isHidden = colHidden > 0

                        val colCacheIntern = c.getInt(c.getColumnIndex("cache_intern"))
                        li.isCacheIntern = colCacheIntern > 0

                        val colBulkDownload = c.getInt(c.getColumnIndex("bulkdownload"))
                        li.isBulkDownload = colBulkDownload > 0

                        li.lcName = c.getString(c.getColumnIndex("lc_name"))
                        li.burl = c.getString(c.getColumnIndex("burl"))
                        li.minZoom = c.getInt(c.getColumnIndex("min_zoom"))
                        li.maxZoom = c.getInt(c.getColumnIndex("max_zoom"))
                        li.tileSize = c.getInt(c.getColumnIndex("tilesize"))

                        // crs is stored as text. A NULL keeps 3857, and a non-numeric value also
                        // falls back to 3857.
                        c.getString(c.getColumnIndex("crs"))?.let {
                            li.crs = it.toIntOrNull() ?: 3857
                        }

                        li.imgExt = c.getString(c.getColumnIndex("img_ext"))
                        li.vctrmapSrcPath = c.getString(c.getColumnIndex("vctrmap_src_fpath"))

                        // A bbox that fails to parse is logged and left null, so the row is still
                        // returned.
                        c.getString(c.getColumnIndex("bbox"))?.also { bboxStr ->
                            try {
                                li.bbox = BoundingBox.parse(bboxStr)
                            } catch (e: Exception) {
                                AppLog.logErrorTag(e)
                            }
                        }

                        li.renderConfigJson = c.getString(c.getColumnIndex("renderConfigJSON"))

                        li.extra = c.getString(c.getColumnIndex(LayerDbHelper.LAYERS_COL_EXTRA))

                        ret.add(li)
                    } while (c.moveToNext())
                }
            }
        return ret
    }

    /**
     * Get the [TiledMapLayer] for the given [id]. If the layer is in the cache,
     * it will be returned. If not the layer will be initialized and returned. If
     * not possible, this will return null.
     *
     * @param ctx A context
     * @param id The layers unique ID
     *
     * @return The constructed layer or null.
     */
    fun getLayer(ctx: Context, id: Long): TiledMapLayer? {
        return loadLayer(ctx, id, null)
    }

    /**
     * Attempts to load a layer identified by the [id].
     *
     * @param ctx A context
     * @param id The unique ID of the layer
     * @param errorReport Optional collector for errors; a new one is used if null.
     *
     * @return The layer instance or null if failed.
     */
    fun loadLayer(ctx: Context, id: Long, errorReport: MessageCollector?): TiledMapLayer? {
        val mc = errorReport ?: MessageCollector()
        var ret: TiledMapLayer?
        synchronized(layersById) {
            ret = if (layersById.containsKey(id)) {
                layersById[id]
            } else {
                // This return leaves loadLayer directly from inside the synchronized block, which
                // releases the lock. An unknown id yields null and caches nothing.
                val li = getLayerInfo(id) ?: return null
                val layer = createLayer(ctx, li, mc)
                // OobTileLayer instances are never put into layersById, so each call builds and
                // loads a new one.
                if (layer is OobTileLayer) {
                    // layers of this kind are not cached
                } else if (layer != null && !mc.hasErrors()) {
                    layersById[id] = layer
                }

                layer
            }
        }

        return ret
    }

    /**
     * Loads the layer identified by [id]. If this fails or reports errors and [withFallback]
     * is set, the first visible base layer other than the failed one is loaded instead.
     *
     * @param ctx The context at the moment of recreation.
     * @param id The layer to recreate
     * @param withFallback Fall back to the first visible base layer if the layer could not be loaded.
     * @param errorReport Optional error report to gather errors that occurred while re-creating the layer instance.
     *
     * @return The recreated [TiledMapLayer] or null if nothing could be found.
     */
    fun getLayerWithFallback(ctx: Context, id: Long, withFallback: Boolean, errorReport: MessageCollector? = null): TiledMapLayer? {
        var layer: TiledMapLayer? = null

        // -1 means no layer was requested, so only the fallback path runs.
        if (id != -1L) {
            try {
                layer = loadLayer(ctx, id, errorReport)
                // With a null errorReport, loadLayer uses a private collector whose errors cannot
                // be seen here. In that case any non-null layer counts as success.
                if (layer != null && (errorReport == null || !errorReport.hasErrors())) {
                    return layer
                }
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }
        }

        if (withFallback) {
            // queryVisibleOverlays selects overlay=0 rows, that is plain base layers. Only the
            // first candidate is tried and its result is returned even if null. When the first
            // load returned null, no id is skipped, so the same id can be tried again.
            queryVisibleOverlays().forEach {
                if (layer == null || layer.id != it.id) {
                    return loadLayer(ctx, it.id, errorReport)
                }
            }
        }

        return null
    }

    /**
     * Create a [TiledMapLayer] from the passed [LayerInfo].
     */
    private fun createLayer(context: Context, layerInfo: LayerInfo, errorReport: MessageCollector): TiledMapLayer? {
        val myCtx = context.applicationContext
        val className = layerInfo.className
        if (className == null || className.isBlank()) {
            return null
        } else {
            try {
                val specifics = MapAppSpecificsLoader.getSpecifics(myCtx)
                // An unknown class name throws here and is caught below, so the layer comes back
                // as null.
                val clazz = Class.forName(className) as Class<TiledMapLayer>
                val layer = specifics.instantiateLayer(clazz)
                layer?.let { tml ->
                    tml.id = layerInfo.id
                    // instantiateLayer may hand back an already initialized instance. Such an
                    // instance keeps its own parameters, and only id, type, opacity and loading
                    // are applied.
                    if (!tml.isInitialized) {
                        val params = when (tml) {
                            is CustomWMSTiledMapLayer -> {
                                // WMS layers cannot be built without the extra JSON written by
                                // insertWmsLayer. Either missing case throws, is logged below, and
                                // gives a null layer.
                                val extra = layerInfo.extra
                                    ?: throw IllegalStateException("No extra defined !")
                                val wmsExtra = CustomWMSTiledMapLayer.WmsExtra.fromJson(extra)
                                    ?: throw IllegalStateException("No extra defined !")

                                CustomWMSTiledMapLayer.WmsInitConfig(
                                    wmsExtra,
                                    layerInfo.label,
                                    layerInfo.lcName!!,
                                    layerInfo.imgExt,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    layerInfo.tileSize,
                                    layerInfo.isOverlay
                                )
                            }
                            is CustomTileCacheInfo -> {
                                // The keys urlScheme and urlSuffix are the ones
                                // insertTileCacheLayer writes. A missing urlScheme throws
                                // JSONException, which is caught below.
                                val jo = JSONObject(layerInfo.extra)

                                CustomTileCacheInfo.TileCacheParams(
                                    jo.getString("urlScheme"),
                                    layerInfo.burl!!,
                                    if (jo.has("urlSuffix")) jo.getString("urlSuffix") else null,
                                    layerInfo.label,
                                    layerInfo.lcName!!,
                                    layerInfo.imgExt,
                                    layerInfo.bbox,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    256,
                                    layerInfo.isBulkDownload,
                                    layerInfo.isOverlay
                                )
                            }
                            is FileCacheLayer -> {
                                TiledMapLayer.LayerParams(
                                    "",
                                    layerInfo.label,
                                    layerInfo.lcName,
                                    layerInfo.imgExt,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    256,
                                    layerInfo.isBulkDownload,
                                    layerInfo.isOverlay
                                )
                            }
                            is RenderedTileCacheLayer -> {
                                val cacheRoot = AppUtils.getCacheRootDir(myCtx)
                                val rtcParams = LocalRenderedTiledMapLayer.RenderedTileCacheParams(
                                    myCtx.applicationContext as Application,
                                    layerInfo.vctrmapSrcPath,
                                    layerInfo.label,
                                    cacheRoot,
                                    layerInfo.lcName,
                                    layerInfo.imgExt,
                                    layerInfo.bbox,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    layerInfo.tileSize,
                                    layerInfo.renderConfigJson,
                                    layerInfo.extra
                                )
                                rtcParams.tileListener = specifics.getDataStore(myCtx)
                                rtcParams
                            }
                            is OobTileLayer -> {
                                OobTileLayer.CachePackConfig(
                                    layerInfo.vctrmapSrcPath,
                                    layerInfo.bbox ?: BoundingBox.world(),
                                    layerInfo.label,
                                    layerInfo.imgExt,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    layerInfo.tileSize,
                                    layerInfo.extra
                                )
                            }
                            else -> {
                                TiledMapLayer.LayerParams(
                                    layerInfo.burl ?: "",
                                    layerInfo.label,
                                    layerInfo.lcName,
                                    layerInfo.imgExt,
                                    layerInfo.minZoom,
                                    layerInfo.maxZoom,
                                    256,
                                    !layerInfo.isCacheIntern,
                                    layerInfo.isOverlay
                                )
                            }
                        }

                        tml.initialize(myCtx, params, errorReport)
                    }
                    tml.layerType = layerInfo.overlayType
                    // Base layers keep their own opacity. Only overlay types take the value read
                    // from the row.
                    if (layerInfo.overlayType != LayerType.BaseLayer) {
                        tml.opacity = layerInfo.opacity
                    }

                    if (tml is BaseOobTileLayer) {
                        tml.attachContext(appContext)
                    }

                    // Passing this manager as listener routes onLayerReady and onLayerError back
                    // here, which keeps offlineLayers in sync.
                    tml.onLoadLayer(appContext, this)
                }

                return layer
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }

            return null
        }
    }

    class LayerDbHelper(private val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, LAYER_DB_VERSION) {

        private val mapAppSpecifics: MapAppConfig = MapAppSpecificsLoader.getSpecifics(context)

        companion object {
            const val DB_NAME = "layers.db"
            private const val LAYER_DB_VERSION = 6

            const val TABLE_LAYERS = "layers"
            const val TABLE_LAYERS_META = "layers_meta"

            const val LAYERS_COL_LAYER_ID = "_id"
            const val LAYERS_COL_CACHE_INTERN = "cache_intern"
            const val LAYERS_COL_VISIBLE = "hidden"
            const val LAYERS_COL_EXTRA = "extra"
        }

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LAYERS ($LAYERS_COL_LAYER_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "label TEXT," +
                        "desc TEXT," +
                        "category TEXT," +
                        "class TEXT," +
                        "burl TEXT," +
                        "img_ext TEXT," +
                        "fileSuffix TEXT," +
                        "lc_name TEXT," +
                        "lc_path TEXT," +
                        "tilesize INTEGER DEFAULT 256," +
                        "min_zoom INTEGER DEFAULT 0," +
                        "max_zoom INTEGER," +
                        "bbox TEXT," +
                        "overlay INTEGER DEFAULT 0," +
                        "opacity INTEGER DEFAULT 100," +
                        "req_scheme TEXT," +
                        "tiling_scheme TEXT," +
                        "$LAYERS_COL_CACHE_INTERN INTEGER DEFAULT 0," +
                        "bulkdownload INTEGER DEFAULT 0," +
                        "offline INTEGER DEFAULT 0," +
                        "wms INTEGER DEFAULT 0," +
                        "crs TEXT," +
                        "wms_getcaps_url TEXT," +
                        "vctrmap_src_fpath TEXT," +
                        "user_defined INTEGER," +
                        "$LAYERS_COL_VISIBLE INTEGER DEFAULT 0," +
                        "order_key INTEGER DEFAULT 0," +
                        "tcValidTS INTEGER DEFAULT 0," + "renderConfigJSON TEXT," +
                        "$LAYERS_COL_EXTRA TEXT);")

                // table to store meta infos (like a layer manager specific database schema version)
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LAYERS_META (${LAYERS_COL_LAYER_ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, version INTEGER NOT NULL, time INTEGER, sdi TEXT);")

                // let the map app specifics populate the layers
                mapAppSpecifics.populateLayers(context, db)
            } catch (e: SQLException) {
                // A failure is only logged, and populateLayers is skipped if table creation
                // throws.
                AppLog.logErrorTag(e)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The steps are cumulative, so an upgrade from 2 to 6 runs all four in order. Fresh
            // databases get every column from onCreate and never pass through here.
            if (oldVersion < 3 && newVersion >= 3) {
                AppLog.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_LAYERS ADD COLUMN vctrmap_src_fpath TEXT;")
            }
            if (oldVersion < 4 && newVersion >= 4) {
                // Both columns are added in one transaction, so version 4 is applied either fully
                // or not at all.
                db.beginTransaction()
                try {
                    AppLog.logMessage("Upgrading database from version $oldVersion to $newVersion")
                    // add the tile cache valid timestamp and the render config columns
                    db.execSQL("ALTER TABLE " + TABLE_LAYERS + " ADD COLUMN tcValidTS INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE " + TABLE_LAYERS + " ADD COLUMN renderConfigJSON TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                AppLog.logMessage("Upgrading database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_LAYERS ADD COLUMN desc TEXT;")
            }

            if (oldVersion < 6 && newVersion >= 6) {
                AppLog.logMessage("Upgrading database from version $oldVersion to $newVersion")
                // SQLite accepts ADD without the COLUMN keyword.
                db.execSQL("ALTER TABLE $TABLE_LAYERS ADD opacity INTEGER DEFAULT 100;")
            }

        }
    }

    /**
     * The constructor reference lets LazyValue build the single instance from a Context on first
     * request.
     */
    companion object LayerFactoryHolder : LazyValue<LayerManager, Context>(::LayerManager) {
        val holder get() = this


        private const val MODE_SINGLE = 1
        private const val MODE_MULTI = 2

        /**
         * Every column read in queryLayerInfos must be listed here. getColumnIndex returns -1 for
         * a column missing from the projection.
         */
        private val COLUMNS = arrayOf(
            LayerDbHelper.LAYERS_COL_LAYER_ID,
            "label",
            "desc",
            "class",
            "user_defined",
            "overlay",
            "opacity",
            LayerDbHelper.LAYERS_COL_VISIBLE,
            LayerDbHelper.LAYERS_COL_CACHE_INTERN,
            "bulkdownload",
            "lc_name",
            "burl",
            "min_zoom",
            "max_zoom",
            "tilesize",
            "crs",
            "img_ext",
            "bbox",
            "vctrmap_src_fpath",
            "renderConfigJSON",
            LayerDbHelper.LAYERS_COL_EXTRA
        )

        /**
         * The receiver is unregistered before the cached instance is dropped. Otherwise the old
         * manager would stay registered on the application context.
         */
        override fun reset() {
            val lm = getValue()
            lm?.unregisterConnectivityReceiver()
            super.reset()
        }
    }
}
