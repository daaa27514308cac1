/*
 * Reads a zip archive in a single forward pass: the wp.atlwp entry is parsed into Waypoint
 * objects, and later entries whose base name matches a photo listed by those waypoints are copied
 * into the app cache directory. The assets list is state shared between the two kinds of entry, so
 * a photo is extracted only if wp.atlwp came before it in the archive, which is the order the
 * exporter writes. parseStream hands waypoints to the listener only after the whole archive has
 * been read.
 */
package app.kml

import android.content.Context
import androidx.annotation.VisibleForTesting
import app.geo.AppLog
import app.geo.FileUtils
import app.track.Waypoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Imports waypoints from zip files containing wp.atlwp JSON + photo assets.
 *
 * wp.atlwp format: JSON array of waypoint objects:
 * [
 *   { name, desc, lat, lon, timestamp, alt, mapicon_id, zoom, photoInfoPaths: [...] },
 *   ...
 * ]
 */
class AtlWaypointImporter : TrackReader() {

    override fun parseStream(
        ctx: Context, listener: TrackParseListener,
        `is`: InputStream?, elementListener: ElementListener?
    ) {
        if (`is` == null) return
        val waypoints = parseWaypoints(ctx, `is`)
        for (wp in waypoints) {
            listener.onWayPointParsed(wp)
        }
    }

    @VisibleForTesting
    fun parseWaypoints(ctx: Context, `in`: InputStream): ArrayList<Waypoint> {
        val res = ArrayList<Waypoint>()
        val cacheDir = ctx.cacheDir
        val assets = ArrayList<String>()

        ZipInputStream(`in`).use { zis ->
            var zipEntry: ZipEntry?
            while ((zis.getNextEntry().also { zipEntry = it }) != null) {
                if (zipEntry!!.getName() == "wp.atlwp") {
                    // Read the JSON file
                    val reader = BufferedReader(InputStreamReader(zis))
                    val json = reader.readText()
                    val waypoints = JSONArray(json)
                    for (i in 0 until waypoints.length()) {
                        val jsonObject = waypoints.getJSONObject(i)
                        // name, lat, lon and timestamp are required. If any is missing, the getter
                        // throws JSONException, which leaves this method uncaught.
                        val wpName = jsonObject.getString("name")
                        val desc = if (jsonObject.has("desc")) jsonObject.getString("desc") else null
                        val lat = jsonObject.getDouble("lat")
                        val lon = jsonObject.getDouble("lon")
                        val timestamp = jsonObject.getLong("timestamp")
                        val hasAlt = jsonObject.has("alt")
                        val alt = if (hasAlt) jsonObject.getDouble("alt").toFloat() else 0f
                        val hasOwnIndex = jsonObject.has("mapicon_id")
                        val ownIndex = if (hasOwnIndex) jsonObject.getInt("mapicon_id") else 0
                        // -1 marks an absent zoom, so a stored zoom of -1 is treated like no zoom
                        // and wp.zoomLevel is not set.
                        val zoomLevel = if (jsonObject.has("zoom")) jsonObject.getInt("zoom") else -1

                        val wp = Waypoint(wpName, lat, lon, timestamp)
                        wp.description = desc
                        if (hasAlt) wp.altitude = alt
                        if (hasOwnIndex) wp.index = ownIndex
                        if (zoomLevel != -1) wp.zoomLevel = zoomLevel

                        val photoInfo = readPhotoPaths(jsonObject)
                        // Every listed photo name is remembered for extraction, but only the first
                        // one is attached to the waypoint, as a bare name under the img_path
                        // extra.
                        if (photoInfo != null && photoInfo.isNotEmpty()) {
                            assets.addAll(photoInfo)
                            wp.putExtra("img_path", photoInfo.first())
                        }
                        res.add(wp)
                    }
                    continue
                } else if (zipEntry!!.isDirectory()) {
                    continue
                }
                val name = zipEntry!!.getName()
                val assetName = baseName(name)
                // For example, entry photos/a.jpg gives the asset name a.jpg, which is extracted
                // only if a parsed waypoint listed a.jpg.
                if (assets.contains(assetName)) {
                    AppLog.d("AtloWaypointImporter: asset found: " + zipEntry!!.getName())
                    val file = File(cacheDir, assetName)
                    // The asset is written only if its canonical path lies inside the cache
                    // directory. A name such as ../a.jpg resolves outside it and is skipped.
                    if (file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        FileUtils.createDirectories(cacheDir, assetName, false)
                        FileOutputStream(file).use { fos -> zis.copyTo(fos) }
                    }
                }
            }
        }
        return res
    }

    /**
     * Only the first folder level is removed: photos/sub/a.jpg becomes sub/a.jpg, and a name
     * without a slash is returned unchanged.
     */
    private fun baseName(name: String): String {
        // Drop everything up to and including the first '/', e.g. the "photos/" folder of the entry
        val firstSlash = name.indexOf('/')
        return if (firstSlash != -1) {
            name.substring(firstSlash + 1, name.length)
        } else {
            name
        }
    }

    @Throws(JSONException::class)
    private fun readPhotoPaths(wpJson: JSONObject): List<String>? {
        var paths: ArrayList<String>? = null
        if (wpJson.has("photoInfoPaths")) {
            val jsonPhotoInfoPaths = wpJson.getJSONArray("photoInfoPaths")
            val size = jsonPhotoInfoPaths.length()
            paths = ArrayList<String>()
            for (i in 0 until size) {
                paths.add(jsonPhotoInfoPaths.getString(i))
            }
        }
        return paths
    }
}
