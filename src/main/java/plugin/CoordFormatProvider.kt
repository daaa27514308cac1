package plugin

import android.content.Context

/**
 * A coordinate format offered by a plugin found at run time.
 */
interface CoordFormatProvider {

    /** True once the plugin has what it needs to format offline. */
    val isReady: Boolean

    fun getLabel(ctx: Context): String

    /** The position in the plugin's notation, or null where the plugin has none for it. */
    fun format(lat: Double, lon: Double): String?
}
