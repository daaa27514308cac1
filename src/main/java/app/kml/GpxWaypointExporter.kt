/*
 * Writes waypoints into one GPX 1.1 file, one wpt per waypoint. Coordinates go in attributes, and
 * ele, time, name and desc follow as children in that order. The GPX name is the collection name,
 * or the file name when that is null.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.Iso8601Utils
import app.geo.XmlWriter
import app.track.Waypoint
import java.io.File
import java.io.FileWriter

class GpxWaypointExporter(creator: String) : SingleFileExporter<Waypoint>() {

    private val gpxWriter = GpxWriter(creator)

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File {

        FileWriter(outFile).use { writer ->
            val gpxFileName = collectionName ?: outFile.name
            writer.write(gpxWriter.buildGpx11(gpxFileName))

            val wptAttrs = arrayOf("lat", "lon")

            for (wp in items) {
                val wpt = wp.location
                val coords = arrayOf(
                        GeoMath.formatCoords(wpt.latitude),
                        GeoMath.formatCoords(wpt.longitude)
                )

                writer.write(XmlWriter.startTag("wpt", wptAttrs, coords))
                // Altitude is written only when isValid() holds. GPX 1.1 puts ele and time before the
                // name.
                if (wp.isValid) {
                    writer.write(XmlWriter.element("ele", GeoMath.formatAltitude(wp.altitude.toDouble())))
                }
                // -1 is the no-time marker, the same value GpxHandler gives waypoints read without
                // a time.
                if (wp.time != -1L) {
                    writer.write(XmlWriter.element("time", XmlWriter.escape(Iso8601Utils.formatUtc(wp.time))))
                }
                // The name element is written for every waypoint, even when the name is empty.
                writer.write(XmlWriter.element("name", XmlWriter.escape(wp.name)))
                wp.description?.let {
                    writer.write(XmlWriter.element("desc", XmlWriter.escape(it)))
                }

                writer.write(XmlWriter.closeTag("wpt"))
                writer.write("\n")
            }
            writer.write(XmlWriter.closeTag("gpx"))
        }

        return outFile
    }
}
