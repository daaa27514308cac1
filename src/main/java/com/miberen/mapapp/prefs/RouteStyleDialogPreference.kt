package com.miberen.mapapp.prefs

import android.content.Context
import android.util.AttributeSet
import com.miberen.mapapp.PrefsDefaults
import com.miberen.mapapp.P2PRouteOverlay
import app.overlay.MapOverlay

class RouteStyleDialogPreference(context: Context, attrs: AttributeSet) :
    BaseStyleDialogPreference(context, "pref_route_style_color", "", attrs) {

    /**
     * Route preview in the chosen color and width (its seek bar setting); route index 0 is also given
     * that color.
     */
    override fun createStyle(): MapOverlay =
        P2PRouteOverlay(context, getColor(), PrefsDefaults.getRouteLineWidth(context, preferences)).apply {
            setRouteColor(0, getColor())
        }
}
