/*
 * Stores string values keyed by a cache id in one SQLite table named "cached". The companion
 * extends SingletonHolder, so callers get instances through it rather than the private
 * constructor. CacheDbHelper creates the table, and the constructor opens the database in writable
 * mode once and keeps it. putValue looks up the id through queryCache, then either updates the
 * existing rows or inserts a new one, and stamps lastUpdate with the current time. getValue
 * returns the value of the newest matching row. queryCache turns rows into CacheEntry objects and
 * returns an empty list if it fails.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import app.geo.AppLog

class StringResourceCache private constructor(ctx: Context) {

    private val appContext = ctx.applicationContext

    /**
     * Opening the database here creates the file and table on first use, so building the instance
     * does disk I/O.
     */
    private val database: SQLiteDatabase = CacheDbHelper(appContext).writableDatabase

    private fun queryCache(selection: String?, selectionArgs: Array<String>?, orderBy: String? = null,
                           limit: String? = null) : List<CacheEntry> {
        val ret = ArrayList<CacheEntry>()
        try {
            val cursor = database.query("cached", arrayOf(BaseColumns._ID, "cacheId", "value", "lastUpdate"), selection,
                    selectionArgs, null, null, orderBy ?: BaseColumns._ID + " DESC", limit)
            cursor?.use {
                while (it.moveToNext()) {
                    val e = CacheEntry()
                    e.setId(it.getLong(it.getColumnIndex(BaseColumns._ID)))
                    e.setCacheId(it.getString(it.getColumnIndex("cacheId")))
                    e.setValue(it.getString(it.getColumnIndex("value")))
                    e.setLastUpdate(it.getLong(it.getColumnIndex("lastUpdate")))
                    ret.add(e)
                }
            }
        } catch (ex: Exception) {
            // On any failure the error is logged and only the rows read before it are returned, so
            // callers see an error as fewer matches or none.
            AppLog.logError(ex)
        }
        return ret
    }

    fun getValue(uniqueCacheId: String): String? {
        // The default _ID DESC order makes the first match the row inserted last for this id. The
        // result is null when there is no match.
        val firstMatch = queryCache("cacheId=?", arrayOf(uniqueCacheId)).firstOrNull()
        return firstMatch?.getValue()
    }

    fun putValue(uniqueCacheId: String, value: String) {
        val cv = ContentValues()
        cv.put("value", value)
        cv.put("lastUpdate", System.currentTimeMillis())

        val result = queryCache("cacheId=?", arrayOf(uniqueCacheId))
        if (result.isNotEmpty()) {
            // The update changes every row with this id. cacheId stays out of cv because the
            // selection already fixes it.
            database.update("cached", cv, "cacheId=?", arrayOf(uniqueCacheId))
        } else {
            cv.put("cacheId", uniqueCacheId)
            // The _ID null-column hack only matters for empty values. Here cv always holds value,
            // lastUpdate and cacheId.
            database.insert("cached", BaseColumns._ID, cv)
        }
    }

    /**
     * Plain holder filled by queryCache. Only the value has a getter.
     */
    class CacheEntry {
        /**
         * The unique identifier.
         */
        private var id = -1L
        /**
         * The unique cache identifier.
         */
        private var cacheId: String? = null
        /**
         * The cached value as a String.
         */
        private var value: String? = null
        /**
         *  The time also as System.currentTimeMillis().
         */
        private var lastUpdate = -1L

        /**
         * @return The cached value.
         */
        fun getValue(): String? {
            return value
        }

        /**
         * Set the cache Id.
         *
         * @param cacheId The new Id.
         */
        fun setCacheId(cacheId: String?) {
            this.cacheId = cacheId
        }

        /**
         * Set the unique ID.
         *
         * @param id The new Id.
         */
        fun setId(id: Long) {
            this.id = id
        }

        /**
         * Set the time of the last update.
         *
         * @param lastUpdate The new value.
         */
        fun setLastUpdate(lastUpdate: Long) {
            this.lastUpdate = lastUpdate
        }

        /**
         * Set the value.
         *
         * @param value The new value.
         */
        fun setValue(value: String?) {
            this.value = value
        }
    }

    /**
     * Version 1 schema: an auto-increment _ID key, a required cacheId, and nullable value and
     * lastUpdate (in milliseconds). Nothing in the table enforces a unique cacheId.
     */
    private class CacheDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "cached_resources.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cached (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "cacheId TEXT NOT NULL, value TEXT," + "lastUpdate INTEGER" + ");")
        }

        /**
         * Does nothing, so raising the version number leaves the existing table unchanged.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        companion object
    }

    /**
     * SingletonHolder gets the private constructor as its factory, which takes a Context.
     */
    companion object : SingletonHolder<StringResourceCache, Context>(::StringResourceCache)
}
