/*
 * Asks whether the cache root should move to the app directory on secondary external storage, and
 * reports the answer to a hosting activity that implements AlertDialogFragment.Callback. The
 * action code from the arguments, or else the target request code, is stored in onCreateDialog and
 * passed back with every callback. Accepting stores the SD card path under "sdcard.cache.root" in
 * the default shared preferences before the positive callback, while declining sends the negative
 * callback.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R

/**
 * Asks the user whether the cache root should be moved to the app specific directory on the
 * secondary external storage (SD Card).
 */
class SdCardCacheDialogFragment : DialogFragment() {

    /**
     * Identifies the request in the host callbacks; it is set in onCreateDialog before any button
     * can fire.
     */
    private var action = 0

    private fun onSaveClick(di: DialogInterface, i: Int) {
        saveSdCacheRoot()
    }

    private fun notifyDeclined(di: DialogInterface, i: Int) {
        val ctx = activity

        if (ctx is AlertDialogFragment.Callback) {
            ctx.onNegative(action, null)
        }
    }

    private fun openKitkatHelp(di: DialogInterface, i: Int) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help-site.example/apps/kitkat_sdcard.html")))
    }

    /**
     * Used only when the caller supplies "bt.pos.txt"; it reports a positive result without saving
     * any path.
     */
    private fun notifyDismissed(di: DialogInterface, i: Int) {
        val ctx = activity
        if (ctx is AlertDialogFragment.Callback) {
            ctx.onPositive(action, null)
        }
    }

    private fun saveSdCacheRoot() {
        // Returns silently if the fragment is no longer attached.
        val ctx = context ?: return

        val cacheRootDir = AppUtils.getSecondaryExternalDir(ctx)
        val toast: Toast
        // With no secondary external directory nothing is saved, but the host still receives
        // onPositive after the "not found" toast.
        if (cacheRootDir != null) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().run {
                putString("sdcard.cache.root", cacheRootDir.absolutePath)
                apply()
            }

            toast = Toast.makeText(activity, cacheRootDir.absolutePath, Toast.LENGTH_SHORT)

        } else {
            toast = Toast.makeText(activity, R.string.sdcard_dir_not_found, Toast.LENGTH_SHORT)
        }
        toast.show()

        val act = activity
        if (act is AlertDialogFragment.Callback) {
            act.onPositive(action, null)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args = arguments
        val ctx = requireContext()

        this.action = if (args != null && args.containsKey("action")) {
            args.getInt("action")
        } else this.targetRequestCode

        // Path shown in the message as the current cache root; a "path" key that holds null throws
        // here.
        val cacheRootPath = if (args != null && args.containsKey("path")) {
            args.getString("path")!!
        } else {
            AppUtils.getCacheRootDir(ctx).absolutePath
        }

        builder.setTitle(getString(R.string.sdcard_cache_title))

        val sdCardPath = AppUtils.getSecondaryExternalDir(ctx)?.absolutePath
            ?: "< ${getString(R.string.not_available)} >"

        builder.setMessage(getString(R.string.sdcard_cache_msg, cacheRootPath, sdCardPath))

        builder.setPositiveButton(R.string.use_sdcard) { dialog, which -> onSaveClick(dialog, which) }
        builder.setNegativeButton(if (args != null && args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(android.R.string.cancel)) { dialog, which -> notifyDeclined(dialog, which) }
        builder.setNeutralButton(R.string.more_info) { dialog, which -> openKitkatHelp(dialog, which) }

        // A custom positive label replaces the save handler set above, so that button then only
        // notifies the host.
        if (args != null && args.containsKey("bt.pos.txt")) {
            builder.setPositiveButton(args.getString("bt.pos.txt")) { dialog, which -> notifyDismissed(dialog, which) }
        }

        return builder.create()
    }

    companion object
}
