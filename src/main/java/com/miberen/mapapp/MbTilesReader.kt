/*
 * Reads tiles from an MBTiles SQLite database. loadTile and loadBitmap get the raw blob from
 * readTileData and decode it with BitmapFactory. They return null when no row matches or the bytes
 * cannot be decoded.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.pow

/**
 * Read mbtiles content.
 */
class MbTilesReader {

    fun loadTile(db: SQLiteDatabase, tile: TileFileInfo): Bitmap? {
        return loadBitmap(db, tile.tileX, tile.tileY, tile.zoomLevel)
    }

    fun loadBitmap(
        db: SQLiteDatabase,
        tx: Long,
        ty: Long,
        zoomLevel: Int
    ): Bitmap? {
        return readTileData(db, tx, ty, zoomLevel)?.let { data ->
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
    }

    fun readTileData(
        db: SQLiteDatabase,
        tx: Long,
        ty: Long,
        zoomLevel: Int
    ): ByteArray? {
        // MBTiles counts tile rows from the south, so the XYZ y is flipped. For example, zoom 3
        // and ty 2 give 8 - 2 - 1 = 5.
        val tileRow = 2.0.pow(zoomLevel).toLong() - ty - 1
        db.rawQuery(
            "select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?",
            arrayOf("$tx", "$tileRow", "$zoomLevel")
        )?.use { c ->
            return if (c.moveToFirst()) {
                c.getBlob(c.getColumnIndex("tile_data"))
            } else null
        }
        return null
    }
}
