package app.geo

import app.track.Track
import app.track.TrackPoint

/**
 * Utility-functions to work with [TrackPoint]s.
 *
 */
object TrackPointUtils {

    /**
     * Returns all [TrackPoint]s of the given [Track].
     *
     * @param track The [Track] to get the track-points from.
     * @return The [TrackPoint]s of the [Track] or `null`.
     */
    fun getTrackPoints(track: Track): ArrayList<TrackPoint>? {
        // Returns null only when there are no segments. Segments with null or empty points are
        // skipped, so the result can be an empty list.
        if (track.segments.isNotEmpty()) {
            val tPoints = ArrayList<TrackPoint>()
            track.segments.forEach {
                if (it.points?.isNotEmpty() == true) {
                    tPoints.addAll(it.points!!)
                }
            }

            return tPoints
        }

        return null
    }

    /**
     * Get length of track in meter.
     *
     * @param track The track to get the length for.
     * @return The length of the track in meters.
     */
    fun getTrackLength(track: Track?): Double {
        if (track == null || !track.hasSegments()) return 0.0

        // Each segment is measured on its own, so the gap between the end of one segment and the
        // start of the next adds no distance.
        return track.segments.sumOf {
            GeoMath.pathLength(it.points)
        }
    }

    /**
     * Returns the time-difference between the first and the last [TrackPoint].
     *
     * @param tPoints The [TrackPoint]-list to get the duration from.
     * @return The duration in milli-seconds or -1 if not available.
     */
    fun getTrackDuration(tPoints: ArrayList<TrackPoint>?): Long {
        // Needs at least two points. The result is last minus first, so it assumes the list is in
        // time order.
        return if (tPoints != null && tPoints.size >= 2) {
            val lastPoint = tPoints.last()
            val firstPoint = tPoints.first()

            return lastPoint.time - firstPoint.time
        } else {
            -1L
        }
    }
}
