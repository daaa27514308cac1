/*
 * Preference screen hosting a LocalePrefsFragment; after the superclass handles each activity
 * result, the result is forwarded to a tile source freshly created from MapAppSpecificsLoader's
 * specifics.
 */
package com.miberen.mapapp

import android.content.Intent
import app.prefs.LocalePrefsFragment
import app.prefs.PrefsActivity

class V11CommonPreferenceActivity : PrefsActivity(LocalePrefsFragment()) {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        MapAppSpecificsLoader.getSpecifics(this).createTileSource(application).onActivityResult(requestCode, resultCode, data)
    }
}
