/*
 * Hosts a P2PRouteDetailsFragment that gets the launching intent's extras. It remembers the first
 * id of the "routeIds" extra, and when a dialog with request code 9 is confirmed it deletes that
 * route on an IO thread, flags the route list for reload and finishes.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.dialog.AlertDialogFragment
import app.layers.RouteStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment activity for providing the [P2PRouteDetailsFragment].
 *
 */
class P2PRouteDetailsFragmentActivity : BaseActivity(), AlertDialogFragment.Callback {

    /**
     * Stays -1 when the extra is missing or empty, and then onPositive skips the delete.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.apply {
            if (containsKey("routeIds")) {
                getLongArray("routeIds")?.also { ids ->
                    if (ids.isNotEmpty()) {
                        routeId = ids.first()
                    }
                }
            }
        }

        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val f = P2PRouteDetailsFragment()
            f.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }

    override fun onPositive(requestCode: Int, data: Intent?) {
        when (requestCode) {
            9 -> {
                if (routeId == -1L) {
                    return
                }
                val rs = RouteStore.getInstance(this)
                // The delete runs on the IO dispatcher; the reload flag and finish run back on
                // Main only after it completes.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        rs.deleteRoutes(longArrayOf(routeId))
                    }

                    P2PRouteListFragment.setPendingReload(true)
                    finish()
                }
            }
            else -> {}
        }
    }

    override fun onNegative(requestCode: Int, data: Intent?) {}

    override fun onNeutral(requestCode: Int) {}

    override fun onDismissed(requestCode: Int) {}
}
