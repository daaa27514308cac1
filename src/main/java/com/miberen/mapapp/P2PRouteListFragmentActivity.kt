package com.miberen.mapapp

/**
 * Activity to hold the [RouteListFragment].
 *
 */
class P2PRouteListFragmentActivity : FragmentHostActivity() {

    /**
     * The host activity calls this factory to get its RouteListFragment.
     */
    override fun createFragment(): BaseListFragment<*> {
        return RouteListFragment()
    }
}
