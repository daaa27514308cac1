package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import com.miberen.mapapp.R

/**
 * Preferences for 'locate me' behaviour.
 *
 */
class V11LocateMePreferenceActivity : PrefsActivity(R.xml.locate_me_prefs)
