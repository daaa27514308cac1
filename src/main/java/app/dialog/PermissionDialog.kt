/*
 * Explains a runtime permission and, on OK, asks the system for it with the request code passed in
 * the arguments, so the activity's permission result callback receives that code.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.geo.PermissionHelper

class PermissionDialog : DialogFragment() {

    companion object {

        /**
         * Callback to request the permission.
         */
        private fun requestPermission(dialog: PermissionDialog, permission: String, requestCode: Int, @Suppress("UNUSED_PARAMETER") di: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
            ActivityCompat.requestPermissions(dialog.requireActivity(), arrayOf(permission), requestCode)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext())
        val args = arguments
        if (args != null) {
            // Without a permission argument the dialog is built with no title, message or buttons.
            args.getString("permission", null)?.let { permission ->
                val requestCode = args.getInt("reqCode", -1)

                // A result of -1 means no string resource exists, so the raw permission name is
                // shown as the title instead.
                PermissionHelper.rationaleRes(permission).let { resId ->
                    if (resId != -1) {
                        builder.setTitle(resId)
                    } else builder.setTitle(permission)
                }
                PermissionHelper.permissionNameRes(permission).takeIf { it != -1 }?.let { builder.setMessage(it) }

                builder.setPositiveButton(android.R.string.ok) { di, which -> requestPermission(this, permission, requestCode, di, which) }
            }
        }

        return builder.create()
    }
}
