package com.miberen.mapapp

/**
 * Implemented by the activity that hosts [LicenseFragment]; told how the user answered the licence
 * terms.
 */
interface LicenseDialogCallback {

    fun onLicenseTermsAccepted()

    fun onLicenseDeclined()
}
