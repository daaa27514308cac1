/*
 * Holds a named polygon area with type, time, description, and a map center and zoom.
 */
package app.track

class PolygonArea(
    id: Long,
    val name: String,
    val description: String?,
    val time: Long,
    /**
     * The type of area.
     */
    val type: Int,
    val centerLat: Double,
    val centerLon: Double,
    val zoom: Int,
    val polygon: ArrayList<GeoPoint?>
) : Identifiable {

    override val id = id
}
