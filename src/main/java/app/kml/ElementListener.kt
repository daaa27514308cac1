/*
 * Defines a callback that receives one element kind: waypoint, track, track segment or route.
 */
package app.kml

interface ElementListener {
    fun onElementType(elementType: ElementType)
    enum class ElementType {
        Waypoint, Track, Tracksegment, Route
    }
}
