/*
 * Translates the app's ad consent state into the Google consent library's consent status.
 */
package com.miberen.mapapp

import com.google.ads.consent.ConsentStatus

object ConsentStatusMapper {
    fun toAdsConsentStatus(consentStatus: AdConsentState): ConsentStatus {
        // Every other state falls back to UNKNOWN.
        return when (consentStatus) {
            AdConsentState.NON_PERSONALIZED -> ConsentStatus.NON_PERSONALIZED
            AdConsentState.PERSONALIZED -> ConsentStatus.PERSONALIZED
            else -> ConsentStatus.UNKNOWN
        }
    }
}
