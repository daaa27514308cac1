/*
 * Adds fill opacity and fill color to the shared stroke and opacity contract.
 */
package app.geo2

interface FillStyleProperties: StyleProperties {
    fun getFillOpacity(): Float
    fun setFillOpacity(value: Float)
    fun setFillColor(value: Int)
}
