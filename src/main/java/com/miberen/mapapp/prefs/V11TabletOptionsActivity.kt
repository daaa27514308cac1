/*
 * Preference activity built through PrefsActivity from the tablet_options XML resource.
 */
package com.miberen.mapapp.prefs

import com.miberen.mapapp.R
import app.prefs.PrefsActivity

class V11TabletOptionsActivity : PrefsActivity(R.xml.tablet_options)
