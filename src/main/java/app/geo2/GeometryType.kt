/*
 * Gives the four geometry kinds fixed integer values and maps each kind to a localized label.
 */
package app.geo2

import android.content.Context
import com.miberen.mapapp.R

enum class GeometryType(val value: Int) {
    Point(0),
    Path(1),
    Polygon(2),
    MultiPolygon(3);
    companion object {
        /**
         * Throws NoSuchElementException when no entry has the value, for example 4.
         */
        fun fromValue(intValueType: Int): GeometryType = values().first { it.value == intValueType }

        /**
         * getName and describe both return exactly what getLabel returns.
         */
        fun getName(ctx: Context, type: GeometryType): String = getLabel(ctx, type)

        fun describe(ctx: Context, type: GeometryType): String = getLabel(ctx, type)

        fun getLabel(ctx: Context, type: GeometryType): String {
            return when(type) {
                Point -> ctx.getString(R.string.point)
                Path -> ctx.getString(R.string.path)
                Polygon -> ctx.getString(R.string.polygon)
                MultiPolygon -> ctx.getString(R.string.multipolygon)
            }
        }
    }
}
