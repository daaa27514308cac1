/*
 * Base style contract: readable stroke width and opacity, with setters for each.
 */
package app.geo2

interface StyleProperties {
    val strokeWidth: Float
    val opacity: Float
    fun setColor2(color: Int)
    fun setStrokeWidth2(width: Float)
    fun setOpacity(opacity: Float)
}
