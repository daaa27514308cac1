/*
 * Shows the waypoint preferences and writes the current waypoint scale as the size slider's
 * summary. The summary is set on creation and again whenever the activity calls updateSizeSummary.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import app.prefs.BasePrefsFragment
import com.miberen.mapapp.PrefsDefaults
import com.miberen.mapapp.R
import java.text.DecimalFormat

/**
 * Preferences for Map Waypoints.
 *
 */
class V11MapWaypointsPreferenceFragment : BasePrefsFragment() {
    /**
     * The pattern prints one decimal and a literal x suffix: a scale of 1.5 reads "1.5x" and 2
     * reads "2.0x".
     */
    private val formatter = DecimalFormat("#0.0x")

    fun updateSizeSummary() {
        // Without a context the summary is left unchanged.
        context?.also {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            val scale = PrefsDefaults.getWaypointSize(prefs)
            findPreference<SeekBarPreference>("wp.size_100")?.summary = formatter.format(scale)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.map_waypoints_prefs)
        updateSummaries(preferenceScreen)

        updateSizeSummary()
    }
}
