package com.miberen.mapapp.prefs

import android.os.Bundle
import app.prefs.BasePrefsFragment
import com.miberen.mapapp.R

/**
 * The colors and styles screen: one entry per style screen with its map preview.
 */
class ColorsAndStylesPrefsFragment : BasePrefsFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.colors_styles_prefs)
        updateSummaries(preferenceScreen)
    }
}
