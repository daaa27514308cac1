/*
 * Hosts a TrackListFragment as this activity's browser fragment.
 */
package com.miberen.mapapp

class TrackListFragmentActivity : FragmentHostActivity() {

    override fun createFragment(): FolderBrowserFragment<*> = TrackListFragment()
}
