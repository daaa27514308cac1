/*
 * Downloads one map tile over HTTP or HTTPS into a file under a root directory and reports the
 * outcome to a callback. run opens the connection with fixed timeouts and, for layers that ask for
 * it, installs a shared TLS socket factory. downloadTile then creates the directories and streams
 * the response body into the tile's file. The callback receives either the byte count together
 * with the value returned by directory creation, or an error.
 */
package com.miberen.mapapp

import app.geo.AppLog
import app.geo.FileUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

open class TileDownloader(val tile: TileFileInfo, fRoot: File, protected val callback: TileCallback) : Runnable {

    protected val root: File = fRoot

    @Volatile
    private var cancelled: Boolean = false

    /**
     * Holds what FileUtils.createDirectories returned for the tile's path; it is reset to 0 on
     * each run and passed to the callback as dirSize.
     */
    protected var fileSize: Int = 0
        private set

    private fun downloadTile(tile: TileFileInfo, con: URLConnection): Int {
        // A tile without a relative path downloads nothing and returns 0, which run reports as an
        // error.
        val childname = tile.relativePath ?: return 0
        fileSize = FileUtils.createDirectories(root, childname, true)
        val dest = tile.resolveFile(root)

        var result = 0
        try {
            // The result is the number of bytes copied; use closes both streams even when the copy
            // throws.
            BufferedInputStream(con.getInputStream()).use { bis ->
                FileOutputStream(dest!!).use { fos ->
                    result = bis.copyTo(fos).toInt()
                }
            }
        } finally {
            // When cancelled is set, the written file is deleted whether the copy finished or
            // threw.
            if (cancelled) {
                dest!!.delete()
            }
        }
        return result
    }

    private fun setSslFactory(con: HttpsURLConnection) {
        try {
            con.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    protected val isCancelled: Boolean
        get() = cancelled

    override fun run() {

        try {

            val url = URL(tile.url)

            val con = url.openConnection() as HttpURLConnection

            // Both values are milliseconds: 10 seconds to connect and 10 seconds per read.
            con.readTimeout = 10000
            con.connectTimeout = 10000
            // A failure while installing the factory is logged, and the connection keeps its
            // default factory.
            if (tile.layer.requiresCustomSsl() && con is HttpsURLConnection) {
                setSslFactory(con)
            }

            fileSize = 0
            val tileSize = downloadTile(tile, con)
            if (!cancelled) {
                // An empty body or any status other than 200 is reported as an error.
                if (tileSize > 0 && con.responseCode == HttpURLConnection.HTTP_OK) {
                    callback.onTileDownloaded(tile, tileSize, fileSize)
                } else {
                    callback.onTileError(tile)
                }
            }

        } catch (e: Exception) {
            // Connection or stream failures lead to one onTileError call unless cancelled is set,
            // and are logged in both cases.
            if (cancelled) {
                AppLog.logError(e)
            } else {
                callback.onTileError(tile)
                AppLog.logError(e)
            }
        }
    }

    interface TileCallback {

        fun onTileDownloaded(tile: TileFileInfo?, fileSize: Int, dirSize: Int)

        fun onTileError(tile: TileFileInfo?)
    }

    companion object {

        /**
         * Built once on first use with default key managers, trust managers and random source, and
         * shared by every downloader.
         */
        private val sslContext: SSLContext by lazy {
            SSLContext.getInstance("TLS").apply { init(null, null, null) }
        }
    }
}
