/*
 * Activity that shows a SimplePrefsFragment by passing a new instance to PrefsActivity.
 */
package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import app.prefs.SimplePrefsFragment

class V11CacheMapPreferenceActivity : PrefsActivity(SimplePrefsFragment())
