package app.geo

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.track.DoublePoint
import app.track.GeoPoint
import com.miberen.mapapp.CoordFormatFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import projection.ProjectionFactory

@RunWith(RobolectricTestRunner::class)
class CoordinatesTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun formatWith(format: String): String {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_def_coord_format", format).commit()
        return CoordFormatFactory.fromDefaultPreferences(ctx).formatLatLon(48.858222, 2.2945)
    }

    @Test
    fun formatsTheUsersCoordinateFormat() {
        assertEquals("31U 448252 5411934", formatWith("pref_def_coords_utm"))
        assertEquals("31UDQ4825211934", formatWith("pref_def_coords_mgrs").replace(" ", ""))
        assertEquals(true, formatWith("pref_def_coords_latlon.dms").contains("51"))
        // and back from UTM and MGRS text
        val latLon = DoubleArray(2)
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
        assertEquals(6250835.0, merc.y, 2.0)
        val world = ProjectionFactory.createProjection(3395)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(255422.6, world.x, 1.0)
        assertEquals(6217247.0, world.y, 50.0)
    }

    @Test
    fun measuresDistancesAndBearingsOnTheEllipsoid() {
        val calc = GeodesicCalculator.VincentyCalculator()
        // Flinders Peak to Buninyong, the classic Vincenty example: 54972.271 m
        val r = calc.inverseOf(GeoPoint(-37.95103342, 144.42486789), GeoPoint(-37.65282114, 143.92649554))
        assertEquals(54972.271, r.distance, 0.01)
        assertEquals(306.868, r.initialBearing, 0.01)
        val dest = calc.destinationFrom(GeoPoint(-37.95103342, 144.42486789), 54972.271, 306.86816, GeoPoint())
        assertEquals(-37.65282114, dest.latitude, 1e-6)
    }
}
