package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase

/**
 * Interface definition to get a database instance.
 */
interface DatabaseProvider {

    /**
     * Connect to database.
     *
     * @return A connection to the database.
     */
    val database: SQLiteDatabase
}
