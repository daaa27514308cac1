/*
 * Defines an abstract app configuration. Subclasses supply the layer classes, the version and the
 * map activity, while most other hooks default to null or to the map activity. The tile cache and
 * the data store are created on first use through overridable factory methods, kept in fields, and
 * dropped again by release. populateLayers writes the layer table and a version row in one
 * transaction. When an upgrade crosses getVersion, onUpgrade notes which app-provided layers were
 * hidden, deletes and repopulates them, and then sets the hidden flag again by class name.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.geo.AppLog
import app.location.ProviderFactory
import media.MediaSource
import app.route2.RouteRequesterBase
import provider.ProviderRegistry
import settings.SettingsHelper
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity

/**
 * Central configuration of the app: map layers, activity classes and lazily created components.
 */
abstract class MapAppConfig {

    abstract class ExtraHelper

    abstract class SyncProvider {
    }

    /**
     * Registry built by createTileCache. It is filled on the first getTileCache call and cleared
     * by release, so the next call builds a new one.
     */
    private var tileCache: ProviderRegistry? = null

    /**
     * Store built by createDataStore. It is cached on the first getDataStore call and cleared by
     * release.
     */
    private var dataStore: FieldFormatter? = null
    private var featureProvider: FeatureProvider? = null
    private var layerSetName: String? = null
    private var enabled = false
    /**
     * Default returned by dbVersion unless a subclass overrides it.
     */
    private val baseVersion = 2

    /**
     * Names of three tile cache info classes. layerClassNameList and layerClassList both return
     * this same list; the first is typed as mutable for subclasses.
     */
    private val layerClassNames = arrayListOf(
        AtlTileCacheInfo.OCMTCInfo::class.java.name,
        AtlTileCacheInfo.OutdoorsTCInfo::class.java.name,
        AtlTileCacheInfo.LandscapeTCInfo::class.java.name)

    abstract fun getLayerClasses(): Array<Class<out TiledMapLayer>>

    open val routeProviders: MutableList<RouteRequesterBase>?
        get() = null

    abstract fun getDataUri(): Uri

    protected open fun createDataStore(ctx: Context): FieldFormatter {
        return ProjTransformer.instance
    }

    /**
     * Returns the cached store when it is set. Otherwise it creates one through createDataStore
     * under the lock on this config, the same lock getTileCache uses, and keeps it until release.
     */
    fun getDataStore(ctx: Context): FieldFormatter {
        var f: FieldFormatter? = dataStore
        if (f != null) {
            return f
        }

        synchronized(this) {
            f = createDataStore(ctx)
            dataStore = f
        }
        return f!!
    }

    /**
     * The data store is the projection registry.
     */
    fun getProjTransformer(ctx: Context): ProjTransformer = getDataStore(ctx)

    open fun getRouteListActivityClass(ctx: Context): Class<out Activity> {
        // Picks the newer list activity when AppUtils.isNewListsEnabled is true for ctx, otherwise
        // the fragment-based activity. The track and waypoint getters below follow the same rule.
        return if (AppUtils.isNewListsEnabled(ctx)) RouteListActivity::class.java else P2PRouteListFragmentActivity::class.java
    }

    open fun getTrackListActivityClass(ctx: Context): Class<out Activity> {
        return if (AppUtils.isNewListsEnabled(ctx)) TrackListActivity::class.java else TrackListFragmentActivity::class.java
    }

    open fun getWaypointListActivityClass(ctx: Context, legacy: Boolean = false): Class<out Activity> {
        return if (AppUtils.isNewListsEnabled(ctx)) WaypointListActivity::class.java else WaypointListFragmentActivity::class.java
    }

    open fun getSyncProvider(): SyncProvider? {
        return null
    }

    open val activityClass: Class<out Activity>?
        get() = null

    protected open fun createTileCache(ctx: Context): ProviderRegistry {
        return ProviderRegistry.lazyInstance
    }

    fun getTileCache(ctx: Context): ProviderRegistry {
        var c: ProviderRegistry? = tileCache
        if (c != null) {
            return c
        }

        synchronized(this) {
            c = createTileCache(ctx)
            tileCache = c
        }
        return c!!
    }

    abstract fun createTileSource(app: Application): FeatureProvider

    abstract fun getBundledLayerClasses(): Array<Class<out TiledMapLayer>>?

    private fun putLayerValues(ctx: Context, l: TiledMapLayer, cv: ContentValues) {
        // Labels and descriptions are resolved against the application context rather than ctx
        // itself.
        val appCtx = ctx.applicationContext

        cv.put("label", l.getLabel(appCtx))

        val desc = l.getDescription(appCtx)

        // cv is reused across layers, so a blank or missing description removes the key. Otherwise
        // the previous layer's desc would be written into this row.
        if (desc != null && !desc.isBlank()) {
            cv.put("desc", desc)
        } else {
            cv.remove("desc")
        }
        cv.put("class", l.javaClass.name)
        // Rows written here are marked as not user defined, which is what onUpgrade deletes and
        // rebuilds. Boolean columns are stored as 0 or 1.
        cv.put("user_defined", 0)
        cv.put("cache_intern", if (l.isCacheInAppDir()) 1 else 0)
        cv.put("bulkdownload", if (l.supportsDownload) 1 else 0)
        cv.put("min_zoom", l.minZoom)
        cv.put("max_zoom", l.maxZoom)
        cv.put("crs", l.crs)
    }

    open val startActivityClass: Class<out Activity>
        get() = MapAppStartActivity2::class.java

    open fun getOverlayStore(): MediaSource? {
        return null
    }

    open fun createSideMenu(activity: Activity): SideMenu? {
        return null
    }

    protected val layerClassNameList: ArrayList<String>
        get() = layerClassNames

    val layerClassList: List<String>
        get() = layerClassNames

    fun getLayerSetName(): String? {
        return layerSetName
    }

    open fun createExtraTileSources(app: Application): Array<CacheDirInitializer>? {
        return null
    }

    open fun createPreloadedSources(app: Application): Array<CacheMigration>? {
        return null
    }

    /**
     * Inserts one layers row per class from getLayerClasses with overlay 0, then one per bundled
     * class with overlay 1, then one layers_meta row with getVersion and the current time, all in
     * one transaction. Any exception, including a failed reflective instantiation, is logged, and
     * the transaction ends without being marked successful, so nothing is kept. When this runs
     * inside onUpgrade's transaction, that also makes the outer transaction roll back.
     */
    fun populateLayers(ctx: Context, dBase: SQLiteDatabase) {
        try {
            val cArr = getLayerClasses()
            val cv = ContentValues()

            dBase.beginTransaction()

            for (c in cArr) {
                val l = instantiateLayer(c)
                putLayerValues(ctx, l, cv)
                cv.put("overlay", 0)
                dBase.insert("layers", "_id", cv)
            }

            val bundledLayers = getBundledLayerClasses()
            if (bundledLayers != null) {
                // Bundled layers get their own ContentValues, so no column from the last regular
                // layer carries over.
                val cvBundled = ContentValues()
                for (clazz in bundledLayers) {
                    val tcl = instantiateLayer(clazz)
                    putLayerValues(ctx, tcl, cvBundled)

                    cvBundled.put("overlay", 1)
                    dBase.insert("layers", "_id", cvBundled)
                }
            }


            // Clearing drops the layer columns, so the meta row holds only version and time.
            cv.clear()
            cv.put("version", getVersion())
            cv.put("time", System.currentTimeMillis())
            dBase.insert("layers_meta", "_id", cv)

            dBase.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
        } finally {
            dBase.endTransaction()
        }
    }

    /**
     * Collects the class of each app-provided layer row whose hidden column is 1, for onUpgrade to
     * restore after rebuilding. The cursor is closed by use even if reading fails.
     */
    private fun queryHiddenLayerClasses(dBase: SQLiteDatabase): ArrayList<String> {
        val result = ArrayList<String>()
        dBase.query(
            "layers", arrayOf("_id", "class", "hidden", "user_defined"),
            "user_defined !=? AND hidden ==?", arrayOf("1", "1"), null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex("class")))
            }
        }
        return result
    }

    /**
     * Closes and forgets the tile cache and forgets the data store, so the getters create new
     * instances next time. featureProvider is released, but the field keeps its reference.
     */
    open fun release() {
        val registry = tileCache
        if (registry != null) {
            registry.close()
            tileCache = null
        }
        if (dataStore != null) {
            dataStore = null
        }
        featureProvider?.release()
    }

    /**
     * Upgrade the version
     *
     * @param ctx the Context
     * @param db the SQLiteDatabase
     */
    fun onUpgrade(ctx: Context, db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val myVersion = getVersion()
        // Runs only when this upgrade crosses the config's own version. With getVersion 5, an
        // upgrade from 4 to 5 or from 3 to 6 rebuilds the layers, while one from 5 to 6 does
        // nothing.
        if (oldVersion < myVersion && newVersion >= myVersion) {
            try {
                // Hidden classes are read before the delete below removes their rows.
                val hiddenLayerClasses = queryHiddenLayerClasses(db)

                db.beginTransaction()
                // User-defined layers survive; every other row is deleted and then recreated by
                // populateLayers.
                db.delete("layers", "user_defined !=?", arrayOf("1"))

                populateLayers(ctx, db)

                if (hiddenLayerClasses.isNotEmpty()) {
                    try {
                        val cv = ContentValues().apply { put("hidden", 1) }
                        for (clz in hiddenLayerClasses) {
                            // Matches by class, so every row of that class is hidden again,
                            // user-defined ones included. Update failures are logged, and the
                            // transaction still commits.
                            db.update("layers", cv, "class=?", arrayOf(clz))
                        }
                    } catch (se: Exception) {
                        AppLog.logError(se)
                    }
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    open fun onActivityReady(activity: Activity, cb: (ctxInitialized: Boolean) -> Unit) {
        //Nothing to be done on the default impl
    }

    /** The flavour's debug action (route list menu item 20); the default config has none. */
    open fun runDebugAction() {}

    abstract fun getVersion(): Int

    open val dbVersion: Int
        get() = baseVersion

    /**
     * Creates the layer by reflection, so each layer class needs an accessible no-argument
     * constructor; otherwise the declared exceptions are thrown.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun instantiateLayer(tcClass: Class<out TiledMapLayer>): TiledMapLayer {
        return tcClass.newInstance()
    }

    open fun findLayerClass(key: String): Class<out TiledMapLayer>? {
        return null
    }

    abstract fun getMapActivityClass(): Class<out Activity>

    open fun createSyncSettings(ctx: Context): AbstractBannerAd? {
        return null
    }

    /**
     * getAdProvider and createBanner both fall back to createSyncSettings, so a subclass that
     * overrides only that method changes all three.
     */
    open fun getAdProvider(ctx: Context): AbstractBannerAd? = createSyncSettings(ctx)

    open fun createBanner(activity: Activity): AbstractBannerAd? = createSyncSettings(activity)

    /**
     * The activities that show an offline area, routes and a waypoint: the map activity unless a
     * flavour names another.
     */
    open val areaMapClass: Class<out Activity>
        get() = getMapActivityClass()

    open val routeActivity: Class<out Activity>
        get() = getMapActivityClass()

    open fun waypointViewerClass(): Class<out Activity> = getMapActivityClass()

    open val trackAnimationActivityClass: Class<out Activity>?
        get() = null

    /**
     * Data fields that a flavour adds to the tracking fields.
     */
    open fun getAdditionalFields(): List<Int>? = null

    /**
     * Shows the messages that a flavour has received; none by default.
     */
    open fun showNewMessages() {}

    fun setLayerSetName(name: String?) {
        layerSetName = name
    }

    /**
     * One ProviderFactory per config, created together with the config.
     */
    open val helper = ProviderFactory()

    open val extras: ExtraHelper?
        get() = null

    open val settingsHelper: SettingsHelper?
        get() = null

    open fun getEpsgCodes(): Array<Int>? {
        return null
    }

    open fun getMinZooms(): Array<Int>? {
        return null
    }

    open val isEnabled
        get() = enabled

}
