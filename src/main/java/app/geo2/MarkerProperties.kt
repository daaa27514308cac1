/*
 * Declares setters for a marker's size, color and title.
 */
package app.geo2

interface MarkerProperties {
    enum class Size { Small, Large, Medium }

    fun setSize(value: Size)
    fun setMarkerColor(value: Int)
    fun setTitle(value: String)
}
