/*
 * Inflates the simple_prefs_b screen and sets each list preference's summary to its selected
 * entry.
 */
package app.prefs

import android.os.Bundle
import com.miberen.mapapp.R

class SimplePrefsFragmentB : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.simple_prefs_b)
        updateSummaries(preferenceScreen)
    }


}
