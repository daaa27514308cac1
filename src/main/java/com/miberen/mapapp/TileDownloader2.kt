/*
 * Downloads one map tile on the request queue and stores it in the tile cache. The response is
 * streamed into a ".dwn" file next to the cache file and decoded to check it. On success the
 * bitmap is handed to the executor's memory cache and the file is renamed to its cache name. run
 * reports RESULT_OK or ERROR through executor.deliverResult unless the task was cancelled, and
 * always removes the pending request.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.AppLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Class to download map tiles (images) and add them to the cache directory.
 *
 * Not part of the public API.
 */
internal class TileDownloader2(
    private val executor: TileRequestQueue,
    tile: TileFileInfo,
    private val callback: IndexedItemListener
) : TileTask(tile) {

    companion object {
        /**
         * Result codes handed to the callback via deliverResult; only these two are produced here.
         */
        private const val RESULT_OK = 0x01
        private const val ERROR = 0x04
    }

    /**
     * Set inside downloadTile so that run's generic exception handler can delete the cache file.
     */
    private var cacheFile: File? = null
    private val threadName: String = executor.packageName

    @Throws(IOException::class)
    private fun downloadTile(tile: TileFileInfo): Boolean {
        val con = URL(tile.url).openConnection() as HttpURLConnection
        // A 5 s connect and 10 s read limit; a resulting SocketTimeoutException reaches run and is
        // reported as ERROR.
        con.connectTimeout = 5000
        con.readTimeout = 10000

        if (tile.layer.requiresCustomSsl() && con is HttpsURLConnection) {
            applySslFactory(con)
        }
        var result = false
        // Reading the code opens the connection, and the code is kept as the index of an
        // Error_Retrieve tile.
        val responseCode = con.responseCode

        cacheFile = executor.tileFile(tile)

        // If the executor gives no file, nothing is downloaded and false is returned.
        cacheFile?.let { cacheFile ->
            val dwnCacheTarget = File(cacheFile.parentFile, cacheFile.name + ".dwn")
            cacheFile.parentFile?.mkdirs()

            try {
                con.inputStream.use { inStream ->
                    FileOutputStream(dwnCacheTarget).use { outStream ->
                        inStream.copyTo(outStream, 8192)
                    }
                }


                // Decoding verifies the download; an undecodable file is deleted and never renamed
                // to the cache name.
                FileInputStream(dwnCacheTarget).use { inStream ->
                    val bitmap = BitmapFactory.decodeStream(inStream)
                    if (bitmap == null) {
                        AppLog.i("Deleted corrupted tile " + dwnCacheTarget.absolutePath)
                        dwnCacheTarget.delete()
                    } else {
                        executor.cacheBitmap(tile, CachedTile(bitmap))
                        result = true
                        dwnCacheTarget.renameTo(cacheFile)
                    }
                }
            } catch (e: Exception) {
                AppLog.e(e)
            } finally {
                // Cancellation deletes both files even after a successful rename, while the bitmap
                // stays in the executor's cache and result stays true.
                if (isCancelled) {
                    if (cacheFile.exists()) {
                        cacheFile.delete()
                    }
                    if (dwnCacheTarget.exists()) {
                        dwnCacheTarget.delete()
                    }
                }

                // Only under NoRetry is a failure cached, as an error tile carrying the HTTP code
                // (for example 404).
                if (!result && tile.layer.getRetryPolicy() == TiledMapLayer.RetryPolicy.NoRetry) {
                    executor.cacheBitmap(
                        tile,
                        CachedTile(CachedTile.Status.Error_Retrieve).apply {
                            index = responseCode
                        })
                }
            }
        }

        return result
    }

    /**
     * Applies the executor's SSL socket factory to the connection.
     */
    private fun applySslFactory(c: HttpsURLConnection) {
        try {
            // Any failure is only logged, and the connection keeps its default socket factory.
            val sslContext = executor.getSslContext()
            c.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    override fun run() {
        try {
            isFinished = true

            val success = downloadTile(tile)
            // Cancelled tasks deliver nothing to the callback.
            if (!isCancelled) {
                executor.deliverResult(callback, if (success) RESULT_OK else ERROR, tile)
            }
        } catch (e: SocketTimeoutException) {
            AppLog.e(e)
            if (!isCancelled) {
                executor.deliverResult(callback, ERROR, tile)
            }
        } catch (e: Exception) {
            AppLog.e(e)

            cacheFile?.let {
                if (it.exists()) {
                    it.delete()
                }
            }

            if (!isCancelled) {
                executor.deliverResult(callback, ERROR, tile)
            }
        } finally {
            // Runs on every path, so the tile can be requested again.
            executor.removePendingRequest(tile)
            isFinished = false
        }
    }
}
