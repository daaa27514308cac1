package com.miberen.mapapp

/**
 * Enum to handle various ad consent states.
 */
enum class AdConsentState {
    /**
     * Used when no consent choice is known.
     */
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
