package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.geo.closeDatabase

/**
 * Super class for singleton holders whose value may open a database connection.
 *
 * It is dependent on the [DatabaseProvider] because it's using the
 * extension method [SQLiteDatabase.closeDatabase] to close the database connection.
 */
open class DbCacheHolder<T : DatabaseProvider, in A>(creator: (A) -> T) :
    SingletonHolder<T, A>(creator) {

    /**
     * Close the opened database connection and reset the held instance.
     */
    fun closeDatabase() {
        // Closing and resetting share the holder's lock; with no held value it only resets.
        synchronized(this) {
            value?.database?.closeDatabase()
            reset()
        }
    }

}
