package app.track

/**
 * Class for a route.
 *
 * @property info The route info to display, e.g. as a marker.
 * @property settlePoints Route points as settled by the user.
 * @property contour The contour of the route.
 * @property instructions Turn-by-turn instructions.
 * @property boundingBox The route bounding box.
 */
class Route(
    var info: Marker,
    val settlePoints: MutableList<GeoPoint>,
    val contour: MutableList<GeoPoint>? = null,
    val instructions: MutableList<TurnInstruction>? = null,
    val boundingBox: BoundingBox? = null
) {

    var name: String? = null
        private set
    var distance = 0.0
        private set
    var duration = 0.0
        private set
    var legs: MutableList<Leg>? = null
        private set
    var segments: MutableList<Leg>? = null
        private set
    private val center = GeoPoint()

    init {
        // Without a bounding box, center keeps the default GeoPoint values.
        boundingBox?.getCenter(center)
    }

    /**
     * A null list and an empty list both count as having no instructions.
     */
    fun hasInstructions() = instructions != null && instructions.isNotEmpty()

    fun hasContour() = contour != null && contour.isNotEmpty()

    fun hasSettlePoints() = settlePoints.isNotEmpty()

    class Leg {
        var name: String? = null
            private set
        var length: Double = 0.0
            private set
    }
}
