/*
 * Activity that shows a ColorsAndStylesPrefsFragment by passing a new instance to PrefsActivity.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.prefs.ColorsAndStylesPrefsFragment
import app.prefs.PrefsActivity

class V11ColorsAndStylesPreferenceActivity : PrefsActivity(ColorsAndStylesPrefsFragment())
