package app.kml

import android.content.Context
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a KMZ archive: the first .kml entry goes through [KmlReader]. With
 * [supportWaypointPhotos] the other entries (the photos under "files/" that the KMZ waypoint
 * export writes) are extracted into the cache directory under their entry names, where the
 * waypoint import looks for a placemark's image.
 */
class KmzReader(private val supportWaypointPhotos: Boolean = false) : TrackReader() {

    override fun parseStream(ctx: Context, listener: TrackParseListener, `is`: InputStream?, elementListener: ElementListener?) {
        if (`is` == null) return
        var kmlRead = false
        val cacheDir = ctx.cacheDir
        ZipInputStream(`is`).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    if (!kmlRead && entry.name.endsWith(".kml", ignoreCase = true)) {
                        // The parser would close the zip stream at the end of the document.
                        KmlReader().parseStream(ctx, listener, object : FilterInputStream(zis) {
                            override fun close() {}
                        }, elementListener)
                        kmlRead = true
                    } else if (supportWaypointPhotos) {
                        val file = File(cacheDir, entry.name)
                        // Only entries that stay under the cache directory are written.
                        if (file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                            file.parentFile?.mkdirs()
                            file.outputStream().use { zis.copyTo(it) }
                        }
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
