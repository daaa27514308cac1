/*
 * Builds the formatter that BoundingBox.toString creates lazily, with at most three decimals.
 */
package app.track

import java.text.DecimalFormat

internal object DecimalFormatFactory : Function0<DecimalFormat> {
    override fun invoke(): DecimalFormat {
        return DecimalFormat("###.###")
    }
}
