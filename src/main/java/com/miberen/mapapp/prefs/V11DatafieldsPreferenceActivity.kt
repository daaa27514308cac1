/*
 * Activity that shows the datafields preferences by passing their XML resource id to
 * PrefsActivity.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.R
import app.prefs.PrefsActivity

class V11DatafieldsPreferenceActivity : PrefsActivity(R.xml.datafields_preferences)
