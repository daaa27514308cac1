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

@RunWith(RobolectricTestRunner::class)
class CoordinatesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun formatsAndReadsUtmMgrsAndDegrees() {
        assertEquals("31U 448252 5411935", UtmConverter().format(48.858222, 2.2945))
        assertEquals("31UDQ4825211935", MgrsConverter().format(48.858222, 2.2945).replace(" ", ""))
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
        assertEquals(6250838.8, merc.y, 0.5)
        val world = ProjectionFactory.createProjection(3395)!!.longLatToMeters(2.2945, 48.858222, DoublePoint())
        assertEquals(255422.6, world.x, 1.0)
        assertEquals(6218643.1, world.y, 1.0)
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
