/*
 * Loads one tile from a local cache file into the provider's memory cache. process must run before
 * run, since it sets the provider and callback that run reads. run decodes the file, stores the
 * bitmap, reports a result code through the provider, and always removes the tile from the pending
 * set once the try block is entered.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.AppLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class TileFileLoadTask(tile: TileFileInfo,
                       private val localCacheTileFile: File?
) : TileJob(tile) {

    private lateinit var loadCallback: IndexedItemListener
    private lateinit var fsProvider: FsProvider

    override fun process(fsProvider: FsProvider, cb: IndexedItemListener) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        // With no cache file, run returns at once, with no callback and without removing the
        // pending tile.
        val tileFile = this.localCacheTileFile ?: return
        try {
            FileInputStream(tileFile).use { bitmapDataStream ->
                val bmp = BitmapFactory.decodeStream(bitmapDataStream)
                // A file that does not decode still gets code 1 below, but nothing is put in the
                // cache.
                if (null != bmp) {
                    fsProvider.putTileBitmap(tile, CachedTile(bmp))
                }
            }
            fsProvider.notifyCallback(loadCallback, 1, tile)
        } catch (e: FileNotFoundException) {
            AppLog.logError(e)
            fsProvider.notifyCallback(loadCallback, 2, tile)
        } catch (e: OutOfMemoryError) {
            AppLog.logError(e)
            // On running out of memory, the memory cache is cleared with the callback instead of
            // reporting a code.
            fsProvider.clearMemoryCache(loadCallback, tile)
        } finally {
            // Runs on every path through the try, including errors not caught here, so the tile
            // never stays marked pending.
            fsProvider.removePendingTile(tile)
        }
    }
}
