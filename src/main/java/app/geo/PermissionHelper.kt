/*
 * Maps Android permissions to the app's display and rationale strings and drives the request flow
 * for them. requestPermission either asks the system directly or, when the platform says a
 * rationale should be shown, puts the permission and request code into a PermissionDialog shown
 * through DialogHelper. The outcome arrives in the activity's permission callback, where
 * isPermissionGranted reads the granted flag for one permission. openAppSettings opens the system
 * settings page for the app and reports any failure with a toast.
 */
package app.geo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.dialog.PermissionDialog
import com.miberen.mapapp.R

object PermissionHelper {

    /**
     * Evaluated once, when the object is first used; runtime permissions exist from API 23 (M)
     * onward.
     */
    private val supportsRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * String resource for the given permission, or -1 if there is none.
     */
    fun permissionNameRes(permission: String): Int {
        // Fine and coarse location share one name; callers must check for -1, which is not a
        // resource id, before using the result.
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> R.string.permission_notifications
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.string.permission_background_location
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> R.string.permission_location
            Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.permission_storage
            else -> -1
        }
    }

    /**
     * Rationale string resource for the given permission, or -1 if there is none.
     */
    fun rationaleRes(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> R.string.permission_notifications_rationale
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> R.string.permission_background_location_rationale
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> R.string.permission_location_rationale
            Manifest.permission.READ_EXTERNAL_STORAGE -> R.string.permission_storage_rationale
            else -> -1
        }
    }

    /**
     * Whether runtime permissions are supported (API 23 or higher).
     */
    fun isRuntimePermissionSupported(): Boolean {
        return supportsRuntimePermissions
    }

    /**
     * Simple check if a specific permission is granted. To be used in the permission's request callback.
     */
    fun isPermissionGranted(searchedPermission: String, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Uses the grant result at the same index in the parallel arrays. A permission absent from
        // the callback, for example when the request was cancelled and both arrays are empty,
        // yields false.
        for ((i, permission) in permissions.withIndex()) {
            if (permission == searchedPermission) return grantResults[i] == PackageManager.PERMISSION_GRANTED
        }
        return false
    }

    /**
     * Open the app settings.
     */
    fun openAppSettings(ctx: Context) {
        try {
            val intent = Intent().apply {
                // The value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS; the package name
                // comes from a string resource, not from the Context.
                action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                data = Uri.fromParts("package", ctx.getString(R.string.package_name), null)
                // NEW_TASK lets a Context that is not an Activity start the settings screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, such as no activity handling the intent, is logged and shown as a short
            // toast instead of propagating to the caller.
            AppLog.logError(e)
            Toast.makeText(ctx, R.string.app_settings_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the rationale dialog if one should be shown, otherwise requests the permission.
     */
    fun requestPermission(activity: FragmentActivity, permission: String, reqCode: Int) {
        // True when the user denied the permission earlier without choosing not to be asked again.
        // The dialog then receives the permission and request code under the keys "permission" and
        // "reqCode".
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            PermissionDialog().apply {
                arguments = Bundle().apply {
                    putString("permission", permission)
                    putInt("reqCode", reqCode)
                }
            }.also {
                DialogHelper.showInActivity(activity, it)
            }
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), reqCode)
        }
    }
}
