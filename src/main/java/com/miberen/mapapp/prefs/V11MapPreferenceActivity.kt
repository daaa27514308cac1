package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import app.prefs.SimplePrefsFragmentC

/**
 * Map-related preferences.
 *
 */
class V11MapPreferenceActivity : PrefsActivity(SimplePrefsFragmentC())
