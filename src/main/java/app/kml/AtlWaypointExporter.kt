/*
 * Writes waypoints into one zip archive: first a wp.atlwp entry holding a JSON array built by
 * waypointToJson, then one entry per existing photo file under the photos folder. export makes
 * both passes over the same list. writeEntry opens, fills and closes each entry, and addFile feeds
 * a photo's bytes into writeEntry. Photo entries are named by file name, the same name the JSON
 * lists in photoInfoPaths, so an importer can pair them.
 */
package app.kml

import android.content.Context
import app.geo.AppLog
import app.track.Waypoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Exports waypoints to a zip file containing:
 *   - wp.atlwp  : JSON array of waypoints
 *   - photos/   : any associated photo files (stored, no compression)
 */
class AtlWaypointExporter : SingleFileExporter<Waypoint>() {

    /**
     * Returns outFile on success and null when building the JSON fails. Only JSONException is
     * caught, so I/O errors from creating or writing the zip reach the caller.
     */
    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File? {
        return try {
            val json = JSONArray()
            for (wp in items) {
                json.put(waypointToJson(wp))
            }
            ZipOutputStream(FileOutputStream(outFile)).use { zip ->
                // Main JSON entry (deflated)
                val jsonBytes = json.toString().toByteArray(Charsets.UTF_8)
                writeEntry(zip, ByteArrayInputStream(jsonBytes), "wp.atlwp", ZipEntry.DEFLATED)

                // Photo files (stored, no compression)
                val addedPhotos = HashSet<String>()
                // This is the second pass over items. For example, two waypoints whose photo
                // extras both point at a.jpg give a single photos/a.jpg entry.
                for (wp in items) {
                    if (wp.hasExtra("wp_photo_file")) {
                        val photo = wp.getExtra("wp_photo_file") as File?
                        if (photo != null && photo.exists() && addedPhotos.add(photo.name)) {
                            // A photo name already added is skipped, since ZipOutputStream
                            // rejects a duplicate entry name with a ZipException.
                            addFile(zip, photo, ZipEntry.STORED, "photos")
                        }
                    }
                }
            }
            outFile
        } catch (e: JSONException) {
            AppLog.logError(e)
            null
        }
    }

    /**
     * Builds the entry name as folder/entryName, so folder "photos" and "a.jpg" give
     * "photos/a.jpg". It then copies the whole stream into that entry and closes the stream.
     */
    private fun writeEntry(zip: ZipOutputStream, `is`: InputStream, entryName: String, method: Int, folder: String? = null, size: Long = -1) {
        val name = if (folder != null) "$folder/$entryName" else entryName
        val entry = ZipEntry(name)
        zip.putNextEntry(entry)
        `is`.use { it.copyTo(zip) }
        zip.closeEntry()
    }

    private fun addFile(zip: ZipOutputStream, file: File, method: Int, folder: String) {
        FileInputStream(file).use { fis ->
            writeEntry(zip, fis, file.name, method, folder, file.length())
        }
    }

    @Throws(JSONException::class)
    private fun waypointToJson(wp: Waypoint): JSONObject {
        val json = JSONObject()
        json.put("name", wp.name)
        json.put("desc", wp.description)
        json.put("mapicon_id", wp.index)
        json.put("zoom", wp.zoomLevel)
        // Altitude is written only when isValid holds, so the importer leaves altitude unset for
        // such waypoints.
        if (wp.isValid) json.put("alt", wp.altitude)
        val loc = wp.location
        json.put("lat", loc.latitude)
        json.put("lon", loc.longitude)
        json.put("timestamp", loc.time)
        // Only the photo's bare file name is listed, matching the name of its photos/ entry.
        if (wp.hasExtra("wp_photo_file")) {
            val photo = wp.getExtra("wp_photo_file") as File?
            if (photo != null && photo.exists()) {
                val paths = JSONArray()
                paths.put(photo.name)
                json.put("photoInfoPaths", paths)
            }
        }
        return json
    }
}
