/*
 * Shows a BulkDownloadInfoFragment in the content area with all of the intent's extras as its
 * arguments, adding it only on first creation.
 */
package com.miberen.mapapp

import android.os.Bundle

class CachedMapDetailsFragmentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            fm.beginTransaction().replace(android.R.id.content, BulkDownloadInfoFragment().apply {
                arguments = intent.extras
            }).commit()
        }
    }
}
