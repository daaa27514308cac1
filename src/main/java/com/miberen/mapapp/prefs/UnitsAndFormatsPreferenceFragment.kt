/*
 * Loads the units screen, then hands the two coordinate preferences and this fragment, as host, to
 * CoordPrefHandler. The handler calls back through the host methods to reach the preferences and
 * to ask for mismatch prompts.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.prefs.BasePrefsFragment
import com.miberen.mapapp.CoordPrefHandler
import com.miberen.mapapp.R

/**
 * Units and formats: distance and compass units and the coordinate format with its reference
 * system, which [CoordPrefHandler] keeps consistent as on the main options screen.
 */
class UnitsAndFormatsPreferenceFragment : BasePrefsFragment(), CoordPrefHandler.PreferenceHost {

    private lateinit var prefUtils: CoordPrefHandler

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.units_formats_prefs)
        updateSummaries(preferenceScreen)

        // This is assigned before bind passes this host on, because updateListPreference reads it.
        prefUtils = CoordPrefHandler(requireContext())
        prefUtils.bind(findPreference("pref_def_coord_format"), findPreference("pref_def_coord_ref"), this)
    }

    override fun getSharedPreferences2(): SharedPreferences? = preferenceScreen.sharedPreferences

    override fun findPreference2(key: CharSequence): Preference? = findPreference(key)

    override fun updateListPreference(pref: ListPreference, value: String, othePrefName: String, otherPrefValue: String?) {
        // With no value for the other preference there is nothing to compare, so no dialog is
        // shown.
        prefUtils.showMismatchDialog(this, pref, value, othePrefName, otherPrefValue ?: return)
    }
}
