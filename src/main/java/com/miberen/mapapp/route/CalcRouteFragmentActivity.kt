/*
 * Hosts a CalcRouteFragment as the whole content of the activity and forwards the save action of
 * its unsaved-changes base class to that fragment's storeRoute. The fragment is created only on a
 * fresh start; after recreation the fragment manager restores it, and it is found again by tag.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import app.route.CalcRouteFragment
import com.miberen.mapapp.UnsavedChangesActivity as AppActivity

/**
 * A simple Activity wrapper for the CalcRouteFragment
 */
class CalcRouteFragmentActivity : AppActivity() {

    private lateinit var frg: CalcRouteFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.let {
            it.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO)
            it.setDisplayShowTitleEnabled(true)

            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        if (savedInstanceState == null) {
            frg = CalcRouteFragment()
            // The launch extras become the fragment arguments.
            frg.arguments = intent.extras

            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, frg, "frag_calc_route")
                .commit()
        } else {
            frg = supportFragmentManager.findFragmentByTag("frag_calc_route") as CalcRouteFragment
        }
    }

    /**
     * Relies on frg, which onCreate sets on either path.
     */
    override fun saveChanges() {
        frg.storeRoute()
    }

    companion object
}
