/*
 * Hosts a ShapeListFragment2 as the folder-browser fragment of a FragmentHostActivity screen.
 */
package com.miberen.mapapp.shapes

import com.miberen.mapapp.FolderBrowserFragment
import com.miberen.mapapp.FragmentHostActivity
import app.info.ShapeListFragment2

class ShapeListFragmentActivity : FragmentHostActivity() {

    override fun createFragment(): FolderBrowserFragment<*> {
        return ShapeListFragment2()
    }
}
