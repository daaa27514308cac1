/*
 * Hosts a MapTrackFragment that fills the activity's content area. On first creation the fragment
 * gets the launch arguments and is added under a fixed tag. After recreation the existing fragment
 * is looked up by that tag, so a second copy is not added.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MapActivity : AppCompatActivity() {

    companion object {
        private const val FRAG_TAG_MAP = "mapfrag"
    }

    private lateinit var mapFrag: MapTrackFragment

    /**
     * Falls back to defaults when the intent has no extras: show_fs_bt off and autostart on.
     */
    private val launchArguments: Bundle
        get() = if (intent.extras != null) {
            intent.extras!!
        } else {
            Bundle().apply {
                putBoolean("show_fs_bt", false)
                putBoolean("autostart", true)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            mapFrag = MapTrackFragment()
            mapFrag.arguments = launchArguments

            val ft = fm.beginTransaction()
            ft.add(android.R.id.content, mapFrag, FRAG_TAG_MAP).commit()
        } else {
            // The cast throws if no fragment with this tag was restored.
            mapFrag = fm.findFragmentByTag(FRAG_TAG_MAP) as MapTrackFragment
        }
    }
}
