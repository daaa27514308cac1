/*
 * Converts a stored track into a route in the background and hands the new route id to a callback.
 * Loading, simplifying, naming and saving run on the IO dispatcher, and the callback then runs on
 * the main dispatcher.
 */
package app.geo

import android.content.Context
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.Marker
import app.track.TrackPoint
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TrackManagerUtils {

    fun doConvertToRouteAsync(ctx: Context, trackId: Long, reverseRoute: Boolean, cb: (routeId: Long) -> Unit) {
        val trackManager = TrackRepository.get(ctx)

        CoroutineScope(Dispatchers.Main).launch {
            val routeStore = RouteStore.get(ctx)
            val routeId = withContext(Dispatchers.IO) {
                val item = trackManager.findTrackInfo(trackId)
                val tPoints = trackManager.getTrackPoints(trackId)

                // reduce the track points before storing them as route points
                val ps = PathSimplifier(PathSimplifier.PointOps.TimedPointOps(), TrackPoint(0.0, 0.0))
                // Thins the points with a tolerance of 25 before they become route points.
                val flatTrackPoints = ps.simplify(25f, tPoints)

                if (reverseRoute) {
                    // Only the simplified list is reversed; saveRoute still gets the original
                    // tPoints in recorded order.
                    flatTrackPoints.reverse()
                }

                val resTitleID = if (reverseRoute) R.string.reversedRouteFromTrack else R.string.routeFromTrack

                val sb = StringBuilder(ctx.getString(resTitleID))
                item?.name?.let {
                    // A non-blank track name is appended in quotes after the title text.
                    if (!it.isBlank()) sb.append(" '").append(it).append("'")
                }

                val meta = Marker(
                    name = sb.toString(),
                )

                routeStore.saveRoute(meta, flatTrackPoints.map { it.vector }, tPoints)
            }
            cb(routeId)
        }
    }
}
