/*
 * Explains why precise location access is needed and, on OK, asks the system for
 * ACCESS_FINE_LOCATION. onCreate throws IllegalStateException when the arguments or their
 * "reqCode" entry are missing, so the dialog can't run without a request code. The activity
 * receives the outcome in its permission-result callback under that code.
 */
package app.dialog

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class LocationPermissionDialogFragment : DialogFragment() {

    private var requestCode = -1

    /**
     * The request code is the one read in onCreate. The dialog closes right after the request is
     * made.
     */
    private fun onPermissionConfirmed(di: DialogInterface, i: Int) {
        //Prompt the user once explanation has been shown
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )

        dialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { args ->
            if (!args.containsKey(KEY_REQ_CODE)) {
                throw IllegalStateException("No request code given")
            }
            requestCode = args.getInt(KEY_REQ_CODE)
        } ?: throw IllegalStateException("No request code given")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.please_grant_permission)
            setMessage(R.string.please_grant_location_permission)

            setPositiveButton(android.R.string.ok) { di, i -> onPermissionConfirmed(di, i) }
        }.show()
    }

    companion object {
        private const val KEY_REQ_CODE = "reqCode"
    }
}
