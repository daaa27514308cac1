/*
 * Shows a CachedMapsListFragment with the intent's extras as arguments, adding it only on first
 * creation. When the task progress dialog's run-in-background button is pressed, it opens
 * BulkDownloadProgressFragmentActivity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle

import app.lrt.TaskProgressDialog

class CachedMapsListFragmentActivity : BaseActivity(), TaskProgressDialog.ProgressButtonHandler {
    override fun onRunInBackgroundRequested() {
        // switch to BulkDownloadProgressFragmentActivity.class
        startActivity(Intent(this, BulkDownloadProgressFragmentActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, CachedMapsListFragment().apply {
                        arguments = intent.extras
                    }).commit()
        }
    }
}
