/*
 * Preference screen that shows a SimplePrefsFragmentE inside the shared PrefsActivity shell.
 */
package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import app.prefs.SimplePrefsFragmentE

class V11ShareWaypointsPreferenceActivity : PrefsActivity(SimplePrefsFragmentE())
