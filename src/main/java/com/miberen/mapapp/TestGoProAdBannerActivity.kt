/*
 * Test screen that shows an ad-banner layout next to a day/night toggle button. onCreate inflates
 * the banner container into the root frame; clicking it starts the license check through AppUtils.
 * The button switches the app-wide default night mode to the opposite of what ThemeHelper reports
 * as current.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.geo.ThemeHelper

/**
 * Activity to play around with Ad banner design for the pro version.
 */
class TestGoProAdBannerActivity : AppCompatActivity() {

    private fun onBannerClicked(v: View) {
        AppUtils.initLicenseCheck(this@TestGoProAdBannerActivity)
    }

    private fun onNightModeToggleClicked(v: View) {
        // setDefaultNightMode applies to the whole app, and AppCompat recreates running activities
        // for the new mode.
        AppCompatDelegate.setDefaultNightMode(
            if (ThemeHelper.isNightMode(this)) {
                AppCompatDelegate.MODE_NIGHT_NO
            } else AppCompatDelegate.MODE_NIGHT_YES

        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_test_go_pro_ad_banner)

        val root = findViewById<FrameLayout>(R.id.root)
        // With attachToRoot true, inflate returns the root FrameLayout rather than the inflated
        // banner, so the click listener sits on the whole root frame.
        layoutInflater.inflate(R.layout.ad_view_container, root, true).setOnClickListener {
            onBannerClicked(it)
        }

        findViewById<Button>(R.id.btn_toggle_day_night).setOnClickListener {
            onNightModeToggleClicked(it)
        }
    }
}
