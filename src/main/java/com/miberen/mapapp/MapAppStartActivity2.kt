/*
 * Runs the start-up flow before the map screen opens. onCreate applies the theme, initializes
 * logging and observes the view model's progress, message and start status. On a fresh first start
 * it adds the license fragment; otherwise it starts initialization at once. License acceptance
 * leads to cache-root selection, and its folderSelected callback starts initialization. The
 * resulting status goes through handleInitResult to either problem dialogs or startIabSetup, which
 * ends in launchMain. Each dialog carries an integer action code that returns through onPositive,
 * onNegative and onDismissed, so the branches for each code there must match the dialog that set
 * it.
 */
package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog.AlertDialogFragment
import app.dialog.CacheRootSelectionDialogFragment
import app.dialog.SdCardCacheDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.ThemeHelper
import java.io.File

/**
 * The launching activity.
 *
 */
class MapAppStartActivity2 : FragmentActivity(), AlertDialogFragment.Callback, LicenseDialogCallback,
    CacheRootSelectionDialogFragment.FolderSelectListener {
    /**
     * Holds the progress, message and start status observed in onCreate, plus the first-start and
     * recovery flags that launchMain reads.
     */
    private val viewModel: MapAppStartViewModel by viewModels()
    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView


    override fun onNeutral(requestCode: Int) {
        // not used here.
    }

    override fun onLicenseDeclined() {
        finish()
    }

    /**
     * The chosen path and the from-list flag are stored before initialization starts.
     */
    override fun folderSelected(cacheRoot: File) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        viewModel.startInitialization()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // An empty result array is also treated as refusal, so a request that was cancelled
        // finishes the activity too.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // user decided not to grant the permission -> abort
            finish()
            return
        }

        when (requestCode) {
            // Code 17 comes from the storage permission request in onPositive. If the cache-root
            // dialog is still present under its tag, it retries its pending folder.
            17 -> {
                // re-try selecting the cache-root ...
                val dlg =
                    supportFragmentManager.findFragmentByTag("dlg.cache_root")
                dlg?.let {
                    (it as CacheRootSelectionDialogFragment).selectPendingFolder()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = defaultPrefs

        // Phones are forced to light mode, while tablets follow the stored theme preference. Both
        // run before super.onCreate so the mode is in place when the activity is created.
        if (!ThemeHelper.isTablet(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(prefs)
        }

        super.onCreate(savedInstanceState)

        AppLog.initialize(this.applicationContext)

        // The recovery flag is copied from the launching intent into the view model; launchMain
        // later forwards it to the map activity.
        viewModel.setRecoveryMode(intent.getBooleanExtra("recovery_mode", false))
        setContentView(R.layout.start_activity_compat)

        prgBar = findViewById<ProgressBar>(R.id.progressBar).apply {
            // The bar starts at 1 of 10 and moves as the view model posts progress values.
            max = 10
            progress = 1
        }
        prgStatusTV = findViewById(R.id.tv_progress)

        val ctx = this

        // The observers are tied to this activity's lifecycle, so updates are delivered only while
        // it is started and are removed on destroy.
        viewModel.progress.observe(this) {
            updateProgress(ctx, it)
        }
        viewModel.message.observe(this) {
            updateStatusText(ctx, it)
        }
        viewModel.startStatus.observe(this) {
            onInitResult(ctx, it)
        }

        // Runs only on a fresh creation. After recreation the fragment manager restores any
        // license fragment and the view model keeps its state, so nothing is added or restarted
        // twice.
        if (savedInstanceState == null) {
            // A missing lic.accepted preference counts as not accepted.
            viewModel.setLicenseCheckNeeded(!prefs.getBoolean("lic.accepted", false))
            // first start? -> check and ask for license
            if (viewModel.isFirstStart()) {
                val fm = supportFragmentManager
                val licenseDialog = LicenseFragment()
                var done = false
                // When the EU consent resource is set and sync settings exist, the license
                // fragment opens with euAdsConsentTab; in every other case it is added without
                // arguments.
                if (resources.getBoolean(R.bool.eu_ads_consent)) {
                    val specifics = ActivityHelper.getSpecifics(applicationContext)
                    val syncSettings = specifics.createSyncSettings(applicationContext)
                    if (syncSettings != null) {
                        licenseDialog.arguments = Bundle().apply {
                            putBoolean("euAdsConsentTab", true)
                        }

                        // This path commits allowing state loss, while the fallback below uses a
                        // plain commit; both add the same fragment under tag lic.
                        fm.beginTransaction()
                            .add(R.id.activityRoot, licenseDialog, "lic")
                            .commitAllowingStateLoss()
                        done = true
                    }
                }

                if (!done) {
                    fm.beginTransaction()
                        .add(R.id.activityRoot, licenseDialog, "lic")
                        .commit()
                }
            } else {
                // Returning users skip the license; the outcome of initialization arrives later
                // through the startStatus observer.
                viewModel.startInitialization()
            }

        }
    }

    private fun launchMain() {
        val specifics = ActivityHelper.getSpecifics(this)
        val intent = Intent(this, specifics.getMapActivityClass())
        // The extras tell the map activity about first start and recovery mode. The launching
        // intent's action is passed as as_action only when it is one of the supported actions; any
        // other action is dropped.
        if (viewModel.isFirstStart()) {
            intent.putExtra("frst.strt", true)
        }
        if (viewModel.isRecoveryMode()) {
            intent.putExtra("recovery_mode", true)
        }

        getIntent().action?.let {
            if (IntentActions.supportedActions().contains(it)) {
                intent.putExtra("as_action", it)
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        // Finishing removes this activity, so Back from the map screen does not return to the
        // start screen.
        finish()
    }

    // request codes: 1 = low memory, 2/3 = cache dir not writable, 5 = IAB setup, 17 = storage permission
    override fun onPositive(requestCode: Int, arg: Intent?) {
        // Positive button: 1 and 5 exit, and 2 and 3 hand off to the cache-root selection screen.
        // For 17 the storage permission is requested with the same code, so the result lands in
        // the 17 branch of onRequestPermissionsResult.
        when (requestCode) {
            1, 5 -> finish()
            2, 3 -> openCacheRootSelection()
            17 -> ActivityCompat.requestPermissions(
                this,
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                requestCode
            )
        }
    }

    override fun onNegative(requestCode: Int, arg: Intent?) {
        when (requestCode) {
            // The negative button carries on regardless. Cancelling the low-memory warning (1) or
            // a cache error (2, 3) proceeds to setup anyway, and for 5 it runs the setup again.
            1, 2, 3, 5 -> startIabSetup()
        }

    }

    /**
     * Start the setup of IAB ...
     *
     * In the callback, start the map activity if the setup is done or show an error-dialog if
     * the setup failed.
     */
    private fun startIabSetup() {
        // Every path here ends either in launchMain or in a dialog with action 5, whose OK or
        // dismissal finishes the activity.
        val specifics = ActivityHelper.getSpecifics(this)
        val tileSource = specifics.createTileSource(application)

        if (tileSource.isTrialActive(this)) {
            tileSource.initialize(application,
                object : FeatureProvider.InitCallback {
                    override fun onInitialized(initResult: FeatureProvider.InitResult) {
                        if (!isFinishing) {
                            // Have we been disposed of in the meantime? If so, quit.
                            AppLog.logMessage("IAB setup finished with state $initResult")
                            // An ERROR state shows its errMsg with OK and Cancel; any other state
                            // launches the map activity.
                            if (initResult.state == FeatureProvider.InitResult.InitState.ERROR) {
                                // show error-dialog and on 'OK' exit.
                                val dlg = AlertDialogFragment()
                                dlg.arguments = Bundle().apply {
                                    putString("title", getString(R.string.error))
                                    putString("msg", initResult.errMsg)
                                    putString("bt.pos.txt", getString(R.string.ok))
                                    putString("bt.neg.txt", getString(R.string.cancel))
                                    putInt("action", 5)
                                }
                                DialogHelper.showOrAdd(supportFragmentManager, dlg, true)
                            } else {
                                launchMain()
                            }
                        }
                    }
                })
        } else {
            // show a error-dialog and on 'OK' exit.
            val dlg = AlertDialogFragment()
            dlg.arguments = Bundle().apply {
                putString("title", getString(R.string.error))
                putString("msg", getString(R.string.msg_inapp_no_tile_source))
                putString("bt.pos.txt", getString(R.string.ok))
                // Unlike the setup-error dialog, this one has no negative button, so the only ways
                // out are OK or dismissal, and both finish.
                putBoolean("dlg_cnc", false)
                putBoolean("bt.neg.visible", false)
                putInt("action", 5)
            }
            DialogHelper.showOrAdd(supportFragmentManager, dlg, true)
        }
    }

    private fun showCacheRootDialog() {
        val dlg = CacheRootSelectionDialogFragment()
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
        dlg.show(supportFragmentManager, "dlg.cache_root")
    }

    private fun openCacheRootSelection() {
        // This activity finishes after handing off, so it does not stay behind the selection
        // screen.
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
        finish()

    }

    override fun onDismissed(requestCode: Int) {
        // Only the setup dialogs (action 5) close the app when dismissed; dismissing any other
        // dialog leaves the activity waiting.
        if (requestCode == 5) {
            finish()
        }
    }

    override fun onLicenseTermsAccepted() {
        // Acceptance is saved as lic.accepted, which onCreate reads on later starts; the user then
        // picks a cache root, and folderSelected starts initialization.
        defaultPrefs.edit { putBoolean("lic.accepted", true) }
        showCacheRootDialog()
    }

    /**
     * Update the UI to show the results of the init.
     */
    private fun handleInitResult(result: MapAppStartViewModel.StartStatus) {
        // Ok moves on to setup. The cache and memory problems show dialogs whose codes route back
        // through onPositive and onNegative, and any other status is ignored.
        when (result) {
            MapAppStartViewModel.StartStatus.Ok -> startIabSetup()

            MapAppStartViewModel.StartStatus.ErrorCacheDirNotWritable -> {
                var show = false
                // If a secondary external directory exists, the SD-card cache dialog is offered
                // with action 3; otherwise the generic error dialog with action 2 appears. Both
                // positive answers open the cache-root selection.
                val extFileDir = StorageHelper.getSecondaryExternalDir(this)
                if (extFileDir != null) {
                    val checkDlg = SdCardCacheDialogFragment()
                    checkDlg.arguments = Bundle().apply {
                        putInt("action", 3)
                        putString("bt.neg.txt", getString(R.string.cancel))
                        putString("bt.pos.txt", getString(R.string.use_sdcard_cache))
                    }
                    supportFragmentManager
                        .beginTransaction()
                        .add(checkDlg, "dialog")
                        .commitAllowingStateLoss()
                    show = true
                }

                if (!show) {
                    val dlg = AlertDialogFragment()
                    dlg.arguments = Bundle().apply {
                        putString("title", getString(R.string.cache_dir_error))
                        putString("msg", getString(R.string.error_cache_dir_not_writable))
                        putString("bt.pos.txt", getString(R.string.use_sdcard_cache))
                        putString("bt.neg.txt", getString(R.string.cancel))
                        putInt("action", 2)
                    }
                    DialogHelper.showOrAdd(supportFragmentManager, dlg, true)
                }
            }

            MapAppStartViewModel.StartStatus.WarningLowMemory -> {
                // OK on this warning exits the app (action 1), while Cancel continues to setup.
                val dlg = AlertDialogFragment()
                dlg.arguments = Bundle().apply {
                    putString("title", getString(R.string.warning))
                    putString("msg", getString(R.string.warning_low_memory))
                    putString("bt.pos.txt", getString(R.string.ok))
                    putString("bt.neg.txt", getString(R.string.cancel))
                    putInt("action", 1)
                }
                DialogHelper.showOrAdd(supportFragmentManager, dlg, true)
            }
            else -> {
                // nothing to do ...
            }
        }
    }

    /**
     * Update the [ProgressBar].
     *
     * @param activity The activity
     * @param progress The progress to set
     */
    private fun updateProgress(activity: MapAppStartActivity2, progress: Int) {
        activity.prgBar.progress = progress
    }

    /**
     * Update the status-text of the activity.
     */
    private fun updateStatusText(activity: MapAppStartActivity2, statusText: String) {
        activity.prgStatusTV.text = statusText
    }

    /**
     * Will be called when the view-model notifies the sucess/error of the init.
     */
    private fun onInitResult(activity: MapAppStartActivity2, result: MapAppStartViewModel.StartStatus) {
        activity.handleInitResult(result)
    }

    /**
     * The preferences are fetched again on every access rather than kept in a field.
     */
    private val defaultPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)
}
