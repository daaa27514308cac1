package extra

import android.content.Context

/**
 * The extra suggestion source (named places from a separate data pack). No pack ships with the
 * app, so it is never ready and gives no suggestions source.
 */
object ExtraSearch {

    val isReady: Boolean
        get() = false

    fun get(ctx: Context): ExtraSearch? = if (isReady) this else null

    fun suggestions(text: String): List<String> = emptyList()
}
