package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Activity to recommend the app to a friend using a customized message containing the current app's name and URL to the store entry
 * @see StorageHelper.getStoreUrl
 */
class AppRecommendationActivity: Activity() {

    private fun buildMessage(): String {
        val appName = getString(R.string.app_name)
        val storeUrl = StorageHelper.getStoreUrl(this, true)
        // The template receives the app name and the store URL as its two arguments.
        return getString(R.string.app_sharemsgtpl1, appName, storeUrl)
    }

    private fun buildSubject(): String {
        val appName = getString(R.string.app_name)
        return getString(R.string.app_sharemsgsubtpl1, appName)
    }

    /**
     * This activity has no UI of its own. It opens the share chooser and finishes at once, so
     * returning from the chooser goes back to the caller.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, buildSubject())
        intent.putExtra(Intent.EXTRA_TEXT, buildMessage())
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
        finish()
    }
}
