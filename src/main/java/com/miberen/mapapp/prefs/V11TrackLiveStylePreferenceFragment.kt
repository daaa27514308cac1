/*
 * Loads the live-track style preferences from XML and opens a palette dialog for the color
 * preference instead of the standard dialog. The dialog gets the track_live_style_colors palette,
 * the stored color if one exists, and a default color. The chosen color is saved under
 * pref_live_track_style_color, the preference's display is refreshed, and the hosting activity
 * redraws its preview.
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
 * Class holding the Fragment of the LiveTrack style prefs.
 */
class V11TrackLiveStylePreferenceFragment : BasePrefsFragment(), ColorSelectListener {

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.track_live_style_preferences)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val k = preference.key
        if (k == "pref_live_track_style_color") {
            val ctx = requireContext()
            val prefs = preferenceManager.sharedPreferences
            val colorSelectionDialog = ColorPaletteDialog()
            val arguments = Bundle()
            arguments.putInt("colorpalette", R.array.track_live_style_colors)
            // -1 marks "no stored color", so selected_color is sent only when a real value exists.
            val initialColor = prefs?.getInt(preference.key, -1) ?: -1
            if (initialColor != -1) {
                arguments.putInt("selected_color", initialColor)
            }
            arguments.putInt("def_color", ContextCompat.getColor(ctx, R.color.track_live_style_default))
            colorSelectionDialog.arguments = arguments
            // Makes this fragment the dialog's target so a selection can come back to
            // onColorSelected here.
            colorSelectionDialog.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, colorSelectionDialog)
        } else {
            // All other preferences keep the default dialog handling.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onColorSelected(color: Int) {
        val prefs = preferenceManager.sharedPreferences
        // apply() updates the in-memory value at once, so updateColor below reads the new color.
        prefs?.edit()?.putInt("pref_live_track_style_color", color)?.apply()

        val preference = preferenceManager.findPreference<ColorPalettePreference>("pref_live_track_style_color")
        preference?.updateColor()

        // This cast throws ClassCastException unless the host is a
        // V11TrackLiveStylePreferenceActivity.
        val activity = activity as V11TrackLiveStylePreferenceActivity
        activity.redrawPreview()
    }

}
