/*
 * Builds a plain-text report and shows it in a scrollable, selectable text view, filled once in
 * onCreate and not refreshed afterwards. The report first gives the grant state of the fine and
 * coarse location permissions. For each provider name the LocationManager lists, it then gives the
 * enabled state. If either permission is held and the provider has a last known fix, it adds that
 * fix in the user's coordinate format, its date and time, and its accuracy.
 */
package com.miberen.mapapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.geo.DateFormatter

/**
 * Location provider diagnostics (from the system check): for each location provider of the
 * device, whether it is enabled and its last known fix, plus the app's location permissions.
 */
class ALocationProviderDiagnosticsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val tv = TextView(this).apply {
            // Converts 16 dp to pixels, so at density 2.0 the padding is 32 px on each side.
            val pad = (resources.displayMetrics.density * 16).toInt()
            setPadding(pad, pad, pad, pad)
            // Selectable so the report can be copied out.
            setTextIsSelectable(true)
        }
        setContentView(ScrollView(this).apply { addView(tv) })
        tv.text = buildReport()
    }

    /**
     * The permission lint is suppressed because getLastKnownLocation is only reached inside the
     * fine-or-coarse check below.
     */
    @SuppressLint("MissingPermission")
    private fun buildReport(): String {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        val sb = StringBuilder()
        sb.append("ACCESS_FINE_LOCATION: ").append(fine).append('\n')
        sb.append("ACCESS_COARSE_LOCATION: ").append(coarse).append("\n\n")

        val formatter = CoordFormatFactory.fromDefaultPreferences(this)
        val dates = DateFormatter(this)
        for (name in lm.allProviders) {
            sb.append(name).append(": ")
            sb.append(if (lm.isProviderEnabled(name)) "enabled" else "disabled").append('\n')
            // Without either permission getLastKnownLocation would throw a SecurityException, so
            // only the enabled state is listed then.
            if (fine || coarse) {
                val last = lm.getLastKnownLocation(name)
                if (last != null) {
                    sb.append("  ").append(formatter.formatLocationWithType(this, last)).append('\n')
                    sb.append("  ").append(dates.formatDate(last.time)).append(' ').append(dates.formatTime(last.time))
                    // The accuracy is truncated to whole metres, so 12.7 m shows as "±12 m".
                    if (last.hasAccuracy()) sb.append(" ±").append(last.accuracy.toInt()).append(" m")
                    sb.append('\n')
                }
            }
            // A blank line separates one provider's block from the next.
            sb.append('\n')
        }
        return sb.toString()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
