/*
 * Writes a list of tracks to one KML file. The output is an XML header, a kml root with namespaces
 * from KmlDocumentWriter, and a Document holding styles, a schema and one Placemark per track.
 * Each Placemark wraps a gx:MultiTrack with a single gx:Track. The track's points are walked four
 * times, writing when, gx:coord, accuracy and speed in turn, so the n-th entry of each list
 * describes the same point. The writer is closed by use even when a write throws, and the same
 * file is returned.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.Iso8601Utils
import app.geo.TrackPointUtils
import app.geo.XmlWriter
import app.track.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class KmlExporter : SingleFileExporter<Track>()
{
    /**
     * Uses US symbols so the decimal separator is always a dot whatever the device locale. With
     * pattern #.#, an accuracy of 3.46 becomes 3.5 and 4.0 becomes 4.
     */
    private val plainFormat : DecimalFormat
    /**
     * The two-decimal pattern for speeds turns 1.234 into 1.23 and 2.0 into 2.
     */
    private val preciseFormat : DecimalFormat

    init {
        plainFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
        preciseFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    }

    /**
     * The ctx argument is only passed on to KmlDocumentWriter when writing each track's extended
     * data.
     */
    override fun export(ctx: Context, outFile: File, tracks: List<Track>, collectionName: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            writer.write(
                XmlWriter.startTag("kml",
                    KmlDocumentWriter.namespacePrefixes,
                    KmlDocumentWriter.namespaceUris))

            writer.write(XmlWriter.openTagLine("Document"))
            writer.write(XmlWriter.element("open", "1"))
            writer.write(XmlWriter.element("visibility", "1"))
            writer.write(KmlDocumentWriter.buildTrackStyle())
            writer.write(KmlDocumentWriter.buildTrackStyle())
            writer.write(KmlDocumentWriter.buildGreenCircleStyle("sh_grn-circle"))
            writer.write(KmlDocumentWriter.buildRedCircleStyle("sh_red-circle"))
            // The id schema is what SchemaData later points to through schemaUrl #schema. The
            // accuracy and speed field names must match the names of the two gx:SimpleArrayData
            // blocks written per track.
            writer.write(XmlWriter.openTagWithAttribute("Schema", "id", "schema"))
            writer.write(KmlDocumentWriter.buildSimpleArrayField("accuracy", "float", "Accuracy"))
            writer.write(KmlDocumentWriter.buildSimpleArrayField("speed", "float", "Speed"))
            writer.write(XmlWriter.closeTag("Schema"))

            for (track in tracks) {
                // When trackInfo is null the Placemark gets no name, description or extended track
                // data, only the style and the geometry.
                val route = track.trackInfo

                writer.write(XmlWriter.openTagLine("Placemark"))
                route?.let { r ->
                    r.name.takeIf { !it.isBlank() }?.let {
                        writer.write(XmlWriter.element("name", XmlWriter.escape(r.name)))
                    }
                    r.description.takeIf { !it.isBlank() }?.let {
                        writer.write(XmlWriter.element("description", XmlWriter.escape(r.description)))
                    }

                    KmlDocumentWriter.writeExtendedTrackData(ctx, writer, r)
                }

                // Refers to a style by its id track through the URL fragment.
                writer.write(XmlWriter.element("styleUrl", "#track"))
                writer.write(XmlWriter.openTag("gx:MultiTrack"))
                writer.write(XmlWriter.element("altitudeMode", "clampToGround"))
                writer.write(XmlWriter.element("gx:interpolate", "1"))
                writer.write(XmlWriter.openTag("gx:Track"))
                writer.write(XmlWriter.element("altitudeMode", "clampToGround"))

                // If getTrackPoints gives null, gx:Track stays empty and no ExtendedData is
                // written for this track.
                TrackPointUtils.getTrackPoints(track)?.let { points ->
                    // When
                    for (loc in points) {
                        writer.write(XmlWriter.element("when", Iso8601Utils.formatUtc(loc.time)))
                    }

                    // Gx:coord
                    for (loc in points) {
                        // gx:coord takes space-separated longitude, latitude and altitude,
                        // longitude first.
                        val buf = StringBuilder()
                        buf.append(GeoMath.formatCoords(loc.longitude)).append(" ")
                        buf.append(GeoMath.formatCoords(loc.latitude)).append(" ")
                        buf.append(GeoMath.formatAltitude(loc.altitude.toDouble()))
                        writer.write(XmlWriter.element("gx:coord", buf.toString()))
                    }

                    // ExtendedData sits inside gx:Track so that its value arrays line up
                    // one-to-one with the when and gx:coord entries above.
                    writer.write(XmlWriter.openTag("ExtendedData"))
                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "SchemaData",
                            "schemaUrl",
                            "#schema"
                        )
                    )
                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "gx:SimpleArrayData", "name", "accuracy"))
                    for (loc in points) {
                        writer.write(XmlWriter.element("gx:value", plainFormat.format(loc.accuracy)))
                    }
                    writer.write(XmlWriter.closeTag("gx:SimpleArrayData"))

                    writer.write(
                        XmlWriter.openTagWithAttribute(
                            "gx:SimpleArrayData", "name", "speed"))
                    for (loc in points) {
                        writer.write(
                            XmlWriter.element("gx:value", preciseFormat.format(loc.speed)))
                    }
                    writer.write(XmlWriter.closeTag("gx:SimpleArrayData"))
                    writer.write(XmlWriter.closeTag("SchemaData"))
                    writer.write(XmlWriter.closeTag("ExtendedData"))
                }

                // Tags close in the reverse order of opening, and this happens even when the track
                // had no points.
                writer.write(XmlWriter.closeTag("gx:Track"))
                writer.write(XmlWriter.closeTag("gx:MultiTrack"))

                writer.write(XmlWriter.closeTag("Placemark"))
            }

            writer.write(XmlWriter.closeTag("Document"))
            writer.write(XmlWriter.closeTag("kml"))
        }
        return outFile
    }
}
