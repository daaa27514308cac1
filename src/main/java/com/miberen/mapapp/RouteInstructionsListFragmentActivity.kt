package com.miberen.mapapp

import android.os.Bundle

/**
 * Hosts the [RouteInstructionsFragment] of one route; the intent's extras ("route_id") become the
 * fragment's arguments.
 */
class RouteInstructionsListFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            val f = RouteInstructionsFragment()
            f.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }
}
