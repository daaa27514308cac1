package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.AppLog
import app.geo.getErrorMessage

/**
 * Shows no UI: opens this app's page in the store, where it can be rated, and finishes.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StorageHelper.getStoreUrl(this))))
        } catch (e: Exception) {
            AppLog.logError(e)
            Toast.makeText(this, e.getErrorMessage(this), Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, RatingForwardActivity::class.java))
        }
    }
}
