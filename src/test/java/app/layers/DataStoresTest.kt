/*
 * Exercises the layer, shape, elevation and track-to-route code on Robolectric, with fresh stores
 * before each test. Tracks are made the way a recording makes them, point by point through the
 * track repository, then saved, so the elevation and conversion tests start from a stored track
 * id. Work that finishes on other threads or on the main looper is awaited by polling, with the
 * looper idled between checks. The elevation test points the stored service URL at a local web
 * service and counts its requests.
 */
package app.layers

import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.preference.PreferenceManager
import app.geo.TrackManagerUtils
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.track.GeoPoint
import app.track.Route2
import com.miberen.mapapp.LocalWebService
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MiberenWebUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshStores() = reopenStores()

    /**
     * Polls for up to 10 s; each round runs what was posted to the main looper and sleeps 20 ms.
     * The final assertion fails the test if the deadline passed first.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("condition not reached", cond())
    }

    /** A track recorded as the tracking service writes it, saved from the recording. */
    private fun recordTrack(lats: List<Double>, lons: List<Double>): Long {
        val repo = TrackRepository.get(ctx)
        // The first fix is ten minutes in the past and each further one comes 10 s later, so a
        // list of n points spans (n - 1) * 10 s.
        val t0 = System.currentTimeMillis() - 600_000
        lats.indices.forEach { i ->
            repo.addPoint(Location("gps").apply {
                latitude = lats[i]; longitude = lons[i]; altitude = 500.0; accuracy = 5f; time = t0 + i * 10_000L
            }, 1f, 0f)
        }
        return repo.saveRecordingAsTrack(Route2("Walk", "hiking", ""))
    }

    @Test
    fun layersTableIsFilledWithTheFlavoursLayers() {
        val spec = MapAppSpecificsLoader.getSpecifics(ctx)
        // Layers not defined by the user are split by isOverlay: base layers must match the
        // specifics' layer classes, overlays the bundled ones, in the same order.
        val layers = LayerManager.getInstance(ctx).queryLayerInfos(null, null).filter { !it.isUserDefined }
        assertEquals(spec.getLayerClasses().map { it.name }, layers.filter { !it.isOverlay }.map { it.className })
        assertEquals(spec.getBundledLayerClasses()!!.map { it.name }, layers.filter { it.isOverlay }.map { it.className })
        assertNotNull(LayerManager.getInstance(ctx).getLayer(ctx, layers.first().id))
    }

    @Test
    fun shapesAreStoredRenamedLoadedAndDeleted() {
        val store = ShapeStore.get(ctx)
        val shapes = GeometryStore().apply {
            add(PointShape(ctx, 1, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") })
            add(LineShape(ctx, 2).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.25)); addPoint(GeoPoint(47.6, 8.35)) })
        }
        val id = store.insertCollection(shapes, "Field")
        store.updateItem(id, "Meadow", "mown")

        val item = store.findByIds(longArrayOf(id)).single()
        assertEquals("Meadow", item.name)
        // 47.55 lies midway between 47.5 and 47.6, the southernmost and northernmost latitudes of
        // the two shapes.
        assertEquals(47.55, item.location!!.latitude, 1e-9)
        val back = store.loadCollection(ctx, id)!!
        // Only the line comes back as a path with its two points; the point shape does not count
        // among paths.
        assertEquals(1, back.paths.size)
        assertEquals(2, back.paths.single().getPoints().size)

        store.deleteByIds(longArrayOf(id))
        assertTrue(store.findByIds(longArrayOf(id)).isEmpty())
    }

    @Test
    fun elevationProfileIsFetchedOnceThenReadFromTheDatabase() {
        LocalWebService().use { service ->
            val db = ElevationDatabase.get(ctx)
            // the store outlives each test's application: the one it holds asks the service too
            val held = ElevationDatabase::class.java.getDeclaredField("appContext").apply { isAccessible = true }.get(db) as Context
            // Both the test's context and the one the store keeps get the local service's base
            // URL, written with commit so it is stored before the fetch reads it.
            for (c in listOf(ctx, held)) PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(MiberenWebUtils.KEY_SERVICE_BASE_URL, service.baseUrl).commit()
            val id = recordTrack(listOf(47.0, 47.01, 47.02), listOf(11.0, 11.0, 11.0))
            var result: ElevationDatabase.ElevationResult? = null
            val callback = object : ElevationDatabase.ElevationCallback {
                override fun onResult(r: ElevationDatabase.ElevationResult) { result = r }
            }
            db.fetchProfileAsync(id, -1, callback)
            // The first fetch answers off the calling path, so the test waits for the callback.
            waitFor { result != null }
            assertEquals(result!!.errorMessage, ElevationDatabase.ElevationResult.Status.OK, result!!.status)

            val profile = db.getProfile(id, -1)!!
            assertEquals(3, profile.points!!.size)
            // The three points span 0.02 degrees of latitude on one meridian, about 2224 m,
            // matched within 10 m.
            assertEquals(2224.0, profile.totalDistance, 10.0)
            // asked again: answered from the database, without a request
            val asked = service.requests.size
            result = null
            db.fetchProfileAsync(id, -1, callback)
            // result is read right after the call without waiting, so an answer from the database
            // must reach the callback before fetchProfileAsync returns; its id then loads the same
            // three points.
            assertEquals(profile.points!!.size, db.loadProfileById(result!!.id)!!.points!!.size)
            assertEquals(asked, service.requests.size)
        }
    }

    @Test
    fun trackIsConvertedToASimplifiedRoute() {
        // ten points along a meridian, then a corner east: the route keeps the ends and the corner
        val lats = (0..9).map { 47.0 + it * 0.001 } + 47.009
        val lons = List(10) { 11.0 } + 11.01
        val trackId = recordTrack(lats, lons)
        var routeId = -1L
        // The callback receives the new route's id; the wait ends once it is positive.
        TrackManagerUtils.doConvertToRouteAsync(ctx, trackId, false) { routeId = it }
        waitFor { routeId > 0 }
        val points = RouteStore.get(ctx).getRoutePoints(routeId)!!
        // The last point on the meridian (47.009) is the corner; it appears twice in the list,
        // once as the corner and once as the eastern end.
        assertEquals(listOf(47.0, 47.009, 47.009), points.map { it.latitude })
        assertEquals(11.01, points.last().longitude, 1e-9)
    }
}
