/*
 * Keeps the app's SQLite table of sync changes and the sync session token. The companion passes
 * the private constructor to LazyValue, and callers obtain the instance through get(ctx).
 * Construction opens a writable database. SyncClient reads the token for each request and inserts
 * one row for each accepted item change.
 */
package app.sync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.AppLog
import com.miberen.mapapp.LazyValue
import java.sql.SQLException

/**
 * The SQLite DB to hold the data for syncing with the sync service.
 *
 */
class SyncDatabase private constructor(ctx: Context) {

    companion object : LazyValue<SyncDatabase, Context>(::SyncDatabase)

    private val appContext: Context

    private val db: SQLiteDatabase

    init {
        // Keeping the application context instead of the one passed in stops this long-lived
        // object from holding on to an Activity.
        appContext = ctx.applicationContext
        // Opening the writable database here creates the sync table through onCreate when the file
        // does not exist yet.
        db = SyncOpenHelper(appContext).writableDatabase
    }

    private class SyncOpenHelper(ctx: Context) : SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

        /**
         * Every column except _id is NOT NULL, so insertChange must supply all six values.
         */
        private val createTableSql = "CREATE TABLE IF NOT EXISTS sync (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_sync_id INTEGER NOT NULL," +
                "local_item_id INTEGER NOT NULL," +
                "item_type INTEGER NOT NULL," +
                "change_type INTEGER NOT NULL," +
                "sync_dir INTEGER NOT NULL," +
                "change_time INTEGER NOT NULL);"

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(createTableSql)
            } catch (se: SQLException) {
                AppLog.logErrorTag(se)
            }

        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        companion object {
            const val DATABASE_NAME = "sync.db"
            const val DATABASE_VERSION = 1
        }
    }

    /**
     * The token is cached after the first non-null read; a null result is read again on the next
     * call, so a token stored later is picked up.
     */
    private var sessionToken: String? = null

    /**
     * The getter fetches the "sync" preferences again on each access.
     */
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences("sync", Context.MODE_PRIVATE)

    fun getSessionToken(): String? {
        if (sessionToken == null) {
            sessionToken = prefs.getString("sesstok", null)
        }
        return sessionToken
    }

    /**
     * Insert a single change.
     */
    fun insertChange(itemType: Int, globalSyncId: Long, localItemId: Long, changeType: Int, changeTime: Long, syncDirection: Int) {
        val cv = ContentValues()
        cv.put("item_type", itemType)
        cv.put("global_sync_id", globalSyncId)
        cv.put("local_item_id", localItemId)
        cv.put("change_type", changeType)
        cv.put("change_time", changeTime)
        cv.put("sync_dir", syncDirection)
        // The keys match the columns in createTableSql. db.insert reports a failed insert by
        // returning -1 rather than by throwing.
        db.insert("sync", null, cv)
    }
}
