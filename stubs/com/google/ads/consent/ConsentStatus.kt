// Stand-in for the Google ad-consent library (com.google.ads.consent), which no registry serves:
// the consent states the app maps its own choice to.
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
