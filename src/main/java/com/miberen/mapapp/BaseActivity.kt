/*
 * Common activity base that can set a layout passed to its constructor and turns the action bar
 * home button into an up button; pressing it calls navigateUp, which subclasses can override.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity to provide common functionality.
 */
open class BaseActivity(private val contentViewResId: Int = -1) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 is the default and means no layout is set here, so subclasses can call setContentView
        // themselves.
        if (contentViewResId != -1) {
            setContentView(contentViewResId)
        }

        supportActionBar?.let { ab ->
            ab.setDisplayShowTitleEnabled(true)
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item is handled here; it is consumed after navigateUp runs, and every
        // other item goes to the superclass.
        return if (item.itemId == android.R.id.home) {
            navigateUp()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Might be overwritten by sub-classes to provide special handling.
     */
    protected open fun navigateUp() {
        finish()
    }
}
