package app.track

/**
 * A helper class for creating a polyline.
 */
class PolylineBuilder {

    private var started = false

    /**
     * Adding to points directly bypasses addPoint and leaves bounds unchanged.
     */
    val points = ArrayList<GeoPoint>()

    val bounds = BoundingBox()

    /**
     * Add a new lat/lon point to the points array.
     *
     * @param lat Lat value.
     * @param lon Lon value.
     */
    fun addLatLon(lat: Double, lon: Double) {
        addPoint(GeoPoint(lat, lon))
    }

    /**
     * Add a new geo point. This function automatically keeps the BoundingBox up2date.
     *
     * @param point Geo Point to add.
     */
    fun addPoint(point: GeoPoint) {
        points.add(point)

        val lat = point.latitude
        val lon = point.longitude

        // The first point seeds the box as that single point, so bounds covers exactly the added
        // points rather than whatever it held before.
        if (!started) {
            bounds.set(lat, lon, lat, lon)
            started = true
        } else {
            bounds.include(lat, lon)
        }
    }
}
