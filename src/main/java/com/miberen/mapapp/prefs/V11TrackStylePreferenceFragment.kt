/*
 * Preference screen for track styles. For the track color key it opens a color palette dialog
 * instead of the default preference dialog. When a color comes back it stores the color, refreshes
 * the color preference and asks a V11TrackStylePreferenceActivity host to redraw its preview.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPaletteDialog
import app.geo.DialogHelper
import palette.ColorSelectListener
import app.prefs.BasePrefsFragment

class V11TrackStylePreferenceFragment : BasePrefsFragment(), ColorSelectListener {

    override fun onColorSelected(color: Int) {
        val preferenceManager = preferenceManager
        // apply updates the in-memory preferences at once, so the updateColor call below already
        // reads the new color.
        preferenceManager.sharedPreferences?.edit()?.putInt("pref_track_style_color", color)?.apply()

        preferenceManager.findPreference<ColorPalettePreference>("pref_track_style_color")?.updateColor()

        val activity = activity
        // The host's change listener does not redraw on the color key, so the redraw is requested
        // here directly.
        if (activity is V11TrackStylePreferenceActivity) {
            activity.redrawPreview()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.trackStylePrefs)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_track_style_color") {
            val ctx = requireContext()

            val sharedPrefs = preferenceManager.sharedPreferences
            val colorDlg = ColorPaletteDialog()
            val args = Bundle()
            args.putInt("colorpalette", R.array.trackColors)

            // -1 means no stored color; the dialog then gets no selected_color, only def_color.
            val selColor = sharedPrefs?.getInt("pref_track_style_color", -1) ?: -1
            if (selColor != -1) {
                args.putInt("selected_color", selColor)
            }
            args.putInt("def_color", ContextCompat.getColor(ctx, R.color.colorPaletteDefault))

            colorDlg.arguments = args
            // This fragment is the ColorSelectListener, so the chosen color comes back through
            // onColorSelected.
            colorDlg.setTargetFragment(this, 0)
            DialogHelper.showInParent(this, colorDlg)

        } else {
            // Every other preference keeps the standard dialog.
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
