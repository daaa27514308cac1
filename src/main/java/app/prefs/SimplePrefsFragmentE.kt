package app.prefs

import android.os.Bundle
import com.miberen.mapapp.PreferenceResIds

class SimplePrefsFragmentE : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PreferenceResIds.simple_prefs_e)
        // Fills list summaries once. Later changes are handled by the base class.
        updateSummaries(preferenceScreen)
    }

}
