/*
 * Starts the license check through AppUtils when created, and sets no layout of its own.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MiberenInHouseAdsGoProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initLicenseCheck(this)
    }
}
