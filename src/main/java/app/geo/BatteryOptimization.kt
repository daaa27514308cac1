package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager

import androidx.annotation.RequiresApi

import com.miberen.mapapp.R

/**
 * Handle battery optimization.
 */
object BatteryOptimization {
    val instance get() = this

    /**
     * Check whether an activity showing the battery optimization settings is available.
     *
     * @return True/False.
     */
    private fun hasIgnoreSettingsActivity(ctx: Context): Boolean {
        // The battery optimization settings action exists from API 23 onwards, so older devices
        // never report an activity.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null package manager or an unresolved intent both count as "no activity".
            ctx.packageManager?.resolveActivity(
                Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                0
            ) != null
        } else {
            false
        }
    }

    /**
     * Just a indicator if this app generally may be exempt from battery optimization.
     */
    fun isExemptionAllowed(ctx: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is governed by a boolean resource, so resource configurations can allow or
            // forbid it without any code change.
            ctx.resources.getBoolean(R.bool.batteryOptExemptionAllowed)
        } else {
            false
        }
    }

    /**
     * Check if this app is battery optimized.
     */
    fun isBatteryOptimized(ctx: Context): Boolean {
        // Devices below API 23 have no battery optimization, so they always report "not
        // optimized".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            return !powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
        } else {
            false
        }
    }

    /**
     * Request an exemption from battery optimization, if this app may be exempt, otherwise open the generic
     * settings activity (if present).
     *
     * @param activity The activity to fire the intent(s) on.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun requestIgnoreBatteryOptimization(activity: Activity) {
        val ctx = activity.applicationContext
        // The per-app request dialog is used only when the resource allows an exemption. Otherwise
        // the generic settings list is the fallback.
        if (activity.resources.getBoolean(R.bool.batteryOptExemptionAllowed)) {
            try {
                val reqIntent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The "package:" URI names this app as the one to exempt.
                reqIntent.data = Uri.parse("package:${ctx.packageName}")
                activity.startActivity(reqIntent)
            } catch (e: Exception) {
                // A failed start, for example when no activity handles the request, is logged and
                // not rethrown.
                AppLog.logErrorTag(e)
            }
        } else if (hasIgnoreSettingsActivity(ctx)) {
            try {
                activity.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }
        }
    }

}
