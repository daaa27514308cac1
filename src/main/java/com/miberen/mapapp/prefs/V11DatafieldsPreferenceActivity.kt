package com.miberen.mapapp.prefs

import com.miberen.mapapp.PreferenceResIds
import app.prefs.PrefsActivity

/**
 * Passes a preference resource id rather than a fragment instance.
 */
class V11DatafieldsPreferenceActivity : PrefsActivity(PreferenceResIds.datafields_preferences)
