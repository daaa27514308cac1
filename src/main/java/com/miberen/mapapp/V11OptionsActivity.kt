/*
 * Settings screen that hosts V11OptionsFragment and lets the user move the cache root. A folder
 * comes in either from CacheRootSelectionDialogFragment through folderSelected or from
 * FileBrowseActivity through onActivityResult, and is kept in cacheRoot. A writable folder is
 * confirmed with a ButtonDialogFragment, saved into the fragment's preferences, and then a restart
 * dialog is shown. Dialog answers come back through onPositive, keyed by the "action" code each
 * dialog was given. The options menu adds system checks, Android app settings, a
 * storage-permission request, restoring defaults and clearing thumbnails.
 */
package com.miberen.mapapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialog.AlertDialogFragment
import app.dialog.ButtonDialogFragment
import app.dialog.CacheRootSelectionDialogFragment
import app.dialog.SdCardCacheDialogFragment
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.PermissionHelper
import app.geo.PhotoUtils
import app.prefs.PrefsActivity
import com.miberen.mapapp.util.FileBrowseActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.net.URI
import java.net.URISyntaxException

/**
 * App options/settings.
 */
class V11OptionsActivity : PrefsActivity(V11OptionsFragment()), CacheRootSelectionDialogFragment.FolderSelectListener,
    AlertDialogFragment.Callback {

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var helper: CoordPrefHandler

    /**
     * Looks the fragment up by tag "pref_frag" on every read. The non-null cast throws if no
     * fragment is registered under that tag, so this may only be read once the fragment is
     * attached.
     */
    private val cachePreferences: SharedPreferences?
        get() {
            val prefsFragment = supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment

            return prefsFragment.getSharedPreferences2()
        }

    /**
     * Folder picked by the user and waiting for confirmation. Set by folderSelected and by the
     * browser result; showCacheRootConfirm and saveCacheRoot read it.
     */
    private var cacheRoot: File? = null

    /**
     * Save the given folder as the cache root and ask for a restart of the App afterwards.
     */
    private fun saveCacheRoot() {
        // Writes to the same store that cachePreferences reads, the fragment's
        // getSharedPreferences2, not the default preferences.
        val prefsFragment = supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment

        prefsFragment.getSharedPreferences2()?.let{prefs ->
            prefs.edit()?.let {
                // Needs cacheRoot to be set before this runs. apply() updates the in-memory
                // preferences at once and writes to disk in the background.
                it.putString("sdcard.cache.root", cacheRoot!!.absolutePath)
                it.apply()
            }
        }

        Toast.makeText(this, cacheRoot!!.absolutePath, Toast.LENGTH_SHORT).show()

        // The positive button of this dialog returns to onPositive as REQUEST_SHOW_RESTART_DIALOG,
        // which restarts the process.
        showRestartDialog()
    }

    private fun showFragmentDialog(fragment: DialogFragment) {
        val ft = supportFragmentManager.beginTransaction()

        // Removes any dialog already shown under "dlg" so dialogs don't stack. The transaction is
        // committed only when such a dialog exists; show() then adds the new one in its own
        // transaction.
        supportFragmentManager.findFragmentByTag("dlg")?.let {
            ft.remove(it).commit()
        }

        fragment.show(supportFragmentManager, "dlg")
    }

    /**
     * Show the confirm dialog to the user.
     */
    private fun showCacheRootConfirm() {
        val dlg = ButtonDialogFragment()
        val args = Bundle()
        // The message is left out when no folder has been chosen.
        cacheRoot?.also { args.putString("msg", getString(R.string.v1_cache_root_chosen, it.absolutePath)) }
        args.putString("bt.pos.txt", getString(R.string.ok))
        // The dialog hands this code back to onPositive, which routes it to saveCacheRoot.
        args.putInt("action", REQUEST_CONFIRM_DIR_SELECTION)
        dlg.arguments = args
        showFragmentDialog(dlg)
    }

    override fun onPositive(actionCode: Int, data: Intent?) {
        // The flow runs confirm, then save, then the restart dialog. Restart relaunches the
        // process through ProcessPhoenix. The not-writable warning leads to the restart dialog
        // without saving anything. Other codes are ignored.
        when (actionCode) {
            REQUEST_CONFIRM_DIR_SELECTION -> { saveCacheRoot() }
            REQUEST_SHOW_RESTART_DIALOG -> {
                ProcessPhoenix.triggerRebirth(this@V11OptionsActivity)
            }
            REQUEST_RESTORE_SETTINGS_DIALOG -> {
                showRestartDialog()
            }
        }
    }

    override fun onNegative(actionCode: Int, data: Intent?) {}

    override fun onDismissed(actionCode: Int) {

    }

    /**
     * Nothing is saved yet; the user still has to confirm the folder.
     */
    override fun folderSelected(cacheRoot: File) {
        this.cacheRoot = cacheRoot
        showCacheRootConfirm()
    }

    override fun onNeutral(actionCode: Int) {
        //no-op
    }

    /**
     * Process the result from the selected cache root.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled browser or any other non-OK result leaves cacheRoot unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when(requestCode) {
            REQUEST_SHOW_RESTART_DIALOG -> {
                ProcessPhoenix.triggerRebirth(this@V11OptionsActivity)
            }
            REQUEST_CONFIRM_DIR_SELECTION -> {
                saveCacheRoot()
            }
            REQUEST_SELECT_DIR -> {
                if (data == null) return

                val uri: Uri = data.data ?: return
                try {
                    // Converts the returned Uri to java.net.URI and then to a File, so this branch
                    // expects a file: URI. A malformed string ends in the URISyntaxException
                    // handler, which only logs it.
                    val folder = File(URI(uri.toString()))
                    // Kept even when the folder is not writable. In that case the warning's action
                    // code leads to the restart dialog, and saveCacheRoot is never called.
                    this.cacheRoot = folder
                    var warningShown = false

                    if (!FileUtils.canWriteToDirectory(folder)) {
                        val dlg = SdCardCacheDialogFragment()
                        val args = Bundle()
                        args.putString("path", folder.absolutePath)
                        args.putInt("action", REQUEST_RESTORE_SETTINGS_DIALOG)
                        dlg.arguments = args

                        val ft = supportFragmentManager.beginTransaction()
                        // Uses the tag "dialog", the same one the cache root chooser uses, not the
                        // "dlg" tag that showFragmentDialog manages.
                        supportFragmentManager.findFragmentByTag("dialog")?.also { ft.remove(it) }
                        dlg.show(ft, "dialog")
                        warningShown = true
                    }

                    // Only a writable folder goes on to the confirm dialog.
                    if (!warningShown) {
                        showCacheRootConfirm()
                    }

                } catch (e: URISyntaxException) {
                    AppLog.e(e)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = CoordPrefHandler(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Always in the action bar. Its icon is set in onPrepareOptionsMenu from the syscheck
        // result.
        val item = menu.add(Menu.NONE, CODE_INTERNAL_SYSCHECKS, Menu.NONE, R.string.settings)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, CODE_OPEN_APP_SETTINGS, Menu.NONE, R.string.label_open_android_app_settings).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER)

        // When we are on API23+ and app does not have write_external permission yet, offer an extra option to request for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The item is added only while the permission is missing. onResume rebuilds the menu,
            // so it disappears once the permission is granted.
            val result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (result != PackageManager.PERMISSION_GRANTED) {
                val title = "Request write external storage permission"
                menu.add(Menu.NONE, CODE_REQUEST_WRITE_EXTERNAL_PERMISSION, Menu.NONE, title).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            CODE_RESTORE_SETTINGS -> {
                // Wipes every key in the fragment's preferences. setDefaultValues with
                // readAgain=true then writes the XML defaults back. With false it would skip this,
                // because the defaults were already applied once.
                cachePreferences?.let { it.edit()?.let { e ->
                    e.clear()
                    e.apply()
                } }

                PreferenceManager.setDefaultValues(this, R.xml.v11_options, true)
                return true
            }
            MENU_BROWSE -> {
                // The browser starts at the current cache root. Its choice returns as
                // REQUEST_SELECT_DIR.
                val cachePath = AppUtils.getCacheRootDir(this).absolutePath
                openFolderBrowser(cachePath)
                return true
            }
            CODE_INTERNAL_SYSCHECKS -> {
                val intent = Intent(this, SystemCheckActivity::class.java)
                startActivity(intent)
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            CODE_OPEN_APP_SETTINGS -> {
                PermissionHelper.openAppSettings(this)
                return true
            }
            CODE_REQUEST_WRITE_EXTERNAL_PERMISSION -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    CODE_REQUEST_WRITE_EXTERNAL_PERMISSION)

                //TODO: provide a proper rational dialog in case.
                return true
            }
            CODE_CLEAR_THUMBS_CACHE -> {

                // Deletes each listed file. The toast counts the files that were listed, not the
                // ones deleted successfully.
                val thumbFiles = PhotoUtils.getThumbsDir(this).listFiles()
                for(f in thumbFiles) {
                    f.delete()
                }
                Toast.makeText(this, "${thumbFiles.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                return true
            }
            else -> return false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Read from the default preferences. If the key is missing the value is false, which shows
        // the reject icon.
        val pass = settings.getBoolean("all_syschecks_passed", false)

        menu.findItem(CODE_INTERNAL_SYSCHECKS)?.setIcon(if (pass) R.drawable.ic_action_circle_accept else R.drawable.ic_action_circle_reject)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The result arrays are empty when the permission request is interrupted.
        if (grantResults.isEmpty()) return

        // Only one permission is requested, so only the first result is checked.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                CODE_REQUEST_WRITE_EXTERNAL_PERMISSION -> Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forces onCreateOptionsMenu and onPrepareOptionsMenu to run again. This picks up a
        // permission granted in system settings and a new syscheck result after returning from
        // SystemCheckActivity.
        invalidateOptionsMenu()
    }

    /**
     * Show the cache root chooser.
     */
    @SuppressLint("NewApi")
    fun showCacheRootChooser() {
        // Shown under the tag "dialog". The selected folder comes back through folderSelected.
        val dlg = CacheRootSelectionDialogFragment()
        val args = Bundle()
        args.putBoolean("cancel", true)
        args.putBoolean("show_no_automatic", true)
        args.putBoolean("allow_select_current", false)
        dlg.arguments = args
        dlg.show(supportFragmentManager, "dialog")

    }

    /**
     * Show the restart dialog
     */
    fun showRestartDialog() {
        // The negative button reaches onNegative, which does nothing, so the restart is left to
        // the user.
        val dlg = ButtonDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(R.string.v1_cache_root_restart_required))
        args.putString("bt.pos.txt", getString(R.string.restart_app_now))
        args.putString("bt.neg.txt", getString(R.string.restart_app_later))
        args.putInt("action", REQUEST_SHOW_RESTART_DIALOG)
        dlg.arguments = args
        showFragmentDialog(dlg)
    }

    /**
     * Open the file browser @ to the specified location.
     *
     * @param currentCachePath
     */
    fun openFolderBrowser(currentCachePath: String) {
        // start the File Chooser

        val intent = Intent(this, FileBrowseActivity::class.java)
        // The chosen folder comes back in onActivityResult as data.data with request code
        // REQUEST_SELECT_DIR.
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        intent.putExtra("start.dir", currentCachePath)
        intent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.v1_cache_root_select_folder))
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.v1_hints_select_cache_root))
        startActivityForResult(intent, REQUEST_SELECT_DIR)
    }

    companion object {
        /**
         * Menu.FIRST is 1, so the menu ids are 1, 4, 5, 6 and 7, and CODE_CLEAR_THUMBS_CACHE takes
         * 8 to stay distinct from them.
         */
        const val CODE_RESTORE_SETTINGS = Menu.FIRST

        /**
         * Open the file browser to select the new cache folder.
         */
        const val MENU_BROWSE = Menu.FIRST + 3

        /**
         * Open the internal Syschecks activity.
         */
        const val CODE_INTERNAL_SYSCHECKS = Menu.FIRST + 4

        /**
         * Internal code to open the Android App settings screen.
         */
        const val CODE_OPEN_APP_SETTINGS = Menu.FIRST + 5

        /**
         * Internal code to request the write external storage permission.
         */
        const val CODE_REQUEST_WRITE_EXTERNAL_PERMISSION = Menu.FIRST + 6

        /**
         * Internal code to delete all cached thumbnails.
         */
        private const val CODE_CLEAR_THUMBS_CACHE = 8

        /**
         * Used both as activity request codes and as dialog action codes in onPositive, so they
         * must stay unique among themselves.
         */
        private const val REQUEST_SELECT_DIR = 22
        private const val REQUEST_CONFIRM_DIR_SELECTION = 23
        private const val REQUEST_SHOW_RESTART_DIALOG = 24
        private const val REQUEST_RESTORE_SETTINGS_DIALOG = 124
    }
}
