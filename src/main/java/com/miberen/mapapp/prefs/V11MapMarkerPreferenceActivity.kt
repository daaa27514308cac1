package com.miberen.mapapp.prefs

import app.prefs.MarkerPrefsFragment
import app.prefs.PrefsActivity

/**
 * Preferences for Map Markers.
 *
 */
class V11MapMarkerPreferenceActivity : PrefsActivity(MarkerPrefsFragment())
