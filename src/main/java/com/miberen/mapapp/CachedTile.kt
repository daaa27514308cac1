package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * Cached tiles: status and bitmap.
 */
data class CachedTile(val status: Status, val bitmap: Bitmap? = null) {
    /**
     * A tile built from a bitmap alone is always Ok.
     */
    constructor(bmp: Bitmap) : this(Status.Ok, bmp)

    enum class Status {
        Ok,

        /** No bitmap got retrieved.  */
        Error_Retrieve,

        /** Bitmap has been recieved, but loading it to a Bitmap failed.  */
        Error_LoadBitmap,

        Error_LoadFromCache,
    }

    /**
     * Defaults to -1. Because it is declared outside the constructor, it is not part of equals,
     * hashCode or copy.
     */
    var index = -1

    /**
     * Does nothing when there is no bitmap or it is already recycled.
     */
    fun recycle() {
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

}
