/*
 * Builds an alert that offers to open the system location settings, with a cancel button that just
 * dismisses. Title and message come from the "title" and "msg" arguments when arguments exist,
 * otherwise from the app's default strings.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import com.miberen.mapapp.R

/**
 * Simple dialog to ask the user wether she/he wants to change the location settings (i.e. take
 * here to Settings in Android OS).
 */
class LocationSettingsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val ctx = activity

        val builder = AlertDialog.Builder(ctx)

        val args = arguments

        // Arguments that are present but lack a key leave that part unset instead of using the
        // default string.
        if (args == null) {
            builder.setTitle(R.string.location_settings_title)
            builder.setMessage(R.string.location_settings_msg)
        } else {
            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }
            if (args.containsKey("msg")) {
                builder.setMessage(args.getString("msg"))
            }
        }

        builder.setPositiveButton(R.string.open_settings) { dialog, _ ->
            try {
                // Any exception from starting the settings screen becomes a toast of its message
                // and is logged via AppLog.logError.
                val act = activity
                // A detached fragment has no activity, so the click does nothing.
                if (act != null) {
                    val gpsOptionsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    act.startActivity(gpsOptionsIntent)
                }
            } catch (e: Exception) {
                Toast.makeText(builder.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                AppLog.logError(e)
            }
        }


        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    companion object
}
