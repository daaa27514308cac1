package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import com.miberen.mapapp.PreferenceResIds

/**
 * Preferences for 'locate me' behaviour.
 *
 */
class V11LocateMePreferenceActivity : PrefsActivity(PreferenceResIds.locate_me_prefs)
