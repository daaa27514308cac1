package app.geo

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import app.track.FloatPoint
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Close the [SQLiteDatabase] if it's open.
 *
 * @receiver The [SQLiteDatabase] to close.
 */
fun SQLiteDatabase.closeDatabase() {
    // Checking isOpen first lets callers run this more than once without closing an already closed
    // database.
    if (isOpen) {
        close()
    }
}

/**
 * lineTo call for the FloatPoint
 *
 * @param p the FloatPoint
 */
fun Path.lineTo(p: FloatPoint) {
    lineTo(p.x, p.y)
}

/**
 * moveTo call for the FloatPoint
 *
 * @param p the FloatPoint
 */
fun Path.moveTo(p: FloatPoint) {
    moveTo(p.x, p.y)
}

/**
 * Write a new zip entry with the given name and the given content.
 *
 * @param entryName The name of the new zip entry.
 * @param txt The content of the new zip entry.
 */
@Throws(IOException::class)
fun ZipOutputStream.writeZipEntry(entryName: String, txt: String) {
    putNextEntry(ZipEntry(entryName))
    // toByteArray uses UTF-8, so the entry holds the UTF-8 bytes of txt.
    val bis = ByteArrayInputStream(txt.toByteArray())
    bis.use {
        it.copyTo(this)
    }
    // closeEntry must follow the copy so the next putNextEntry starts a new entry; the zip stream
    // itself stays open.
    closeEntry()
}
