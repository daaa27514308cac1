package com.miberen.mapapp

import android.content.Context

/**
 * cancel only sets a flag, so run implementations must check isCancelled themselves.
 */
abstract class TileTask(protected val tile: TileFileInfo) : Runnable {

    protected var isCancelled = false
        private set
    var isFinished = false
        protected set

    fun cancel() {
        isCancelled = true
    }

    /**
     * Defaults to the tile's url, else its cache key; subclasses may override it.
     */
    open val key: String
        get() = tile.url ?: tile.cacheKey

    fun getLabel(ctx: Context): String {
        return tile.layer.getLabel(ctx)
    }

    override fun toString(): String {
        return tile.toString()
    }
}
