/*
 * Stores a folder and a waypoint, reads the waypoint back, renames it and moves it into the
 * folder, then deletes it and checks that the folder remains.
 */
package app.layers

import org.robolectric.RuntimeEnvironment
import android.content.Context
import app.track.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaypointStoreTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshStores() = reopenStores()

    @Test
    fun storesReadsUpdatesMovesAndDeletesWaypoints() {
        val store = WaypointStore.factory.get(ctx)
        // A folder is created as a waypoint-store entry through insertWaypoint, so its id is what
        // waypoints store as sortKey.
        val folderId = store.insertWaypoint(WaypointStore.createWpFolder(ctx, "Trips"))
        val id = store.insertWaypoint(Waypoint("Summit", 47.5, 11.25, 1000.0, 0L))

        val wp = store.findById(id)!!
        assertEquals("Summit", wp.name)
        assertEquals(47.5, wp.latitude, 1e-9)
        assertEquals(1000f, wp.altitude, 0.01f)

        wp.name = "Peak"
        // Setting sortKey to the folder id is the move; update stores both it and the new name.
        wp.sortKey = folderId
        store.update(wp)
        val moved = store.queryWaypoints("parentId=?", arrayOf("$folderId"))
        assertEquals(listOf("Peak"), moved.map { it.name })

        store.deleteByIds(longArrayOf(id))
        assertNull(store.findById(id))
        // Deleting the waypoint leaves the folder in place.
        assertEquals(listOf("Trips"), store.getFolders().map { it.name })
    }
}
