package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import app.prefs.SimplePrefsFragmentD

/**
 * Map-zoom preferences.
 *
 */
class V11MapZoomPreferenceActivity : PrefsActivity(SimplePrefsFragmentD())
