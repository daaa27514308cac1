package com.miberen.mapapp

/**
 * Activity to hold the [P2PRouteListFragment].
 *
 */
class P2PRouteListFragmentActivity : FragmentHostActivity() {

    /**
     * The host activity calls this factory to get its P2PRouteListFragment.
     */
    override fun createFragment(): FolderBrowserFragment<*> {
        return P2PRouteListFragment()
    }
}
