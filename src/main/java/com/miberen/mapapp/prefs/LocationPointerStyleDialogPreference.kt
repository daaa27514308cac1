package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import com.miberen.mapapp.PrefsDefaults
import app.overlay.LocationOverlay
import app.overlay.MapOverlay

/**
 * Style preference for the location pointer, keyed by pref_loc_overlay_style_color.
 */
class LocationPointerStyleDialogPreference(context: Context, attrs: AttributeSet) :
    BaseStyleDialogPreference(context, "pref_loc_overlay_style_color", "", attrs) {

    /**
     * Preview overlay sized by the chosen line width (its seek bar setting) and drawn in the chosen
     * color.
     */
    override fun createStyle(): MapOverlay {
        val overlay = LocationOverlay(context)
        overlay.resize(PrefsDefaults.getLocOverlayLineWidth(context, preferences))
        overlay.setColor(getColor())
        return overlay
    }
}
