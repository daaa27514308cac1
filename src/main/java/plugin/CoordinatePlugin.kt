package plugin

import android.content.Context

/**
 * A coordinate plugin found at run time: reads its own coordinate notation into latitude and
 * longitude.
 */
interface CoordinatePlugin {

    fun isDisabled(): Boolean

    fun isAvailable(): Boolean

    /**
     * Reads [term] into [latLon] (latitude at 0, longitude at 1); false when the term is not in the
     * plugin's notation.
     */
    fun parse(term: String, latLon: DoubleArray): Boolean

    fun getLabel(ctx: Context): String
}
