package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.geo.GeodesicCalculator
import app.geo.Measure
import app.geo.UnitFormatter
import com.miberen.mapapp.R
import app.track.BoundingBox
import app.track.GeoPoint
import java.util.regex.Pattern

/**
 * Parse coordinates and check if they can be used as bearing and/or distance value to get a destination point
 * from the current location.
 */
class CoordinateSearch : SearchProvider {

    /**
     * Used with matches(), so the whole term must be two digit runs separated by spaces, such as
     * "90 500". No signs or decimals, so both values are non-negative integers.
     */
    private val coordinatePattern = Pattern.compile("([0-9]+) +([0-9]+)")

    /**
     * Shared output buffer for destinationOf; overlapping searches on one instance would overwrite
     * it.
     */
    private val destination = GeoPoint()
    private val formatter = Measure()

    private val calculator = GeodesicCalculator.VincentyCalculator()

    private val available: Boolean = true

    override fun isEnabled(): Boolean {
        return available
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewbounds: BoundingBox,
        lastknownLocation: Location?
    ): List<SearchResult> {
        val results = mutableListOf<SearchResult>()
        // Without a last known location no results are produced.
        lastknownLocation?.apply {

            // Try to parse the input to check if we got coordinates. We assume that the first one is the angle and
            // the second one is the distance value, but to be safe also try to check if these values got flipped.
            val m = coordinatePattern.matcher(searchTerm)
            if (m.matches()) {
                if (m.groupCount() >= 2) {
                    try {
                        val angle = m.group(1).toDouble()
                        val dist = m.group(2).toDouble()

                        val name = ctx.getString(R.string.point_at_distance)

                        val lat = latitude
                        val lon = longitude

                        // Both readings can apply. For "90 300" the first gives bearing 90 at
                        // distance 300, and because 300 is also within range, the second gives
                        // bearing 300 at distance 90.
                        if (isValidAngle(angle)) {
                            // Arguments are distance, then bearing; the result is read from
                            // destination before the next call reuses it.
                            calculator.destinationOf(lat, lon, dist, angle, destination)
                            val destLat = destination.latitude
                            val destLon = destination.longitude
                            val descr = formatResult(ctx, angle, dist)
                            results.add(SearchResult("GEOAPP", name, destLat, destLon, descr).apply {
                                category = "Coordinate"
                            })
                        }

                        if (isValidAngle(dist)) {
                            calculator.destinationOf(lat, lon, angle, dist, destination)
                            val destLat = destination.latitude
                            val destLon = destination.longitude
                            val descr = formatResult(ctx, dist, angle)
                            results.add(SearchResult("GEOAPP", name, destLat, destLon, descr).apply {
                                category = "Coordinate"
                            })
                        }

                    } catch (e: Exception) {
                        // Any failure is logged, and results added before it are kept.
                        AppLog.e(e)
                    }
                }
            }
        }
        return results
    }

    private fun formatResult(ctx: Context, angle: Double, distVal: Double): String {
        val bearing = angle.toFloat()
        val distFormatted = UnitFormatter.formatDistanceInUnit(distVal, formatter).formatWithValue(ctx)
        return StringBuilder(
            distFormatted
        ).append(" / ").append(UnitFormatter.getCompassPoint(bearing))
            .append(" (").append(UnitFormatter.formatBearing(bearing, formatter).formatWithValue(ctx)).append(")")
            .toString()
    }

    /**
     * Check if the value lies in the range of -360° to +360°.
     */
    private fun isValidAngle(angle: Double): Boolean = angle in -360.0..360.0

    companion object
}
