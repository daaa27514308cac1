/*
 * Writes a list of routes to one KML file: a document named after the output file, three shared
 * styles, then one placemark per route with its points in a line geometry. Every placemark opens
 * and closes its tags in strict nesting order inside one writer, so the closing tags at the end
 * must mirror the opening sequence.
 */
package app.kml

import android.content.Context
import app.track.Route
import app.geo.GeoMath
import app.geo.XmlWriter
import java.io.File
import java.io.FileWriter

class KmlExporter2 : SingleFileExporter<Route>() {
    override fun export(
        ctx: Context,
        outFile: File,
        items: List<Route>,
        collectionName: String?
    ): File {

        // FileWriter replaces any existing content, and use closes the writer even when a write
        // throws.
        FileWriter(outFile).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(XmlWriter.openTagWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            writer.write(XmlWriter.openTagLine("Document"))
            writer.write(XmlWriter.element("name", XmlWriter.escape(outFile.name)))
            writer.write(KmlDocumentWriter.instance.buildTrackStyle())
            writer.write(KmlDocumentWriter.instance.buildGreenCircleStyle("sh_grn-circle"))
            writer.write(KmlDocumentWriter.instance.buildRedCircleStyle("sh_red-circle"))

            // An empty list still produces a complete document holding only the name and the
            // styles.
            for (r in items as MutableList<Route>) {
                writer.write(XmlWriter.openTagLine("Placemark"))
                writer.write(XmlWriter.element("name", XmlWriter.escape(r.info.name)))
                KmlDocumentWriter.instance.writeExtendedActivityData(ctx, writer, r.info)
                writer.write(XmlWriter.element("styleUrl", "#track"))
                writer.write(XmlWriter.openTagLine("MultiGeometry"))
                writer.write(XmlWriter.openTagLine("LineString"))
                writer.write(XmlWriter.openTag("coordinates"))

                // The contour is preferred, and settlePoints is used only when contour is null or
                // empty. An empty fallback yields a LineString with no coordinate tuples.
                val points = if (r.contour != null && r.contour.isNotEmpty()) r.contour else r.settlePoints

                for (point in points) {
                    // Each tuple is written as longitude, latitude, altitude joined by commas,
                    // with a space after every tuple including the last. For example, two points
                    // give "lon1,lat1,alt1 lon2,lat2,alt2 ".
                    writer.write(GeoMath.formatCoords(point.longitude))
                    writer.write(",")
                    writer.write(GeoMath.formatCoords(point.latitude))
                    writer.write(",")
                    writer.write(GeoMath.formatAltitude(point.altitude.toDouble()))
                    writer.write(" ")
                }

                writer.write(XmlWriter.closeTag("coordinates"))
                writer.write(XmlWriter.closeTag("LineString"))
                writer.write(XmlWriter.closeTag("MultiGeometry"))
                writer.write(XmlWriter.closeTag("Placemark"))
            }

            writer.write(XmlWriter.closeTag("Document"))
            writer.write(XmlWriter.closeTag("kml"))
        }

        return outFile
    }
}
