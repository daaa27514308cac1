/*
 * Runs a list of device and app diagnostics and shows each one as a cell in a grid. The list is
 * built in initChecks. Each time the activity resumes, or the user picks refresh, the checks run
 * one after another on the IO dispatcher, and the grid is redrawn after each one so cells update
 * as they finish. While the run is active, checksRunning blocks taps and disables refresh. Once
 * the run ends, a tap on a cell whose isReadOnly() is false calls that check's onBeforeExecute,
 * which opens settings, asks for a permission or shows a dialog. The run's failure count decides
 * the snackbar and the saved "all_syschecks_passed" preference.
 */
package com.miberen.mapapp

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.AppLog
import app.geo.BatteryOptimization
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.LocationFactory
import app.geo.MarkdownBuilder
import app.geo.NetworkUtils
import app.geo.PermissionHelper
import com.miberen.mapapp.CacheMigration.MigrationStatus
import com.miberen.mapapp.CacheMigration.ProviderLabel
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Helper activity to check system things, like preloaded sources, cache location, ...
 *
 */
class SystemCheckActivity : BaseActivity() {

    /**
     * Holds the child views of one grid cell, stored in the cell's tag so a recycled cell skips
     * the findViewById lookups. labelColor keeps the label's text color as inflated, so a reused
     * cell can drop the ok or fail color set earlier.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewswitcher: ViewSwitcher
        lateinit var viewIcon: View
        var labelColor = 0
    }

    /**
     * Draws CacheMigration items into system_check_item cells. The resource id -1 is passed
     * because getView is overridden and builds every cell itself.
     */
    private class ChecksAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: Array<CacheMigration>) : ArrayAdapter<CacheMigration>(
        ctx, -1, items) {

        /**
         * Reuses convertView when given; otherwise it inflates a new cell and fills a ViewHolder.
         * The item's needsMigration() then picks the switcher child, label color, icon and
         * description.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val vh: ViewHolder

            if (convertView == null) {
                v = inflater.inflate(R.layout.system_check_item, parent, false)
                vh = ViewHolder()
                vh.tvLabel = v.findViewById(R.id.tv_label)
                vh.tvTook = v.findViewById(R.id.tv_took)
                vh.viewswitcher = v.findViewById(R.id.viewswitcher)
                vh.viewIcon = v.findViewById(R.id.icon)
                // Read right after inflation, before any setTextColor call, so it is the layout's
                // own color and not a leftover result color.
                vh.labelColor = vh.tvLabel.currentTextColor
                v.tag = vh
            } else {
                v = convertView
                vh = v.tag as ViewHolder
            }

            val item = getItem(position)

            if (null != item) {
                vh.tvLabel.text = item.getName2(context)
                // When needsMigration() is false the result is shown: switcher child 1, the label
                // colored by isReadOnly(), and the icon resource from getResultMessage with that
                // same flag.
                if (!item.needsMigration()) {
                    vh.viewswitcher.displayedChild = 1
                    if (item.isReadOnly()) {
                        vh.tvLabel.setTextColor(okColor)
                        vh.viewIcon.setBackgroundResource(item.getResultMessage(true))
                    } else {
                        vh.tvLabel.setTextColor(failColor)
                        vh.viewIcon.setBackgroundResource(item.getResultMessage(false))
                    }

                    vh.tvTook.text = item.getDescription(context)
                } else {
                    // A pending item gets switcher child 0, the default label color and empty
                    // text. This also clears the result a recycled cell may still show from
                    // another position.
                    vh.viewswitcher.displayedChild = 0
                    vh.tvLabel.setTextColor(vh.labelColor)
                    vh.tvTook.text = ""
                }
            }

            return v
        }

        /**
         * Every cell is clickable; the click listener in onCreate decides whether a tap does
         * anything.
         */
        override fun isEnabled(position: Int) = true
    }

    companion object {
        /**
         * Opaque ARGB colors: okColor marks labels whose isReadOnly() is true, failColor marks the
         * others.
         */
        private val okColor = Color.parseColor("#ff689f38")
        private val failColor = Color.parseColor("#ffd55027")
        private val infoColor = Color.parseColor("#ff2750d5")
    }

    private lateinit var root: View
    private lateinit var gridView: GridView
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var systemChecksArray: Array<CacheMigration>

    /**
     * Starts as true so taps are ignored until the first run completes. runSystemChecksAsync sets
     * it back to false when the run ends, which also re-enables the refresh menu item.
     */
    private var checksRunning = true

    /**
     * Builds new check objects in display order. Some checks are added only on an API level that
     * has the feature, and the server and time checks are added only if the device is online when
     * the list is built. Called from onCreate and from refresh, so each refresh starts from fresh
     * instances.
     */
    private fun initChecks() {
        val isLicensed = AppUtils.isLicensed(application)
        val l = ArrayList<CacheMigration>()

        l.add(NetworkCheck(this))
        l.add(CacheRootCheck(this))
        l.add(BlockSizeCheck(this))
        l.add(LocationCheck(this))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            l.add(BackgroundLocationCheck(this))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            l.add(BatteryOptimizationCheck(this))
        }

        l.add(ProjectionRegistryCheck(this))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            l.add(NotificationsCheck(this))
        }

        val loader = MapAppSpecificsLoader.getSpecifics(this.applicationContext)
        val preloadedSources = loader.createPreloadedSources(this.application)
        // A preloaded source is listed when it reports it is not available, or always when the app
        // is licensed. For example, an available source on an unlicensed install is left out.
        if (preloadedSources != null && preloadedSources.isNotEmpty()) {
            for (ms in preloadedSources) {
                if (!ms.isAvailable() || isLicensed) {
                    l.add(ms)
                }
            }
        }

        if (NetworkUtils.isOnline(this)) {
            l.add(ServerCheck(this))
            l.add(SystemTimeCheck(this))
        }

        l.add(OfflineSearchCheck(this))

        // Stored for onResume and the refresh action, which hand the same array to both the
        // adapter and the run.
        this.systemChecksArray = l.toTypedArray()
    }

    /**
     * initChecks must run here, because onResume reads systemChecksArray right after onCreate and
     * the field is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_check)

        this.root = findViewById(R.id.root)
        this.viewFlipper = findViewById(R.id.viewflipper)
        // Shows child 1 until onResume switches the flipper to child 0.
        viewFlipper.displayedChild = 1

        this.gridView = findViewById(android.R.id.list)
        gridView.emptyView = findViewById(R.id.empty)

        initChecks()

        // Taps are ignored while checks run, so onBeforeExecute never acts on a check whose result
        // is still being computed. Each item is cast to AbstractCacheAction to reach isReadOnly
        // and onBeforeExecute.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (!checksRunning) {
                val item = gridView.getItemAtPosition(position) as AbstractCacheAction
                if (!item.isReadOnly()) {
                    item.onBeforeExecute(this@SystemCheckActivity, AppUtils.getCacheRootDir(this@SystemCheckActivity))
                }
            }
        }

        val animation = AnimationUtils.loadAnimation(this, R.anim.grid_item_anim)
        // The grid item animation is staggered with a delay of 0.2 for columns and 0.2 for rows.
        val controller = GridLayoutAnimationController(animation, 0.2f, 0.2f)
        gridView.layoutAnimation = controller
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The ids 1 to 4 given here are the ones matched in onOptionsItemSelected and in
        // onPrepareOptionsMenu.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.location_provider_diagnostics)
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.refresh)
        menu.add(Menu.NONE, 3, Menu.NONE, "MD Report")
        menu.add(Menu.NONE, 4, Menu.NONE, "SD card speed test")

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                startActivity(Intent(this, ALocationProviderDiagnosticsActivity::class.java))
                return true
            }
            2 -> {
                // Refresh replaces both the check objects and the adapter before starting a new
                // run, so no cell shows a result from the earlier objects.
                initChecks()
                gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecksArray)
                runSystemChecksAsync(*systemChecksArray)
                return true
            }
            3 -> {
                // The report text comes from whatever the grid adapter holds now, so it reflects
                // the last run, finished or not.
                val md = buildMdReport()
                val cfrag = AlertDialogFragment()
                val extras = Bundle()
                extras.putString("title", "MD Report")
                extras.putString("msg", md)
                cfrag.arguments = extras
                DialogHelper.showInActivity(this, cfrag)
                return true
            }
            4 -> {
                val i = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // The cache root directory is passed to the speed test as a file Uri under the
                // "pUri" extra.
                i.putExtra("pUri", Uri.fromFile(AppUtils.getCacheRootDir(baseContext)))
                startActivity(i)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Refresh stays disabled while a run is active. invalidateOptionsMenu at the end of a run
        // triggers this again.
        menu.findItem(2)?.isEnabled = !checksRunning
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the background-location request code is handled here. If its first result is
        // denied, the app settings screen is opened. Requests made with code 123 by other checks
        // reach no branch here.
        if (requestCode == BackgroundLocationCheck.BACKGROUND_PERMISSION_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            PermissionHelper.openAppSettings(applicationContext)
        }
    }

    /**
     * Runs on every return to the foreground, including after a settings screen or permission
     * dialog opened by a tapped check, so the grid shows the current state.
     */
    override fun onResume() {
        super.onResume()
        gridView.adapter = ChecksAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0
        runSystemChecksAsync(*systemChecksArray)
    }

    /**
     * Build a Markdown report.
     */
    private fun buildMdReport(): String {
        // The report has a heading, the current date, the device name with its SDK level, then a
        // level-2 heading per grid item. Each item heading holds the label's internal name and its
        // isReadOnly() value; the body is lastError's internal name, or the description when
        // lastError is null.
        val md = MarkdownBuilder()
        md.heading(getString(R.string.system_check) + " Report")
        md.paragraph(DateFormatter(this).formatDate(System.currentTimeMillis()))
        md.paragraph("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        md.paragraph("")

        val size = gridView.adapter.count
        for (i in 0 until size) {
            val check = gridView.adapter.getItem(i) as AbstractCacheAction
            md.heading("${check.label.getInternalName()} : ${check.isReadOnly()}", 2)
            val msg = check.lastError?.getInternalName() ?: check.getDescription(applicationContext)
            md.paragraph(msg)
            md.paragraph("")
        }

        return md.toString()
    }

    /**
     * The cache root is resolved once on the calling thread and handed to every check. The launch
     * starts on Main, the loop runs on IO, and the final bookkeeping happens back on Main.
     */
    private fun runSystemChecksAsync(vararg checks: CacheMigration) {
        val path = AppUtils.getCacheRootDir(this)

        lifecycleScope.launch(Dispatchers.Main) {
            val results = withContext(Dispatchers.IO) {
                var unsuccessful = 0
                var successful = 0

                checksRunning = true

                for (check in checks) {
                    // Ok and Warn both count as successful; every other status counts as
                    // unsuccessful. For example, 9 checks with 2 Warn and 1 Error give the pair
                    // (8, 1).
                    when (check.check(this@SystemCheckActivity, path)) {
                        MigrationStatus.Ok, MigrationStatus.Warn -> {
                            successful += 1
                        }
                        else -> {
                            unsuccessful += 1
                        }
                    }
                    // The grid is redrawn on the main thread after each check, so cells update one
                    // by one instead of all at the end.
                    withContext(Dispatchers.Main) {
                        gridView.invalidateViews()
                    }
                }

                // first holds the successful count and second the unsuccessful count.
                Pair(successful, unsuccessful)
            }

            // This runs back on the main thread once every check has returned.
            checksRunning = false

            gridView.invalidateViews()

            // Rebuilds the menu so onPrepareOptionsMenu re-enables item 2 now that checksRunning is
            // false.
            invalidateOptionsMenu()

            var allPassed = true
            // Any unsuccessful check shows the snackbar and stores false. A run with only Ok and
            // Warn results stores true. The action's empty handler only gives the snackbar an OK
            // button, which dismisses it.
            if (results.second > 0) {
                val snackbar = Snackbar.make(root, R.string.system_checks_failed, Snackbar.LENGTH_LONG).setAction(android.R.string.ok) { _ ->
                }
                snackbar.show()
                allPassed = false
            }

            // Written after every completed run, so the stored flag always matches the latest run.
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean("all_syschecks_passed", allPassed).apply()
        }
    }

    /**
     * Check if the cache root is still existing and writable.
     */
    private class CacheRootCheck(ctx: Context) : AbstractCacheAction(
        ctx, ProviderLabel(ctx.getString(R.string.prefs_key_sd_cache_root), "Cache Root Path")) {

        /**
         * Existence is tested before writability, so a missing folder reports "Not existing"
         * instead of "Not writable". On success lastError holds the plain path.
         */
        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            val context = activity.applicationContext
            return when {
                !cacheRootDir.exists() -> {
                    lastError = ProviderLabel(context.getString(R.string.folder_not_existing_0, cacheRootDir.absolutePath), "Not existing: ${cacheRootDir.absolutePath}")
                    MigrationStatus.Error
                }
                !FileUtils.canWriteToDirectory(cacheRootDir) -> {
                    lastError = ProviderLabel(context.getString(R.string.selected_folder_not_writable), "Not writable: ${cacheRootDir.absolutePath}")
                    MigrationStatus.Error
                }
                else -> {
                    lastError = ProviderLabel(cacheRootDir.absolutePath)
                    MigrationStatus.Ok
                }
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            val intent = Intent(ctx, CacheRootSelectionActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    /**
     * Measures the file system block size of the cache root and warns when the blocks are large.
     */
    private class BlockSizeCheck(ctx: Context) : AbstractCacheAction(ctx,
        ProviderLabel(ctx.getString(R.string.block_size_check))) {

        /**
         * Stays -1 until a path containing "ext" has been measured. A measured value is kept on
         * this instance for later runs.
         */
        private var blockSize = -1L

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            if (cacheRootDir.absolutePath.contains("ext")) {
                val extCacheRootPath = cacheRootDir.path
                val statFs = StatFs(extCacheRootPath)
                blockSize = statFs.blockSizeLong
            }
            if (blockSize != -1L) {
                lastError = ProviderLabel(activity.getString(R.string.block_size_0, blockSize))
            }

            return when {
                // Only sizes above 4096 warn: 4096 gives Ok and 32768 gives Warn. An unmeasured -1
                // also gives Ok.
                blockSize > 4096 -> MigrationStatus.Warn
                else -> MigrationStatus.Ok
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            val cfrag = AlertDialogFragment()
            val extras = Bundle()
            // The dialog text includes blockSize followed by the localized bytes unit.
            extras.putString("msg", ctx.getString(R.string.block_size_warning_0, "$blockSize ${ctx.getString(R.string.bytes)}"))
            cfrag.arguments = extras
            DialogHelper.showInActivity(ctx, cfrag)
        }
    }

    private class NetworkCheck(ctx: Context) : AbstractCacheAction(ctx, ProviderLabel(ctx.getString(R.string.network), "Network"), "Checking network connection ...") {
        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            // Both the text stored in lastError and the returned status come from this single
            // online check.
            val isOnline = NetworkUtils.isOnline(activity)
            if (isOnline) {
                lastError = ProviderLabel(activity.getString(R.string.successful), "Success")
            } else {
                lastError = ProviderLabel(activity.getString(R.string.no_network_connection))
            }
            return if (isOnline) MigrationStatus.Ok else MigrationStatus.Error
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private class SystemTimeCheck(ctx: Context) : AbstractCacheAction(
        ctx, ProviderLabel(ctx.getString(R.string.system_time), "System Time"), "Checking system date / time ...") {

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            return try {
                // Element 0 of the NTP reply is taken as the reference time in milliseconds, and
                // the two 10000 arguments are passed straight through to requestTime.
                val ntpTime = NtpClient().requestTime("pool.ntp.org", 10000, 10000)[0]
                val deviceTime = System.currentTimeMillis()
                // Positive when the device clock is ahead. For example, a device 1500 ms ahead
                // shows "Δ 1500ms". The status is Ok whenever the request succeeds, however large
                // the delta.
                val delta = deviceTime - ntpTime

                val status = "${DateFormatter(activity).formatDate(deviceTime)} (Δ ${delta}ms)"
                lastError = ProviderLabel(status)

                MigrationStatus.Ok
            } catch (e: IOException) {
                AppLog.logError(e)
                MigrationStatus.Error
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    private class ServerCheck(ctx: Context) : AbstractCacheAction(ctx, ProviderLabel(ctx.getString(R.string.server_connection), "Mapweb connection")) {
        /**
         * Ok only when the fetch returns a body that parses as JSON and passes hasValidResult. A
         * null body, an invalid result or any exception ends in Error. This check never sets
         * lastError.
         */
        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            try {
                val url = MiberenWebUtils.buildLayerParams(activity.applicationContext, "osm")
                MiberenWebUtils.fetchSync(activity, url)?.let {
                    val json = JSONObject(it)
                    return if (MiberenWebUtils.hasValidResult(json)) {
                        MigrationStatus.Ok
                    } else {
                        MigrationStatus.Error
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }

            return MigrationStatus.Error
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /**
     * Check for location access permission and if there is a location provider enabled.
     */
    private class LocationCheck(activity: Activity) : AbstractCacheAction(activity.applicationContext,
        ProviderLabel(activity.getString(R.string.location), "Location Access")) {

        /**
         * Tells onBeforeExecute whether to request permissions or open the location settings.
         */
        private var permissionGranted = true

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            // Reset on each run so a permission granted since the last run no longer sends a tap
            // to the permission request.
            permissionGranted = true
            // The first failing condition wins, in this order: GPS provider disabled, then no fine
            // location permission, then no background permission on Android 10 and up. Only the
            // two permission cases set permissionGranted to false.
            return when {
                !TrackingServiceUtils.isGpsProviderEnabled(activity) -> {
                    lastError = ProviderLabel(activity.getString(R.string.no_location_provider_enabled) + "\n" + activity.getString(R.string.no_location_provider_enabled_hint), "no location provider enabled")
                    MigrationStatus.Error
                }
                PermissionHelper.isRuntimePermissionSupported() && !TrackingServiceUtils.hasFineLocationPermission(activity) -> {
                    lastError = ProviderLabel(activity.getString(R.string.permission_location) + "\n" + activity.getString(R.string.permission_location_note), "no location access permission")
                    permissionGranted = false
                    MigrationStatus.Error
                }
                PermissionHelper.isRuntimePermissionSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
                    lastError = ProviderLabel(activity.getString(R.string.background_location_access_denied))
                    permissionGranted = false
                    MigrationStatus.Error
                }
                else -> {
                    // On success lastError shows the current location in the user's coordinate
                    // format, or a plain success text when no location is available.
                    val loc = LocationFactory.getCurrentLocation(activity)
                    if (null != loc) {
                        val formatter = CoordFormatFactory.fromDefaultPreferences(activity)
                        val txt = formatter.formatLocationWithType(activity, loc)
                        lastError = ProviderLabel(txt)
                    } else {
                        lastError = ProviderLabel(activity.getString(R.string.successful), "Success")
                    }
                    MigrationStatus.Ok
                }
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
                } else arrayOf(ACCESS_FINE_LOCATION)

                // Background location is requested together with fine location on Android 10 and
                // up. Request code 123 is not handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(ctx, permissions, 123)
            } else {
                try {
                    ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Check for android 10+ background location access permission.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private class BackgroundLocationCheck(activity: Activity) : AbstractCacheAction(activity.applicationContext,
        ProviderLabel(activity.getString(R.string.background_location_access))) {

        private var permissionGranted = true

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            // The stored flag decides whether a tap requests the permission again. With
            // BACKGROUND_PERMISSION_CODE, a denial leads onRequestPermissionsResult to open the
            // app settings.
            permissionGranted = TrackingServiceUtils.hasBackgroundLocationPermission(activity)
            return if (permissionGranted) MigrationStatus.Ok else MigrationStatus.Error
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(ctx, arrayOf(ACCESS_BACKGROUND_LOCATION), BACKGROUND_PERMISSION_CODE)
            }
        }

        companion object {
            const val BACKGROUND_PERMISSION_CODE = 47156 // request code checked in onRequestPermissionsResult
        }
    }

    /**
     * Check for notifications permissions.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private class NotificationsCheck(activity: Activity) : AbstractCacheAction(activity,
        ProviderLabel(activity.getString(R.string.notifications))) {

        private var permissionGranted = true

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            // A missing notification permission gives Warn, not Error, so it counts as successful
            // and alone never shows the failure snackbar. The inner return statements leave
            // execute directly.
            return if (ContextCompat.checkSelfPermission(activity, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                lastError = ProviderLabel(activity.getString(R.string.permission_notifications_note))
                permissionGranted = false
                return MigrationStatus.Warn
            } else {
                lastError = ProviderLabel(activity.getString(R.string.successful), "Success")
                permissionGranted = true
                return MigrationStatus.Ok
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(ctx, arrayOf(POST_NOTIFICATIONS), 123)
            }
        }
    }

    /**
     * Check if battery optimization is enabled for the app.
     */
    private class BatteryOptimizationCheck(ctx: Context) : AbstractCacheAction(ctx,
        ProviderLabel(ctx.getString(R.string.battery_optimization), "Checking battery optimization")) {

        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            return when {
                // Battery optimization still active for the app counts as a failure; a tap asks to
                // ignore the optimization.
                BatteryOptimization.isBatteryOptimized(activity) -> MigrationStatus.Error
                else -> MigrationStatus.Ok
            }
        }

        override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BatteryOptimization.requestIgnoreBatteryOptimization(ctx)
            }
        }
    }

    /**
     * Check that the projection registry is available.
     */
    private class ProjectionRegistryCheck(ctx: Context) : AbstractCacheAction(ctx,
        ProviderLabel(ctx.getString(R.string.projection_registry))) {

        /**
         * Ok when the specifics config returns a data store for the base context. lastError is set
         * only when an exception is thrown.
         */
        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            try {
                val ctx = activity.baseContext
                val config = MapAppSpecificsLoader.getSpecifics(ctx)

                return if (config.getDataStore(ctx) != null) MigrationStatus.Ok else MigrationStatus.Error
            } catch (e: Exception) {
                AppLog.logError(e)

                // Uses the localized message first, then the raw message, then a generic error
                // string.
                val msg = e.localizedMessage ?: (e.message ?: activity.getString(R.string.error_occurred))
                lastError = ProviderLabel(msg)

                return MigrationStatus.Error
            }
        }
    }

    /**
     * Counts the cities in the offline search database; any count above zero is Ok.
     */
    private class OfflineSearchCheck(ctx: Context) : AbstractCacheAction(ctx, ProviderLabel(ctx.getString(R.string.offline_search))) {
        override fun execute(activity: FragmentActivity, cacheRootDir: File): MigrationStatus {
            val context = activity.applicationContext
            val cnt = CityDatabase.get(activity.applicationContext).countCities()
            // The count picks the plural form and also fills the format argument. The Long is
            // narrowed to Int only for choosing the plural form.
            lastError = ProviderLabel(context.resources.getQuantityString(R.plurals.cities, cnt.toInt(), cnt))
            return if (cnt > 0L) {
                MigrationStatus.Ok
            } else {
                // With zero cities the check fails either way. It probes whether the cities.db
                // asset can be opened, and if not, replaces the message with that more specific
                // cause.
                try {
                    context.assets.open("cities.db").close()
                } catch (e: Exception) {
                    lastError = ProviderLabel("Asset cities.db does not exist!")
                }
                MigrationStatus.Error
            }
        }
    }
}
