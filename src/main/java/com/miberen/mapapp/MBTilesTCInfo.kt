/*
 * Serves map tiles from an MBTiles SQLite database. createTileLoader picks a job for each
 * requested tile: a placeholder loader for tiles outside the bounds, an MbTilesLoader reading the
 * open database for the rest, or null. Each MbTilesLoader gets its provider and callback through
 * process, and run then reads the bitmap, caches it and reports the outcome.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.geo.AppLog

class MBTilesTCInfo : MbTilesLayer() {

    override fun createTileLoader(tile: TileFileInfo): TileJob? {
        if (isTilesAvailable) {
            if (!isTileInBounds(tile.tileX, tile.tileY, tile.zoomLevel)) {
                // Out-of-bounds tiles get a white placeholder image and no database read. A tile
                // in bounds with no open database falls through to the null return, as does any
                // tile while tiles are unavailable.
                return BaseOobTileLayer.OobTileLoader(appContext!!, tile, "tile_oob_white_256.png")
            } else database?.let {
                return MbTilesLoader(it, tile)
            }// else to default
        }
        return null
    }

    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // Without overrideBounds every tile counts as in bounds.
        var result = true

        overrideBounds?.let {
            result = intersectsBounds(it, tileX, tileY, zoomLevel)
        }

        return result
    }

    private class MbTilesLoader(
        private var db: SQLiteDatabase,
        tile: TileFileInfo
    ) : TileJob(tile) {
        private lateinit var fsProvider: FsProvider
        private lateinit var loadCallback: IndexedItemListener
        private val mbTilesReader = MbTilesReader()

        /**
         * Must be called before run, which reads both lateinit fields.
         */
        override fun process(fsProvider: FsProvider, cb: IndexedItemListener) {
            this.fsProvider = fsProvider
            loadCallback = cb
        }

        override fun run() {
            try {
                isFinished = true

                val bitmap = mbTilesReader.loadTile(db, tile)
                // result codes: 1 = loaded, 2 = failed
                if (bitmap != null) {
                    fsProvider.putTileBitmap(tile, CachedTile(bitmap))
                    fsProvider.notifyCallback(loadCallback, 1, tile)
                } else {
                    fsProvider.notifyCallback(loadCallback, 2, tile)
                }
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
                fsProvider.notifyCallback(loadCallback, 2, tile)
            } catch (e: OutOfMemoryError) {
                AppLog.logErrorTag(e)
                // Out of memory clears the memory cache instead of reporting result 2 to the
                // callback.
                fsProvider.clearMemoryCache(loadCallback, tile)
            } finally {
                // Runs on every path, so success, failure and out-of-memory all remove the tile
                // from the pending set and reset isFinished.
                fsProvider.removePendingTile(tile)
                isFinished = false
            }
        }
    }
}
