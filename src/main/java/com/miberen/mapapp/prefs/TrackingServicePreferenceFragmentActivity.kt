/*
 * Activity that shows a LocationProviderPrefsFragment by passing a new instance to PrefsActivity.
 */
package com.miberen.mapapp.prefs

import app.prefs.LocationProviderPrefsFragment
import app.prefs.PrefsActivity

class TrackingServicePreferenceFragmentActivity : PrefsActivity(LocationProviderPrefsFragment())
