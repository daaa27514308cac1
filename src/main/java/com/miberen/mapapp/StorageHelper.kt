package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.dialog.AlertDialogFragment
import app.track.GeoPoint2 as BaseGeoPoint
import app.track.GeoPoint
import app.track.Waypoint
import geocode.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.layers.WaypointStore
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.AppLog as LogUtil
import java.io.File
import java.io.IOException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Helper methods for app directories, license checks, dialogs and store links.
 */
object StorageHelper {
    /**
     * Holds only a positive result. Once true it stays true for the life of the process; a false
     * result is re-checked on every call.
     */
    private var licensed = false
    /**
     * Lets clearCacheDirAsync return at once while an earlier deletion is still running.
     */
    @Volatile
    private var clearingCache = false

    private fun showUpgradeDialog(activity: FragmentActivity, msg: String?) {
        val friendlyMsgDlg = PurchaseDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        if (msg != null) {
            args.putString("msg", msg)
        }
        friendlyMsgDlg.arguments = args
        DialogHelper.showInActivity(activity, friendlyMsgDlg)
    }

    private fun showFeatureDialog(activity: FragmentActivity, msg: String, code: Int) {
        val fm = activity.supportFragmentManager
        showMessageDialog(fm, msg, code)
    }

    private fun showMessageDialog(fm: FragmentManager, msg: String, code: Int) {
        val friendlyMsgDlg = PurchaseDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        args.putInt("no", code)
        args.putString("msg", msg)
        friendlyMsgDlg.arguments = args
        DialogHelper.showDialog(fm, friendlyMsgDlg)
    }

    private fun showPermissionDialog(context: Context, fm: FragmentManager, actionCode: Int) {
        val friendlyMsgDlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.permission_request_dialog_title))
        args.putCharSequence("msg_cs", context.getText(R.string.permission_request_dialog_msg))
        args.putBoolean("bt.neg.visible", false)
        args.putInt("action", actionCode)
        friendlyMsgDlg.arguments = args
        DialogHelper.showDialog(fm, friendlyMsgDlg)
    }

    /**
     * Returns the same instance when it is already a GeoPoint. Otherwise it makes a copy and keeps
     * a Waypoint's name as the "name" extra.
     */
    private fun toGeoPoint(gp: BaseGeoPoint): GeoPoint {
        if (gp is GeoPoint) return gp

        val bgp = GeoPoint(gp)
        if (gp is Waypoint) {
            bgp.putExtra("name", gp.name)
        }
        return bgp
    }

    /**
     * Creates only the last path level with mkdir, and its result is not checked, so the returned
     * File may not exist.
     */
    private fun getOrCreateDir(ctx: Context, name: String): File {
        val base = ctx.getExternalFilesDir(null)
        val mapFilesDir = File(base, name)
        if (!mapFilesDir.exists()) {
            mapFilesDir.mkdir()
        }
        return mapFilesDir
    }

    fun getVersionCode(ctx: Context): Int {
        try {
            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // Returns -1 when the app's own package cannot be found.
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logError(e)
        }

        return -1
    }

    fun getVersionName(ctx: Context): String {
        return try {
            val pm = ctx.packageManager
            val packageInfo = pm.getPackageInfo(ctx.packageName, 0)
            packageInfo.versionName ?: ctx.getString(R.string.unknown)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logError(e)
            return ctx.getString(R.string.unknown)
        }
    }

    fun getWaypointsDir(ctx: Context): File? {
        return getAppSubdir(ctx, "waypoints")
    }

    fun getWaypointsFromIntent(intent: Intent): ArrayList<Waypoint>? {
        // Null means the extra is absent, which callers can tell apart from an empty list.
        if (!intent.hasExtra("wps")) return null
        return intent.getParcelableArrayListExtra("wps")
    }

    /**
     * Shows the purchase prompt if the created source supports it.
     *
     * @param activity the activity
     */
    fun initLicenseCheck(activity: FragmentActivity) {
        val delegateLoader = MapAppSpecificsLoader.getSpecifics(activity)
        val tileSrc = delegateLoader.createTileSource(activity.application)

        if (tileSrc is LicensedFeature) {
            tileSrc.showPurchasePrompt(activity)
        }
    }

    /**
     * Check if the device has a gps feature.
     *
     * @param ctx the context
     * @return `true` if the device has a gps feature.
     */
    fun hasGpsFeature(ctx: Context): Boolean {
        return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Tries to find the package with the given name.
     *
     * @param ctx         the context
     * @param packageName the name of the package
     * @return `true` if the package was found - `false` otherwise.
     */
    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        var retval = false
        try {
            val pi = ctx.packageManager.getPackageInfo(packageName, 0)
            if (pi != null) retval = true
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        return retval
    }

    /**
     * @param application the application
     * @return `true` if app is licensed - `false` otherwise.
     */
    fun isLicensed(application: Application): Boolean {
        // Unlicensed state is not cached, so each call asks the tile source again and a later
        // license is picked up.
        if (licensed) return true

        val ctx = application.applicationContext
        val delegateLoader = MapAppSpecificsLoader.getSpecifics(ctx)
        val tileSrc = delegateLoader.createTileSource(application)
        val retval = tileSrc.isLicensed(ctx)
        if (retval) licensed = true
        return retval
    }

    fun showTrialEndedDialog(fragAct: FragmentActivity) {
        // The 3 shown in the message matches the waypoint limit checked in shouldShowTrialPrompt
        // and promptTrialIfNeeded.
        val msg = fragAct.getString(R.string.piap_trial_ended, 3)
        showUpgradeDialog(fragAct, msg)
    }

    fun showTrialLimitDialog(fragAct: FragmentActivity) {
        val msg = fragAct.getString(R.string.piap_trial_limit, 3)
        showUpgradeDialog(fragAct, msg)
    }

    fun showDefaultDialog(activity: FragmentActivity) {
        showUpgradeDialog(activity, null)
    }

    fun showNotAvailableInFreeDialog(activity: FragmentActivity, requestCode: Int) {
        val msg = activity.getString(R.string.dlg_no_free_version_msg)
        showFeatureDialog(activity, msg, requestCode)
    }

    /**
     * Start the MapActivity to show the route from [startPoint] to [endPoint].
     */
    fun startRouteActivity(activity: FragmentActivity, startPoint: BaseGeoPoint, endPoint: BaseGeoPoint) {
        // Both ends become GeoPoint so "agPoints" holds a list of exactly [start, end], in that
        // order.
        val startGeoPoint: GeoPoint = toGeoPoint(startPoint)
        val endPoint: GeoPoint = toGeoPoint(endPoint)

        val delegateLoader = MapAppSpecificsLoader.getSpecifics(activity)
        val intent = Intent(activity, delegateLoader.getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        // With SINGLE_TOP, a map activity already on top gets this intent through onNewIntent
        // instead of a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "calc_route")
        intent.putExtra("agPoints", arrayListOf(startGeoPoint, endPoint))
        activity.startActivity(intent)
    }

    /**
     * Map a [SearchResult] to a [Waypoint].
     */
    fun searchResultToWaypoint(ctx: Context, searchResult: SearchResult?): Waypoint? {
        if (searchResult == null) return null
        // result refers to a stored waypoint
        if (searchResult.type == 1) {
            return WaypointStore.factory.get(ctx).findById(searchResult.id)
        }
        // The timestamp is the creation time. The description falls back to the name when it is
        // null or blank.
        val wp = Waypoint(-1L, searchResult.name, searchResult.latitude, searchResult.longitude, searchResult.altitude.toDouble(), System.currentTimeMillis(), 12)
        wp.description = if (!searchResult.description.isNullOrBlank()) searchResult.description else searchResult.name
        return wp
    }

    fun isNewListsEnabled(ctx: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // New lists are on by default; only an explicit legacy_lists=true turns them off.
        return (!prefs.getBoolean("legacy_lists", false))
    }

    fun checkWriteStoragePermission(activity: Activity, fm: FragmentManager, reqCode: Int): Boolean {
        val permStr = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Returns true only when the permission is already granted. Otherwise it returns false,
        // and the outcome comes later under reqCode, either from the system request or from the
        // rationale dialog's action.
        if (ContextCompat.checkSelfPermission(activity, permStr) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permStr)) {
                showPermissionDialog(activity, fm, reqCode)

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, arrayOf(permStr), reqCode)

            }
            return false
        }

        return true
    }

    fun shouldShowTrialPrompt(activity: Activity): Boolean {
        // Licensed users never reach the waypoint count; unlicensed users hit the limit at 3 or
        // more waypoints.
        if (!isLicensed(activity.application)) {
            val count = WaypointStore.factory.get(activity).countWaypoints()
            if (count >= 3) {
                return true
            }
        }
        return false
    }

    /**
     * Check if the user should be prompted to purchase the app when the number of waypoints reaches
     * the trial limit of three, and show the prompt if so.
     *
     * @param fragmentActivity the activity
     * @return `true` if the user should be prompted - `false` otherwise
     */
    fun promptTrialIfNeeded(fragmentActivity: FragmentActivity): Boolean {
        if (!isLicensed(fragmentActivity.application)) {
            val count = WaypointStore.factory.get(fragmentActivity.applicationContext).countWaypoints()
            if (count >= 3) {
                showTrialLimitDialog(fragmentActivity)
                return true
            }
        }
        return false
    }

    fun clearCacheDirAsync(ctx: Context) {
        // Returns at once while an earlier deletion is still running.
        synchronized(this) {
            if (clearingCache) return
            clearingCache = true
        }

        val dir = ctx.cacheDir
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FileUtils.deleteRecursively(dir)
            } catch (e: IOException) {
                LogUtil.logError(e)
            } finally {
                // Reset in finally so that an IOException does not block later clears.
                clearingCache = false
            }
        }
    }

    fun getCacheDir(ctx: Context): File {
        val base = ctx.cacheDir
        // Calling clearCacheDirAsync can remove this subdirectory; it is recreated the next time
        // it is requested.
        val cacheDir = File(base, "cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        return cacheDir
    }

    /**
     * Get an application subdirectory below the cache root directory. Creates it if it does not exist.
     *
     * @param ctx  the context
     * @param name the name of the subdir
     * @return the subdirectory
     */
    fun getAppSubdir(ctx: Context, name: String): File {
        // The root comes from the "sdcard.cache.root" preference, so waypoints, backups, routes,
        // shapes and tracks all move with that setting.
        val cacheRootDir = getCacheRootDir(ctx)
        val d = File(cacheRootDir, name)
        if (!d.exists()) d.mkdir()
        return d
    }

    fun getSecondaryExternalDir(ctx: Context): File? {
        // Index 0 is primary external storage and index 1 the first secondary volume. An entry may
        // be null when its volume is unavailable.
        val rootDirs = ctx.getExternalFilesDirs(null)
        if (rootDirs.size > 1) {
            return rootDirs[1]
        }
        return null
    }

    fun getBackupDir(ctx: Context): File? {
        return getAppSubdir(ctx, "backup")
    }

    fun getTileCacheFile(ctx: Context, tcInfo: TiledMapLayer?): File? {
        if (tcInfo != null) {
            val localName = tcInfo.localCacheName
            // Null for layers with no local name or with caching disabled.
            if (localName != null && tcInfo.isCacheEnabled) {
                return getTileCacheFileByName(ctx, localName)
            }
        }
        return null
    }

    fun getTileCacheFileByName(ctx: Context, localName: String): File {
        val r = getCacheRootDir(ctx)
        // The tilecache directory is not created here.
        return File(File(r, "tilecache/"), localName)
    }

    fun getMapFilesDir(ctx: Context): File? {
        return getOrCreateDir(ctx, "mapfiles")
    }

    /**
     * Map a pojection type to the id string used in shared perefs.
     *
     * @param projType the projection type
     * @return the map projection id used in shared prefs or `null` if projection type could not be mapped
     */
    fun projToEpsg(projType: Int): String? {
        // Inverse of epsgToProj. Only these four codes are supported.
        return when (projType) {
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            4326 -> "epsg:4326"
            27700 -> "epsg:27700"
            else -> null
        }
    }

    /**
     * Map the pref epsg string value to a projection type constant.
     *
     * @param coordRefPrefsString the preference map projection value
     * @return the projection type constant or -1 if preference string could not be mapped
     */
    fun epsgToProj(coordRefPrefsString: String): Int {
        return when (coordRefPrefsString) {
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            "epsg:4326" -> 4326
            "epsg:27700" -> 27700
            else -> -1
        }
    }

    fun getLicenseInfo(application: Application): FeatureProvider.LicenseState? {
        val ctx = application.applicationContext
        val so = MapAppSpecificsLoader.getSpecifics(ctx)
        val tileSrc = so.createTileSource(application)
        return (tileSrc.checkLicense(ctx))
    }

    /**
     * Get the directory to store Mapsforge map files.
     *
     * @param ctx the context
     * @return the mapsforge files directory
     */
    fun getMapsforgeDir(ctx: Context): File? {
        return getAppSubdir(ctx, "mapsforge")
    }

    fun getStoreUrl(ctx: Context, websiteLink: Boolean = false): String {
        val result = StringBuilder()
        var appendPkgName = true
        // If the flavor matches none of these cases, no prefix is added and the result is the bare
        // package name.
        when (BuildFlavorHolder.provider) {
            Flavor.GOOGLE -> result.append(if (websiteLink) "https://play.google.com/store/apps/details?id=" else "market://details?id=")
            Flavor.HUAWEI -> {
                if (websiteLink) {
                    // This website link is a fixed URL, so the package name is not appended.
                    appendPkgName = false
                    result.append("https://appgallery.huawei.com/#/app/YOUR_APP_ID")
                } else {
                    result.append("appmarket://details?id=")
                }
            }
            Flavor.AMAZON -> result.append("https://www.amazon.com/gp/mas/dl/android?p=")
            else -> {}
        }

        if (appendPkgName) {
            result.append(ctx.applicationContext.packageName)
        }

        return result.toString()
    }

    /**
     * Map the base resolution density to the map tile image size multiplier.
     *
     * @param density the device density
     * @param maxBaseScale the maximum scale
     * @return the base scale
     */
    fun getBaseScale(density: Float, maxBaseScale: Int): Float {
        // Rounds density down to a multiple of 0.5, then clamps it to [1, maxBaseScale]. For
        // example, 2.75 becomes 2.5, or 2.0 when maxBaseScale is 2. A density of 0.75 becomes 1.0.
        val roundedDensity = floor((density * 2).toDouble()) / 2

        return min(maxBaseScale.toDouble(), max(1.0, roundedDensity)).toFloat()
    }

    fun getRoutesDir(ctx: Context): File {
        return getAppSubdir(ctx, "routes")
    }

    fun getCacheRoot(ctx: Context): File = getCacheRootDir(ctx)

    fun getCacheRootDir(context: Context): File {
        // Using the application context avoids holding an Activity; the given context is used when
        // none is available.
        val ctx = context.applicationContext ?: context

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val rootDirPath: String? = prefs.getString("sdcard.cache.root", null)

        // Lookup order is the stored preference path, then the app's external files dir, then the
        // external storage root.
        val rootDir: File = rootDirPath?.let { File(it) } ?: ctx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()

        // The first resolved path is saved, so later calls keep the same root even if the default
        // location changes.
        if (rootDirPath == null) {
            val edit = prefs.edit()
            edit.putString("sdcard.cache.root", rootDir.absolutePath)
            edit.apply()
        }

        if (!rootDir.exists()) {
            rootDir.mkdir()
        }
        try {
            // The .nomedia file stops the media scanner from indexing images stored below the
            // root.
            val noMedia = File(rootDir, ".nomedia")
            if (!noMedia.exists()) {
                noMedia.createNewFile()
            }
        } catch (e: IOException) {
            LogUtil.logError(e)
        }

        return rootDir
    }

    fun getToolbarHeight(ctx: Context, mapView: MapView, toolbarAtBottom: Boolean): Float {
        val res = ctx.resources

        var toolbarHeight = res.getDimension(R.dimen.miberen_toolbar_height)
        if (toolbarAtBottom) {
            val limitSpace = res.getBoolean(R.bool.limit_toolbar_bottom_space)
            if (!limitSpace) {
                val scaleBtnHeight = res.getDimension(R.dimen.miberen_scalebar_height)
                // The cast assumes the MapView implementation is a View.
                val gap = (mapView as View).width - res.getDimension(R.dimen.scale_btn_width)
                // Uses the ldpi height when the width beside the scale button is at most three
                // scalebar heights. For example, with a 60px scalebar, a gap of 180px or less
                // selects ldpi.
                toolbarHeight = if (gap > (scaleBtnHeight * 3)) {
                    res.getDimension(R.dimen.miberen_toolbar_height)
                } else {
                    res.getDimension(R.dimen.miberen_toolbar_height_ldpi)
                }
            }
        }
        return toolbarHeight
    }

    fun getShapesDir(ctx: Context): File {
        return getAppSubdir(ctx, "shapes")
    }

    fun getTmpDir(ctx: Context): File {
        val r = getCacheRootDir(ctx)
        val tmpDir = File(r, "tmp")
        if (!tmpDir.exists()) {
            tmpDir.mkdir()
        }
        return tmpDir
    }

    fun getTracksDir(ctx: Context): File {
        return getAppSubdir(ctx, "tracks")
    }

    /**
     * The app's own folder: the cache root, below which waypoints, tracks, routes and the other
     * app folders lie.
     */
    fun getAppDir(ctx: Context): File {
        return getCacheRootDir(ctx)
    }

    fun getExportDir(ctx: Context): File {
        return getAppSubdir(ctx, "export")
    }

    /**
     * The key by which plugins know the app that asks them: its package name.
     */
    fun getAppKey(application: Application): String {
        return application.packageName
    }

    fun isAppInstalled(ctx: Context, packageName: String): Boolean {
        return isPackageInstalled(ctx, packageName)
    }

    /**
     * Show the route between two points on the map.
     */
    fun showDirections(activity: FragmentActivity, startPoint: BaseGeoPoint, endPoint: BaseGeoPoint) {
        startRouteActivity(activity, startPoint, endPoint)
    }

    /**
     * Whether an action that adds an item is blocked by the trial limit; if so the upgrade prompt
     * is shown.
     */
    fun isActionBlocked(activity: FragmentActivity): Boolean {
        return promptTrialIfNeeded(activity)
    }

    /**
     * The "discard unsaved changes?" dialog offers to save; it is skipped when the trial limit
     * would block the save.
     */
    fun skipDiscardDialog(activity: Activity): Boolean {
        return shouldShowTrialPrompt(activity)
    }

    /**
     * Parse the EPSG code out of a preference value such as "epsg:4326".
     *
     * @return the code, or -1 if the value holds none
     */
    fun parseEpsgCode(epsgString: String): Int {
        val idx = epsgString.indexOf(':')
        return epsgString.substring(idx + 1).trim().toIntOrNull() ?: -1
    }

    /**
     * The preference value ("epsg:<code>") for an EPSG code; null for a code that is not valid.
     */
    fun toEpsgString(epsgCode: Int): String? {
        return if (epsgCode > 0) "epsg:$epsgCode" else null
    }
}
