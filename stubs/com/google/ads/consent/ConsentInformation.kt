// Stand-in for the Google ad-consent library (com.google.ads.consent), which no registry serves:
// keeps the user's ad-consent status for the ad SDK, stored in the app's own preferences file.
package com.google.ads.consent

import android.content.Context
import android.content.SharedPreferences

class ConsentInformation private constructor(ctx: Context) {

    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The consent status last set; UNKNOWN until one is set. */
    var consentStatus: ConsentStatus
        get() = prefs.getString(KEY_STATUS, null)
            ?.let { runCatching { ConsentStatus.valueOf(it) }.getOrNull() }
            ?: ConsentStatus.UNKNOWN
        set(value) {
            prefs.edit().putString(KEY_STATUS, value.name).apply()
        }

    companion object {
        private const val PREFS_NAME = "mobileads_consent"
        private const val KEY_STATUS = "consent_status"

        @Volatile
        private var instance: ConsentInformation? = null

        @JvmStatic
        fun getInstance(ctx: Context): ConsentInformation =
            instance ?: synchronized(this) {
                instance ?: ConsentInformation(ctx).also { instance = it }
            }
    }
}
