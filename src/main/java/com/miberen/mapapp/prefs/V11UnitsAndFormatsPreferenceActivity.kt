/*
 * Hosts the units and formats preference fragment in a PrefsActivity.
 */
package com.miberen.mapapp.prefs

import app.prefs.PrefsActivity
import com.miberen.mapapp.prefs.UnitsAndFormatsPreferenceFragment

class V11UnitsAndFormatsPreferenceActivity : PrefsActivity(UnitsAndFormatsPreferenceFragment()) {
}
