package app.geo

/**
 * Base class to be extended by classes for interpolating positions on a polyline.
 */
abstract class PathInterpolator2<T> {

    var interpolateSpeed: Boolean = false
    var interpolateAltitude: Boolean = false
    var listener: TrackInterpolator.ValueInterpolator? = null

    /**
     * Interpolates a point on the path depending on the distance already passed or the time elapsed from the start of the path to the point.
     *
     * @param distOrTime    The parameter depending on the implementation. Could be the accumulated distance (from the start) or time elapsed since the start of this polyline.
     * @param reuse         A re-usable PathPosition instance, may be null
     *
     * @return The position on the path for the given parameter.
     */
    abstract fun getPointOnPath(distOrTime: T, reuse: PathPosition? = null): PathPosition?

    protected fun resetReuse(reuse: PathPosition, timestamp: Long) {
        // Marks the reused position as timed at timestamp; all other fields keep their previous values, so
        // callers must set them as well.
        reuse.apply {
            time = timestamp
            hasTime = true
        }
    }
}
