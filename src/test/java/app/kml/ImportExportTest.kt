/*
 * Round-trips tracks, routes and waypoints through the track, route and waypoint stores' import
 * and export calls, on Robolectric's application with the stores reopened before each test. Each
 * test writes a source file into a cache folder, imports it through a file Uri, and checks names,
 * coordinates or photos of what the store then loads. Exported files are fed back into the same
 * import call, so a field lost on either side fails the round trip. The ids returned by each store
 * link the steps: import gives ids, export takes them, and the reimport gives new ones.
 */
package app.kml

import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.layers.reopenStores
import app.track.GeoPoint
import app.track.Marker
import app.track.Waypoint
import com.miberen.mapapp.ShareUtils.ExportFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds the folder under the current application's cache directory and
     * creates it if missing; every file a test writes or exports lands there.
     */
    private val dir: File get() = File(ctx.cacheDir, "io").apply { mkdirs() }

    @Before
    fun freshStores() = reopenStores()

    /**
     * Writes the text as the whole file, replacing any earlier file of that name, and returns the
     * file for Uri.fromFile.
     */
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    /**
     * Three points in one named segment, climbing 600, 650 and 700 m ten minutes apart; the test
     * below expects exactly one track with one segment from it.
     */
    private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
          <trk><name>Ridge</name><trkseg>
            <trkpt lat="47.0" lon="11.0"><ele>600</ele><time>2024-05-01T10:00:00Z</time></trkpt>
            <trkpt lat="47.01" lon="11.0"><ele>650</ele><time>2024-05-01T10:10:00Z</time></trkpt>
            <trkpt lat="47.02" lon="11.01"><ele>700</ele><time>2024-05-01T10:20:00Z</time></trkpt>
          </trkseg></trk>
        </gpx>"""

    @Test
    fun importsAGpxTrackAndExportsItAsKmlKmzAndGpxThatReadBack() {
        val repo = TrackRepository.get(ctx)
        // The non-null assertion makes a failed import fail here, and single() demands exactly one
        // track id.
        val ids = repo.importTrack(ctx, null, Uri.fromFile(file("ridge.gpx", gpx)), null, null, null)!!
        val track = repo.loadTrack(ids.single())!!
        assertEquals("Ridge", track.trackInfo!!.name)
        // Altitudes come back as floats, so the expected list uses float literals.
        assertEquals(listOf(600f, 650f, 700f), track.segments.single().points!!.map { it.altitude })

        for (format in listOf(ExportFormat.KML, ExportFormat.KMZ, ExportFormat.GPX)) {
            // Each format exports the same ids under the same base name; the format name is the
            // assertion message, so a failure names the format that lost the points.
            val out = repo.exportItems(ctx, format, dir, "ridge-out", ids)!!
            val back = repo.importTrack(ctx, null, Uri.fromFile(out), null, null, null)!!
            val points = repo.loadTrack(back.single())!!.segments.single().points!!
            assertEquals(format.name, listOf(47.0, 47.01, 47.02), points.map { it.latitude })
        }
        // Four lines are expected for three points, with csv[1] as the first point: latitude,
        // longitude, elevation and time separated by semicolons, and 47.0, 11.0 and 600 written
        // without decimals.
        val csv = repo.exportItems(ctx, ExportFormat.CSV, dir, "ridge-out", ids)!!.readLines()
        assertEquals(4, csv.size)
        assertTrue(csv[1], csv[1].startsWith("47;11;600;2024-05-01T10:00:00Z"))
    }

    @Test
    fun importsATcxCourseAsRoute() {
        val tcx = """<?xml version="1.0"?>
            <TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2">
              <Courses><Course><Name>Lake</Name><Track>
                <Trackpoint><Position><LatitudeDegrees>46.5</LatitudeDegrees><LongitudeDegrees>8.0</LongitudeDegrees></Position></Trackpoint>
                <Trackpoint><Time>2024-05-01T10:00:00Z</Time></Trackpoint>
                <Trackpoint><Position><LatitudeDegrees>46.6</LatitudeDegrees><LongitudeDegrees>8.1</LongitudeDegrees></Position><AltitudeMeters>900</AltitudeMeters></Trackpoint>
              </Track></Course></Courses>
            </TrainingCenterDatabase>"""
        val store = RouteStore.get(ctx)
        // The middle trackpoint has a time but no position, and only two latitudes are expected
        // back, so a point without a position is dropped.
        val id = store.importRoute(ctx, ExportFormat.TCX, Uri.fromFile(file("lake.tcx", tcx)), "Lake", null, null)!!.single()
        assertEquals(listOf(46.5, 46.6), store.getRoutePoints(id)!!.map { it.latitude })
    }

    @Test
    fun waypointsGoOutAndComeBackThroughEveryWaypointFormat() {
        val store = WaypointStore.factory.get(ctx)
        val wp = Waypoint("Hut", 46.25, 7.5, 2100.0, 0L).apply { description = "Open in summer" }
        val id = store.insertWaypoint(wp)
        val photo = File(ctx.filesDir, "hut.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The photo is attached to the stored waypoint by its id; its three bytes only give the
        // export something to carry.
        store.addPhoto(id, photo)

        for (format in listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV, ExportFormat.MIBEREN_WAYPOINT)) {
            val out = store.exportItems(ctx, format, dir, "hut-out", longArrayOf(id))!!
            // Every imported id is resolved to a waypoint, and the next lines require exactly one,
            // named Hut, at latitude 46.25 within 1e-6.
            val back = store.importFile(ctx, format, Uri.fromFile(out), null, null, null)!!.map { store.findById(it)!! }
            assertEquals(format.name, listOf("Hut"), back.map { it.name })
            assertEquals(format.name, 46.25, back.single().latitude, 1e-6)
            // Only KMZ and MIBEREN_WAYPOINT are held to bringing the photo back; the other formats
            // are checked for name and latitude alone.
            if (format == ExportFormat.KMZ || format == ExportFormat.MIBEREN_WAYPOINT) {
                assertEquals(format.name, 1, store.findPhotos(back.single().id).size)
            }
        }
    }

    @Test
    fun exportsRoutesAsKmzAndWaypointsAsSyncJson() {
        val routes = RouteStore.get(ctx)
        val rid = routes.saveRoute(Marker("Pass"), listOf(GeoPoint(46.0, 9.0), GeoPoint(46.1, 9.1)))
        val kmz = routes.exportItems(ctx, ExportFormat.KMZ, dir, "pass", longArrayOf(rid))!!
        // The KMZ written from one route must import as exactly one route with both points in
        // their order.
        val back = routes.importRoute(ctx, ExportFormat.KMZ, Uri.fromFile(kmz), null, null, null)!!.single()
        assertEquals(listOf(46.0, 46.1), routes.getRoutePoints(back)!!.map { it.latitude })

        val wid = WaypointStore.factory.get(ctx).insertWaypoint(Waypoint("Spring", 46.3, 9.2, 0L))
        // toJson takes only the id; the object it builds must carry the type string, the name
        // under info, and a data object.
        val json = WaypointStore.factory.get(ctx).toJson(wid)
        assertEquals("waypoint", json.getString("type"))
        assertEquals("Spring", json.getJSONObject("info").getString("name"))
        assertNotNull(json.getJSONObject("data"))
    }
}
