/*
 * Exports waypoints as a KMZ archive. KmlWaypointExporter first writes doc.kml into the cache dir,
 * which is zipped at the archive root and then deleted. When photo support is on, each waypoint's
 * existing photo file is added under "files/".
 */
package app.kml

import android.content.Context
import app.track.Waypoint
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class KmzWayPointExporter(ctx: Context, private val supportWaypointPhotos: Boolean) : SingleFileExporter<Waypoint>() {

    private val docWriter = KmlWaypointExporter(ctx)

    @Throws(FileNotFoundException::class)
    private fun addFileToZip(out: ZipOutputStream, file: File, dirName: String? = null) {
        val fis = FileInputStream(file)
        fis.use {
            // With dirName "files", a photo a.jpg becomes the entry "files/a.jpg"; without it, the
            // bare file name is used.
            val ze = ZipEntry(dirName?.let { "$it/${file.name}" } ?: file.name)
            out.putNextEntry(ze)
            it.copyTo(out)
            out.closeEntry()
        }
    }

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File {
        val kmlFile = File(ctx.cacheDir, "doc.kml")
        docWriter.export(ctx, kmlFile, items)

        val fos = FileOutputStream(outFile)
        ZipOutputStream(fos).use { out ->
            addFileToZip(out, kmlFile)
            kmlFile.delete()
            // Keyed on file name alone, so two photos sharing a name in different folders are
            // stored once; this also keeps a duplicate entry name from reaching the zip stream.
            val addedPhotos = HashSet<String>()

            if (supportWaypointPhotos) {
                items.forEach { wp ->
                    if (wp.hasExtra("wp_photo_file")) {
                        val fPhoto = wp.getExtra("wp_photo_file") as File?
                        if (fPhoto?.exists() == true && addedPhotos.add(fPhoto.name)) {
                            addFileToZip(out, fPhoto, "files")
                        }
                    }
                }
            }
        }

        return outFile
    }
}
