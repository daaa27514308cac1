package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * An exporter to write a single tile to disk.
 */
interface TileExporter {
    /**
     * (Re-)Initialize the tile exporter.
     *
     * @param ctx The context.
     * @param resultHandler The result handler.
     */
    fun initialize(ctx: Context, resultHandler: ResultHandler?)

    /**
     * Save the tile to disk.
     *
     * @param tileX Tile X value
     * @param tileY Tile Y value
     * @param z Zoom level
     * @param f The file to write it to.
     * @return true if wrote successfully.
     */
    fun saveTile(tileX: Long, tileY: Long, z: Int, f: File): Boolean
}
