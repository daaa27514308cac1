/*
 * Shows the location overlay style preferences and handles the color preference with a palette
 * dialog. The dialog opens with the stored color preselected when there is one. The chosen color
 * comes back through onColorSelected, which saves it, refreshes the preference's swatch and asks
 * the hosting activity to redraw its preview. Other preference dialogs go to the base class.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.Preference
import app.geo.DialogHelper
import app.prefs.BasePrefsFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPaletteDialog
import palette.ColorSelectListener

/**
 * Location overlay style preferences.
 *
 */
class V11LocationOverlayStylePreferenceFragment : BasePrefsFragment(), ColorSelectListener {

    override fun onColorSelected(color: Int) {
        val pm = preferenceManager
        val prefs = pm.sharedPreferences
        prefs?.edit()?.let { it.putInt("pref_loc_overlay_style_color", color).apply() }
        // The swatch is looked up after the write so it can read the new value.
        val cp = pm.findPreference<ColorPalettePreference>("pref_loc_overlay_style_color")
        cp?.updateColor()
        (activity as V11LocationOverlayStylePreferenceActivity).redrawPreview()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.location_overlay_style_prefs)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        when (preference.key) {
            "pref_loc_overlay_style_color" -> {
                val pm = preferenceManager
                val prefs = pm.sharedPreferences
                val df = ColorPaletteDialog()
                val args = Bundle()
                args.putInt("colorpalette", R.array.location_overlay_colors)
                // -1 stands for no stored color, whether the key is missing or preferences are
                // null. In that case no selected_color argument is passed. A stored value equal to
                // -1 is likewise not preselected.
                val cColor = prefs?.getInt("pref_loc_overlay_style_color", -1) ?: -1
                if (cColor != -1) {
                    args.putInt("selected_color", cColor)
                }
                df.arguments = args
                df.setTargetFragment(this, 0)
                DialogHelper.showInParent(this, df)
            }
            else -> super.onDisplayPreferenceDialog(preference)
        }
    }
}
