/*
 * Writes tracks into one GPX 1.0 file, each as a trk with a single trkseg. Each point gets its
 * coordinates, elevation, speed and, if present, its time. The document name comes from the single
 * track or from the track count, and tracks without points are left out.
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

class GpxTrackExporter(creator: String?) : SingleFileExporter<Track>() {

    private val gpxWriter = GpxWriter(creator)

    override fun export(ctx: Context, outFile: File, items: List<Track>, collectionName: String?): File {

        // An empty list throws IllegalArgumentException before the file is opened.
        if (items.isEmpty()) throw IllegalArgumentException("Track must not be null!")

        val size = items.size
        // One track uses its name, or "Track" when trackInfo or its name is null; three tracks
        // give "3 Tracks".
        val trackName = if (size == 1) items.first().trackInfo?.name
                ?: "Track" else "$size Tracks"

        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write(gpxWriter.buildGpx10(trackName))

            for (trackIdx in 0 until size) {
                val trk = items[trackIdx]
                val trackPoints = TrackPointUtils.getTrackPoints(trk)
                // The skip happens before the trk tag opens, so no empty track element is written.
                if (trackPoints == null || trackPoints.isEmpty()) {
                    continue
                }

                writer.write(XmlWriter.openTagLine("trk"))
                trk.trackInfo?.let {
                    // Blank names and descriptions are left out; the others are trimmed and
                    // escaped.
                    it.name?.let { name ->
                        if (name.isNotBlank()) {
                            writer.write(XmlWriter.element("name", XmlWriter.escape(name.trim())))
                        }
                    }

                    it.description?.let { desc ->
                        if (desc.isNotBlank()) {
                            writer.write(XmlWriter.element("desc", XmlWriter.escape(desc.trim())))
                        }
                    }
                }
                writer.write(XmlWriter.openTagLine("trkseg"))

                val coordAttributes = arrayOf("lat", "lon")

                for (point in trackPoints) {
                    val coords = arrayOf(
                            GeoMath.formatCoords(point.latitude),
                            GeoMath.formatCoords(point.longitude)
                    )
                    writer.write(XmlWriter.startTag("trkpt", coordAttributes, coords))
                    // Elevation and speed are written for every point, even when zero.
                    writer.write(XmlWriter.element("ele", GeoMath.formatAltitude(point.altitude.toDouble())))
                    // Only positive times are written; 0 and negative values are treated as no
                    // time.
                    if (point.time > 0L) {
                        writer.write(XmlWriter.element("time", Iso8601Utils.formatUtc(point.time)))
                    }
                    writer.write(XmlWriter.element("speed", GeoMath.formatSpeed(point.speed.toDouble())))
                    writer.write(XmlWriter.closeTag("trkpt"))
                }

                writer.write(XmlWriter.closeTag("trkseg"))
                writer.write(XmlWriter.closeTag("trk"))
            }

            writer.write(XmlWriter.closeTag("gpx"))
        }

        return outFile
    }
}
