/*
 * Hosts a CacheCoverageFragment in the content area and passes it the intent's _id (default -1)
 * and optional type. On recreation the activity finds the fragment by its tag, frg, instead of
 * adding a new one. Zoom changes are forwarded to that fragment.
 */
package com.miberen.mapapp

import android.os.Bundle

class CacheCoverageFragmentActivity : BaseActivity(), TileMapPreviewFragment.ZoomListener {
    override fun onZoomChanged(zoomLevel: Int) {
        // frg is a lateinit set in onCreate, so a zoom callback before then would throw.
        frg.onZoomChanged(zoomLevel)
    }

    private lateinit var frg: CacheCoverageFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            frg = CacheCoverageFragment()
            val args = Bundle()
            args.putLong("_id", intent.getLongExtra("_id", -1))
            if (intent.hasExtra("type")) {
                args.putString("type", intent.getStringExtra("type"))
            }
            frg.arguments = args
            val ft = fm.beginTransaction()
            ft.add(android.R.id.content, frg, "frg").commit()
        } else {
            frg  = fm.findFragmentByTag("frg") as CacheCoverageFragment
        }
    }
}
