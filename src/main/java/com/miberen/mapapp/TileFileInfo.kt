package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * One tile of a layer: its x, y and zoom level, the key it is kept under in the memory cache
 * ([cacheKey]), the address it is fetched from ([url]) and its file below a cache root.
 */
class TileFileInfo(val layer: TiledMapLayer, val tileX: Long, val tileY: Long, val zoomLevel: Int) {

    /** The key of the tile in the memory cache. */
    val cacheKey: String = layer.getTileCacheKey(tileX, tileY, zoomLevel)

    /** The URL the tile is downloaded from; null if it has none. */
    val url: String? = layer.getTileUrl(tileX, tileY, zoomLevel)

    /** The tile file's path relative to the cache root (or absolute for layers reading a folder). */
    val relativePath: String? = layer.getTileLocalPath(tileX, tileY, zoomLevel)

    val tileSize: Int
        get() = layer.tileSize

    /**
     * The tile's file below the given cache root, or null if the layer keeps no tile files.
     */
    fun resolveFile(root: File): File? {
        val path = relativePath ?: return null
        val f = File(path)
        return if (f.isAbsolute) f else File(root, path)
    }

    /** The tile's file if it exists. */
    fun getExistingFile(root: File): File? = resolveFile(root)?.takeIf { it.isFile }

    /**
     * The tile can be loaded without a download: its file exists and is not outdated, or it has
     * no address and the layer's own loader makes it (from a tile package, a file it reads, or
     * the out-of-bounds tile).
     */
    fun isUsable(ctx: Context, root: File): Boolean {
        val f = getExistingFile(root) ?: return url == null && layer.isTilesAvailable
        return !layer.isOutdated(ctx, f)
    }

    override fun toString(): String = "Tile[$zoomLevel/$tileX/$tileY ${layer.localCacheName}]"
}
