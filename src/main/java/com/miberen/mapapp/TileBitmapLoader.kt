/*
 * Reads one tile's file into a bitmap, hands it to the provider and reports the outcome through
 * the callback set by process.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.AppLog
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Loads a bitmap on background.
 */
open class TileBitmapLoader(tile: TileFileInfo) : TileJob(tile) {

    protected lateinit var fsProvider: FsProvider
    protected lateinit var loadCallback: IndexedItemListener

    /**
     * Only stores its arguments; it must be called before run(), which reads both lateinit fields.
     */
    override fun process(fsProvider: FsProvider, cb: IndexedItemListener) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {

        // A missing file returns here, before the try, so neither a callback nor removePendingTile
        // happens.
        val f = fsProvider.getTileFile(tile) ?: return

        try {
            // use closes the stream before any deletion; a file that decodes to no bitmap is
            // marked for deletion.
            val deleteFile = FileInputStream(f).use { fis ->
                val bitmap = BitmapFactory.decodeStream(fis)

                if (bitmap == null) {
                    AppLog.logMessage("Deleted corrupted tile ${f.absolutePath}")
                    true
                } else {
                    fsProvider.putTileBitmap(tile, CachedTile(bitmap))
                    false
                }
            }
            // A deleted corrupt tile is still reported with status 1 below.
            if (deleteFile) {
                val deleted = f.delete()
                if (deleted)
                    AppLog.logMessage("TileFileInfo file deleted !!")
            }
            // status 1: tile loaded
            fsProvider.notifyCallback(loadCallback, 1, tile)
        } catch (e: FileNotFoundException) {
            AppLog.logErrorTag(e)
            // status 2: load error
            fsProvider.notifyCallback(loadCallback, 2, tile)
        } catch (e: IOException) {
            AppLog.logErrorTag(e)
            fsProvider.notifyCallback(loadCallback, 2, tile)
        } catch (e: OutOfMemoryError) {
            AppLog.logErrorTag(e)
            // An out-of-memory error sends no status; the provider's clearMemoryCache gets the
            // callback instead.
            fsProvider.clearMemoryCache(loadCallback, tile)
        } finally {
            // Runs for every outcome inside the try, clearing the tile's pending mark.
            fsProvider.removePendingTile(tile)
        }
    }
}
