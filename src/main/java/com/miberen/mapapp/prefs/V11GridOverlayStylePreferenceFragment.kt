/*
 * Shows the grid overlay style preferences and handles the line color preference itself. Opening
 * that preference shows a palette dialog preloaded with the current color, under the tag "color".
 * The dialog reports back through onColorSelected, which stores the color, refreshes the
 * preference's swatch and removes the dialog by that tag. Every other preference dialog goes to
 * the base class.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import app.prefs.BasePrefsFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPaletteDialog
import palette.ColorSelectListener

/**
 * Grid overlay style preferences.
 *
 */
class V11GridOverlayStylePreferenceFragment : BasePrefsFragment(), ColorSelectListener {

    override fun onColorSelected(color: Int) {
        preferenceManager.sharedPreferences?.edit()?.also {
            it.putInt("pref_gridoverlay_line_color", color)
            it.apply()
        }

        // The swatch is refreshed after the edit is applied so it can show the new color.
        findPreference<ColorPalettePreference>("pref_gridoverlay_line_color")?.updateColor()

        val fm = parentFragmentManager
        // If no fragment with that tag is attached, nothing is removed.
        fm.findFragmentByTag("color")?.let {
            fm.beginTransaction().remove(it).commit()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.grid_overlay_style_prefs)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_gridoverlay_line_color") {
            val ctx = requireContext()
            val prefs = preferenceManager.sharedPreferences
            val df = ColorPaletteDialog()
            val args = Bundle()
            args.putInt("colorpalette", R.array.grid_overlay_colors)
            val defClr = ContextCompat.getColor(ctx, R.color.grid_overlay_line_default)
            // The default color is used both when the key is missing and when no shared
            // preferences are available.
            val cl = prefs?.getInt("pref_gridoverlay_line_color", defClr) ?: defClr
            args.putInt("selected_color", cl)
            df.arguments = args
            df.setTargetFragment(this@V11GridOverlayStylePreferenceFragment, 123)
            // The tag "color" must match the lookup in onColorSelected.
            df.show(parentFragmentManager.beginTransaction(), "color")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    companion object
}
