/*
 * Inflates the marker settings. It then appends one XML resource for each MapMarker counter from
 * the tile cache whose count is not -1, removes the text size list, and fills the list summaries.
 * A failure while appending is logged, and the base screen is still shown.
 */
package app.prefs

import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.AppLog
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R
import provider.Provider

class MarkerPrefsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.marker_prefs)

        try {
            val ctx = activity
            val tileCache = MapAppSpecificsLoader.getSpecifics(ctx).getTileCache(ctx!!)
            val counters = tileCache.getCounters(Provider.PreferenceCategory.MapMarker)
            // A null or empty list appends nothing.
            if (!counters.isNullOrEmpty()) {
                for (counter in counters) {
                    val prefsResId = counter.count
                    // Each count is used as an XML resource id; -1 is skipped.
                    if (prefsResId != -1) {
                        addPreferencesFromResource(prefsResId)
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        // This runs after the extra resources are appended.
        val cbTextSize = findPreference<ListPreference>("mrkr.textsize")
        if (null != cbTextSize) {
            preferenceScreen.removePreference(cbTextSize)
        }

        updateSummaries(preferenceScreen)
    }
}
