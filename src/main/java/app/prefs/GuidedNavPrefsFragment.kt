/*
 * Inflates the guided-navigation screen. When its checkbox changes, the checkbox's summary is
 * blanked if the option is on and shows explanatory text if it is off, after the base class has
 * updated list summaries.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import com.miberen.mapapp.R
import provider.ExceptionSink

class GuidedNavPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.guided_nav_prefs)
        updateSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "cb_nav_guided_navigation" -> {
                // A missing value reads as false.
                val enabled = sharedPreferences.getBoolean(key, false)
                try {
                    findPreference<Preference>("cb_nav_guided_navigation")?.apply {
                        // For example, switching on gives an empty summary, and switching off
                        // shows guided_nav_summary.
                        summary = if (enabled) "" else getString(R.string.guided_nav_summary)
                    }
                } catch (e: Exception) {
                    // Failures go to the shared exception sink instead of the base class's toast.
                    ExceptionSink.instance.handle(e)
                }
            }
        }
    }
}
