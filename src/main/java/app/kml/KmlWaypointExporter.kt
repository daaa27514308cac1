/*
 * Writes a list of waypoints to one KML file as a Document of Placemarks, in list order. export
 * writes the header and root and hands each waypoint to writePlacemark. writePlacemark writes
 * straight into the shared writer: name, description, extended data, a TimeStamp and a Point. The
 * extended data uses the Context given to the constructor, not the one passed to export.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.Iso8601Utils
import app.geo.XmlWriter
import app.track.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class KmlWaypointExporter(private val context: Context) : SingleFileExporter<Waypoint>() {
    /**
     * The writer must already be positioned inside the Document element, since the Placemark is
     * appended where it stands.
     */
    private fun writePlacemark(writer: BufferedWriter, waypoint: Waypoint) {
        val loc = waypoint.location
        writer.write(XmlWriter.openTagLine("Placemark"))
        writer.write(XmlWriter.element("name", XmlWriter.escape(waypoint.name)))

        // A waypoint with the photo extra gets an HTML image in a CDATA block, pointing at files/
        // plus the file's name, followed by the escaped description. The extra must be a File, or
        // the cast throws.
        if(waypoint.hasExtra("wp_photo_file")) {
            writer.write(XmlWriter.openTag("description"))
            val f = waypoint.getExtra("wp_photo_file") as File
            writer.write("<![CDATA[<img style=\"max-width:500px;\" src=\"files/" + f.name + "\">]]>\n")
            writer.write(XmlWriter.escape(waypoint.description))
            writer.write(XmlWriter.closeTag("description"))
        }
        else {
            writer.write(
                XmlWriter.element(
                    "description",
                    XmlWriter.escape(waypoint.description)
                )
            )
        }

        KmlDocumentWriter.writeExtendedWayPointData(context, writer, waypoint)

        writer.write(XmlWriter.openTagLine("TimeStamp"))
        // The time is formatted as a UTC ISO 8601 string.
        writer.write(XmlWriter.element("when", XmlWriter.escape(Iso8601Utils.formatUtc(loc.time))))
        writer.write(XmlWriter.closeTag("TimeStamp"))
        writer.write(XmlWriter.openTagLine("Point"))
        // Point coordinates are comma-separated in longitude, latitude, altitude order, unlike the
        // space-separated gx:coord format.
        writer.write(XmlWriter.element("coordinates",
            GeoMath.formatCoords(loc.longitude) + "," +
                    GeoMath.formatCoords(loc.latitude) + "," + GeoMath.formatAltitude(loc.altitude)))
        writer.write(XmlWriter.closeTag("Point"))

        writer.write(XmlWriter.closeTag("Placemark"))
    }

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write(
                XmlWriter.openTagWithAttribute(
                    "kml",
                    "xmlns",
                    "http://earth.google.com/kml/2.2"
                )
            )

            writer.write(XmlWriter.openTagLine("Document"))

            for(wp in items) {
                writePlacemark(writer, wp)
            }

            // append with a String argument writes the same characters as write.
            writer.append(XmlWriter.closeTag("Document"))
            writer.append(XmlWriter.closeTag("kml"))
        }

        return outFile
    }

}
