/*
 * Keeps each list preference's summary showing its selected entry, for the settings fragments that
 * extend this class. Subclasses call updateSummaries once after inflating. While the fragment is
 * resumed, it listens to its shared preferences and refreshes only the preference whose key
 * changed. Errors in that refresh are logged and shown in a long toast instead of being thrown.
 */
package app.prefs

import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.geo.AppLog
import com.miberen.mapapp.R

@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class BasePrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only list preferences change; entry is the label that matches the stored value.
     */
    private fun updateListSummary(pref: Preference?) {
        if (pref is ListPreference) {
            pref.summary = pref.entry
        }
    }

    /**
     * Recursively sets the summary of every list preference in the group to its selected entry.
     */
    protected fun updateSummaries(pg: PreferenceGroup) {
        // Nested categories and screens recurse, so a list inside a category inside the screen is
        // still reached.
        for (i in 0 until pg.preferenceCount) {
            pg.getPreference(i).let { pref ->
                if (pref is PreferenceGroup) {
                    updateSummaries(pref)
                } else {
                    updateListSummary(pref)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The fragment listens only between onResume and onPause, so edits saved while it is
        // paused are not reported here.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key (all preferences cleared, Android 11+) names no preference.
        key ?: return
        try {
            findPreference<Preference>(key)?.let { pref ->
                updateListSummary(pref)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            Toast.makeText(activity, e.message ?: getString(R.string.error_occurred), Toast.LENGTH_LONG).show()
        }

    }
}
