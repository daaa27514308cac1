/*
 * Loads the route style preferences from XML and replaces the dialog for the color preference with
 * a palette dialog. The dialog reports back through onColorSelected, which saves the color,
 * refreshes the color preference and redraws the host activity's preview. The host activity must
 * be a V11RouteStylePreferenceActivity, because onColorSelected casts to it.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import palette.ColorSelectListener
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPaletteDialog
import app.geo.DialogHelper
import app.prefs.BasePrefsFragment

/**
 * Route-style prefs.
 */
class V11RouteStylePreferenceFragment : BasePrefsFragment(), ColorSelectListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.route_style_preferences)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val k = preference.key
        if (k == "pref_route_style_color") {
            val ctx = requireContext()
            val prefs = preferenceManager.sharedPreferences
            val colorSelectionDialog = ColorPaletteDialog()
            val arguments = Bundle()
            arguments.putInt("colorpalette", R.array.route_style_colors)
            // -1 means "nothing stored". In that case selected_color is left out, so the dialog
            // gets only the palette and def_color.
            val initialColor = prefs?.getInt(preference.key, -1) ?: -1
            if (initialColor != -1) {
                arguments.putInt("selected_color", initialColor)
            }
            arguments.putInt("def_color", ContextCompat.getColor(ctx, R.color.route_style_default))
            colorSelectionDialog.arguments = arguments
            // Makes this fragment the dialog's target, which is how a selection can come back to
            // onColorSelected here.
            colorSelectionDialog.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, colorSelectionDialog)
        } else {
            // Every other preference keeps the standard dialog handling.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onColorSelected(color: Int) {
        val prefs = preferenceManager.sharedPreferences
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // refresh below already sees the new value.
        prefs?.edit()?.putInt("pref_route_style_color", color)?.apply()

        val preference = preferenceManager.findPreference<ColorPalettePreference>("pref_route_style_color")
        preference?.updateColor()

        // This cast throws ClassCastException if the fragment is hosted by any other activity.
        val activity = activity as V11RouteStylePreferenceActivity
        activity.redrawPreview()
    }

}
