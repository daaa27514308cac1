/*
 * Checks the route store's lifecycle on one route: save, read back its info and points, copy
 * reversed, move into a folder, delete. Every step goes through the store's public calls and
 * checks what a later read returns.
 */
package app.layers

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.track.GeoPoint
import app.track.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteStoreTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshStores() = reopenStores()

    @Test
    fun savesReadsReversesMovesAndDeletesRoutes() {
        val store = RouteStore.get(ctx)
        val points = listOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.0), GeoPoint(47.01, 11.02))
        val id = store.saveRoute(Marker("Loop"), points)

        val info = store.getRouteInfo(id)!!
        assertEquals("Loop", info.name)
        assertEquals(3, info.size)
        assertEquals(points.map { it.latitude }, store.getRoutePoints(id)!!.map { it.latitude })

        // Passing true makes the copy reversed, so its longitudes must be the original's in
        // reverse order.
        val reversed = store.copyRoute(id, true)
        assertEquals(points.reversed().map { it.longitude }, store.getRoutePoints(reversed)!!.map { it.longitude })

        val folder = store.createRoute(ctx, "Tours")
        // Setting sortKey to the folder's id is the move; updateParents stores it, and querying by
        // parentId must then find only this route.
        info.sortKey = folder
        store.updateParents(listOf(info))
        assertEquals(listOf(id), store.queryRoutes("parentId=?", arrayOf("$folder"), null, null).map { it.id })

        store.deleteRoutes(longArrayOf(id, reversed))
        assertNull(store.getRouteInfo(id))
        assertNull(store.getRouteInfo(reversed))
    }
}
