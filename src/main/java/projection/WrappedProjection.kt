package projection

import app.track.DoublePoint

/**
 * A coordinate transformation supporting map-wrapping for an underlying projection.
 */
abstract class WrappedProjection : BaseProjection() {
    protected abstract val transform: org.locationtech.proj4j.CoordinateTransform

    abstract val minX: Double
    abstract val maxX: Double
    abstract val minY: Double
    abstract val maxY: Double

    abstract val width: Double
    abstract val height: Double

    /**
     * Scratch points shared by every conversion on this instance. Each call overwrites them before
     * reading the result.
     */
    protected val inputPoint = org.locationtech.proj4j.ProjCoordinate()
    protected val outputPoint = org.locationtech.proj4j.ProjCoordinate()

    /**
     * The implementation takes the meter coordinates but makes sure to map them to the correct range.
     *
     * @param keepInBounds if set to 'true' the coordinates are not wrapped into the range of the projection
     */
    override fun metersToLonLat(cx: Double, cy: Double, reuse: DoublePoint, keepInBounds: Boolean): DoublePoint {
        var cX = cx
        var cY = cy
        var xFactor = 0
        var yFactor = 0

        var isWrapped = false
        // Only one width or height is added or removed, so a point more than one span outside the
        // bounds stays outside after the shift.
        if (!keepInBounds) {
            if (cX < minX) {
                cX += width
                xFactor = -1
            } else if (cX > maxX) {
                cX -= width
                xFactor = 1
            }

            if (cY < minY) {
                cY += height
                yFactor = -1
            } else if (cY > maxY) {
                cY -= height
                yFactor = 1
            }

            isWrapped = (xFactor != 0 || yFactor != 0)
        }

        inputPoint.x = cX
        inputPoint.y = cY
        transform.transform(inputPoint, outputPoint)

        /* In case the point x,y is out of bounds, the respective factor will be set to either 1 or -1.
         * Multiply with the matching border length and add to the result to get the correct coordinates. */
        if (isWrapped) {
            if (xFactor != 0) {
                // One width shifted before the transform counts as 360 degrees of longitude, and
                // one height as 180 degrees of latitude. A point left of minX therefore comes back
                // with its longitude lowered by 360.
                outputPoint.x += (xFactor * 360)
            }
            if (yFactor != 0) {
                outputPoint.y += (yFactor * 180)
            }
        }

        reuse.x = outputPoint.x
        reuse.y = outputPoint.y
        return reuse
    }
}
