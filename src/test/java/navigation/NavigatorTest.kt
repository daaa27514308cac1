/*
 * Feeds a Navigator one GPS fix per update call, under Robolectric for a real Context and
 * Location. The route runs north from 47.0, 11.0 to 47.01 and then east to 11.01. The tests check
 * the route state, the remaining distance, the distance to the next instruction and the speech
 * that each update returns. Each test reuses one Navigator, so its fixes go in travel order, and
 * distances are asserted to within 20 m.
 */
package navigation

import android.content.Context
import android.location.Location
import org.robolectric.RuntimeEnvironment
import app.track.GeoPoint
import app.track.Marker
import app.track.Route
import app.track.TurnInstruction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun at(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon; accuracy = 5f }

    @Test
    fun guidesAlongARouteAndAnnouncesTheTurn() {
        // north for about 1.1 km, then east: the second segment starts with a right turn
        val contour = mutableListOf(GeoPoint(47.0, 11.0), GeoPoint(47.005, 11.0), GeoPoint(47.01, 11.0), GeoPoint(47.01, 11.01))
        // Both index ranges point into contour: the turn spans points 2 to 3, and the departure
        // before it spans points 0 to 2.
        val turn = TurnInstruction().apply { maneuver = TurnInstruction.TurnType.TurnRight; startIndex = 2; endIndex = 3; roadName = "Main St" }
        val start = TurnInstruction().apply { maneuver = TurnInstruction.TurnType.Depart; startIndex = 0; endIndex = 2 }
        val route = Route(Marker("Walk"), contour.toMutableList(), contour, mutableListOf(start, turn))
        val navigator = Navigator(NavigableRoute.create(route))

        val first = navigator.update(ctx, at(47.0, 11.0))
        assertEquals(RouteStatus.OnRoute, first.state)
        // 556 m plus 556 m north and 758 m east at latitude 47 give 1870 m from the first point.
        assertEquals(1870.0, first.remainingDistance, 20.0)

        var update = first
        val spoken = mutableListOf<String>()
        for (lat in listOf(47.0006, 47.003, 47.0056, 47.0085, 47.0095)) {
            update = navigator.update(ctx, at(lat, 11.0))
            // Only updates that carry speech are kept, so the size check counts announcements.
            update.speechText?.let { spoken += it }
        }
        // the turn is announced once with its distance while it is still over 300 m ahead
        assertEquals(1, spoken.size)
        assertTrue(spoken[0], spoken[0].contains(TurnInstruction.TurnType.TurnRight.getDisplayText(ctx)!!))
        // The last fix, at 47.0095, lies 0.0005° of latitude, about 56 m, south of the turn point.
        assertEquals(56.0, update.distanceToInstruction, 20.0)
        assertEquals(TurnInstruction.TurnType.TurnRight, update.takeInstruction()?.maneuver)
        // about 56 m to the turn, then the 758 m leg east
        assertEquals(814.0, update.remainingDistance, 20.0)
    }

    @Test
    fun theRemainingDistanceCountsFromThePointAhead() {
        val contour = mutableListOf(GeoPoint(47.0, 11.0), GeoPoint(47.005, 11.0), GeoPoint(47.01, 11.0), GeoPoint(47.01, 11.01))
        // No instructions are given, so this test checks the distance alone.
        val navigator = Navigator(NavigableRoute.create(Route(Marker("Walk"), contour.toMutableList(), contour, null)))
        var update = navigator.update(ctx, at(47.0, 11.0))
        // The last fix, at 47.003, lies between points 0 and 1, so point 1 at 47.005 is the point
        // ahead.
        for (lat in listOf(47.0006, 47.003)) update = navigator.update(ctx, at(lat, 11.0))
        // about 222 m to the second point, then 556 m north and 758 m east
        assertEquals(1537.0, update.remainingDistance, 20.0)
    }
}
