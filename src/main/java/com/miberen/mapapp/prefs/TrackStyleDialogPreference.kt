package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import com.miberen.mapapp.PrefsDefaults
import com.miberen.mapapp.IconFactory
import app.overlay.MapOverlay
import app.overlay.TrackOverlay

class TrackStyleDialogPreference(ctx: Context, attrs: AttributeSet) :
    BaseStyleDialogPreference(ctx, "pref_track_style_color", "", attrs) {

    /**
     * Track preview with start and end icons, in the chosen color and line width (its seek bar
     * setting).
     */
    override fun createStyle(): MapOverlay =
        TrackOverlay(context, IconFactory.IconCategoryValue.TrackStart, IconFactory.IconCategoryValue.TrackEnd, getColor(), PrefsDefaults.getTrackLineWidth(context, preferences))
}
