/*
 * Exposes an MBTiles file as a tile source through its metadata. If the file fails to load, the
 * metadata stays null, so every getter falls back to -1, null or a default bounding box, while
 * overlayData reports the failure.
 */
package com.miberen.mapapp

import app.track.BoundingBox
import java.io.File
import mbtiles.MBTilesMetadata

/**
 * [TileSourceBase] implementation to support MBTiles.
 */
class MbTilesTileSource(mbTilesFile: File) : TileSourceBase() {

    private var mbTiles: MBTilesMetadata? = null

    private lateinit var loadState: MapFileFormat.ImportResult

    init {
        try {
            mbTiles = MBTilesMetadata(mbTilesFile)
            loadState = MapFileFormat.ImportResult()
        } catch (e: Exception) {
            // Any exception from reading the metadata is kept as a result with a false flag and
            // the exception's message, instead of escaping the constructor.
            loadState = MapFileFormat.ImportResult(false, e.message)
        }
    }

    override fun getPriority(): Int {
        return mbTiles?.maxZoom ?: -1
    }

    /**
     * Prefers the declared bbox, then the tiles' bbox, and falls back to the default only when
     * both are null or the file failed to load.
     */
    override val bounds: BoundingBox
        get() = mbTiles?.let { it.bbox ?: it.tilesBBox } ?: BoundingBox.FACTORY.getDefault()

    override fun getDescription(): String? {
        return mbTiles?.description
    }

    override fun getIndex(): Int {
        return mbTiles?.maxZoom ?: -1
    }

    override fun getItemId(): Int {
        // The item id is the lowest zoom level of the metadata.
        return mbTiles?.minZoom ?: -1
    }

    override val overlayData: MapFileFormat.ImportResult
        get() = loadState
}
