/*
 * Checks the app.geo coordinate helpers against known positions under Robolectric, which supplies
 * the Context, preferences and activities they need. Each test stands alone: one fixed position is
 * formatted and parsed in UTM and MGRS and projected through several EPSG codes, Vincenty is
 * checked on a surveyed pair of points, CoordTypes formats from the settings, and a synthetic HGT
 * file is written to the cache directory and read back.
 */
package app.geo

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.track.DoublePoint
import app.track.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import projection.ProjectionFactory
import android.app.Activity
import androidx.preference.PreferenceManager
import app.track.TrackPoint
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import java.io.File
import java.nio.ByteBuffer
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CoordinatesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun formatsAndReadsUtmMgrsAndDegrees() {
        assertEquals("31U 448252 5411935", UtmConverter().format(48.858222, 2.2945))
        assertEquals("31UDQ4825211935", MgrsConverter().format(48.858222, 2.2945).replace(" ", ""))
        // and back from UTM and MGRS text
        val latLon = DoubleArray(2)
        // The northing is one metre less than the one format produced; the 1e-4 degree tolerance,
        // about 11 m of latitude, absorbs that.
        UtmConverter().parseUtm("31U 448252 5411934", latLon)
        assertEquals(48.858222, latLon[0], 1e-4)
        MgrsConverter().parse("31UDQ4825211934", latLon)
        assertEquals(2.2945, latLon[1], 1e-4)
        assertEquals(48.858222, Coordinate.parse("N 48° 51' 29.6\"").decimalDegrees, 1e-4)
    }

    @Test
    fun projectsThroughProjectionFactory() {
        val merc = ProjectionFactory.createProjection(3857)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(255422.6, merc.x, 1.0)
        assertEquals(6250838.8, merc.y, 0.5)
        // EPSG 3395 is the ellipsoidal Mercator, so x matches 3857 while y comes out about 32 km
        // lower at this latitude.
        val world = ProjectionFactory.createProjection(3395)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(255422.6, world.x, 1.0)
        assertEquals(6218643.1, world.y, 1.0)
        val google = ProjectionFactory.createProjection(900913)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(merc.y, google.y, 1e-6)
        // With EPSG 4326 the output is the degrees themselves, so y is the latitude unchanged.
        val geo = ProjectionFactory.createProjection(4326)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(48.858222, geo.y, 1e-9)
    }

    @Test
    fun measuresDistancesAndBearingsOnTheEllipsoid() {
        val calc = GeodesicCalculator.VincentyCalculator()
        // Flinders Peak to Buninyong, the classic Vincenty example: 54972.271 m
        val r = calc.inverseOf(GeoPoint(-37.95103342, 144.42486789), GeoPoint(-37.65282114, 143.92649554))
        assertEquals(54972.271, r.distance, 0.01)
        assertEquals(306.868, r.initialBearing, 0.01)
        // Going the distance and initial bearing found above from the start must land on the
        // second point, which checks the direct solution against the inverse one.
        val dest = calc.destinationFrom(GeoPoint(-37.95103342, 144.42486789), 54972.271, 306.86816, GeoPoint())
        assertEquals(-37.65282114, dest.latitude, 1e-6)
    }

    @Test
    fun formatsDegreesMinutesAndTheBritishGridFromTheSettings() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val types = CoordTypes(act)
        val dm = types.formatCoord(act, types.findType(CoordType.CoordFormat.LatLonDegMin)!!, 47.5, -8.25)
        assertEquals("47°30.000'N 8°15.000'W", dm)
        // commit rather than apply, so the value is stored before getDefaultType reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_def_coord_ref", "epsg:27700").commit()
        val bng = types.formatCoord(act, types.getDefaultType(act)!!, 51.50073, -0.12463)
        // Big Ben: about 530270 E, 179640 N on the OSGB36 grid (its datum lies about 100 m off WGS84)
        val (e, n) = bng.split(" ").map { it.replace(",", "").toDouble() }.sortedDescending()
        assertEquals(bng, 530270.0, e, 20.0)
        assertEquals(bng, 179640.0, n, 20.0)
    }

    @Test
    fun interpolatesAlongATimedPathAndGivesSunTimes() {
        val path = listOf(TrackPoint(47.0, 11.0, 0f, 0L), TrackPoint(47.01, 11.0, 0f, 600_000L))
        // 300000 ms is half of the 600000 ms between the two points, so the latitude is the
        // midpoint of 47.0 and 47.01.
        val half = PathInterpolator(path).positionAt(300_000L, null)
        assertEquals(47.005, half.position.latitude, 1e-6)

        val zone = TimeZone.getDefault()
        // The default zone is set to UTC so the formatted times compare with fixed strings, and is
        // restored in finally so later tests see the original zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // on the equator at Greenwich the sun rises near 06:00 and sets near 18:00 all year
            val sun = SunTimes(0.0, 0.0)
            assertTrue(sun.formatSunrise(), sun.formatSunrise() in "05:40".."06:20")
            assertTrue(sun.formatSunset(), sun.formatSunset() in "17:40".."18:20")
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun readsElevationFromAnHgtTile() {
        // a 3" tile whose height is the column (from the west) plus twice the row (from the south)
        val buf = ByteBuffer.allocate(1201 * 1201 * 2)
        // Rows are written from the north, so 1200 - row counts rows from the south.
        for (row in 0..1200) for (col in 0..1200) buf.putShort((col + 2 * (1200 - row)).toShort())
        val dir = File(ctx.cacheDir, "hgt").apply { mkdirs() }
        File(dir, "N47E011.hgt").writeBytes(buf.array())
        val reader = HgtElevationReader()
        // Longitude 11.5 is column 600 and the latitude is row 300.5 from the south, halfway
        // between heights 1200 and 1202, so expecting 1201 checks that the reader interpolates
        // between rows.
        assertEquals(600.0 + 600.0 + 1.0, reader.elevationAt(dir, 47.25 + 0.5 / 1200, 11.5), 1e-6)
        reader.close()
    }
}
