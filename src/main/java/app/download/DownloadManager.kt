/*
 * Checks network conditions before handing a download request to ADownloadService, which is
 * started with the request as an intent extra. canDownload decides, and enqueue acts on its result
 * and returns that same DownloadResult so the caller can show its message. A private SQLite helper
 * opens the downloads database when the manager is built. The constructor is private, so instances
 * come only through the companion.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.AppLog
import app.geo.NetworkUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.download.ADownloadService

/**
 * Access point to download tasks.
 *
 * Uses an [ADownloadService] to process download requests.
 */
class DownloadManager private constructor(ctx: Context) {

    companion object : LazyValue<DownloadManager, Context>(::DownloadManager)

    /**
     * canDownload pairs every false result with a message for the user and every true result with
     * null.
     */
    class DownloadResult(val successful: Boolean, val userResolveMessage: String? = null)

    private val db: SQLiteDatabase = DownloadDbHelper(ctx).writableDatabase

    private val columns = arrayOf("_id", "url", "dest_uri", "title", "type", "contentTypeId", "status", "time", "options", "extras_json")

    @Suppress("MemberVisibilityCanBePrivate")
    fun canDownload(ctx: Context, request: DownloadRequest): DownloadResult {
        // The checks run in order: no network, then a metered network, then no Wi-Fi. The last two
        // give the same wifiRequired message, so only an online, unmetered Wi-Fi connection
        // passes.
        if (!NetworkUtils.isOnline(ctx)) {
            return DownloadResult(false, ctx.getString(R.string.noNetwork))
        } else if (NetworkUtils.isMeteredNetwork(ctx)) {
            return DownloadResult(false, ctx.getString(R.string.wifiRequired))
        } else if (!NetworkUtils.isWifiConnected(ctx)) {
            return DownloadResult(false, ctx.getString(R.string.wifiRequired))
        }

        return DownloadResult(true)
    }

    /**
     * Let the download service enqueue the download request.
     *
     * @param [ctx] Used to start the service.
     * @param [request] The download request.
     * @return Whether or not the enqueueing was successful.
     */
    fun enqueue(ctx: Context, request: DownloadRequest): DownloadResult {
        val res = canDownload(ctx, request)

        // The service is started only when the checks pass. Otherwise nothing is sent and the
        // failing result is returned.
        if (res.successful) {
            val intent = Intent(ctx, ADownloadService::class.java)
            intent.putExtra("request", request)
            ctx.startService(intent)
        }

        return res
    }


    private class DownloadDbHelper(context: Context) : SQLiteOpenHelper(context, "downloads.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,url TEXT NOT NULL,dest_uri TEXT NOT NULL,contentTypeId TEXT NOT NULL,title TEXT NOT NULL,type INTEGER DEFAULT 0,status INTEGER DEFAULT 0,time LONG,options INTEGER,extras_json TEXT DEFAULT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when {
                // Upgrading from any version below 4 discards existing rows, because the table is
                // dropped and recreated inside one transaction. If either step throws, the error
                // is logged and endTransaction rolls back, since success was never marked.
                oldVersion < 4 && newVersion >= 4 -> {
                    db.beginTransaction()
                    try {
                        db.execSQL("DROP TABLE IF EXISTS downloads;")
                        onCreate(db)
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        }
    }

}
