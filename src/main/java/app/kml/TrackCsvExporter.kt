/*
 * Writes the points of one or more tracks into a single semicolon-separated file. The file starts
 * with a header row of ExportColumns titles, then has one row per point with latitude, longitude,
 * altitude and time in trackColumns order. Points of all tracks are joined into one list first, so
 * nothing in the file marks where one track ends.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.Iso8601Utils
import app.geo.TrackPointUtils
import app.kml.ExportColumns.Column
import app.track.Track
import app.track.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Export a Track to a csv file
 */
class TrackCsvExporter : SingleFileExporter<Track>() {
    private val newLine = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns: Array<Column> = ExportColumns.trackColumns

    /**
     * Export a list of Tracks to a single file as CSV
     * @param outFile the file to write
     */
    override fun export(ctx: Context, outFile: File, items: List<Track>, collectionName: String?): File {
        val points = ArrayList<TrackPoint>()
        for (track in items) {
            val pts = TrackPointUtils.getTrackPoints(track)
            // A track whose getTrackPoints result is null adds no rows and does not stop the
            // export.
            if (pts != null) points.addAll(pts)
        }
        BufferedWriter(FileWriter(outFile)).use { bWriter ->
            val numColumns = columns.size
            // print the column headers
            for (i in columns.indices) {
                bWriter.write(ExportColumns.columnTitle(ctx, columns[i]))
                // A separator follows every column but the last, and a newline follows the last,
                // so four columns give three semicolons per line.
                val separatorOrNewline = if (i < numColumns - 1) separator else newLine
                bWriter.write(separatorOrNewline)
            }
            // print the lines
            for (p in points) {
                // write ordered columns
                for (i in 0 until numColumns) {
                    when (columns[i]) {
                        Column.Latitude -> bWriter.write(GeoMath.formatCoords(p.latitude))
                        Column.Longitude -> bWriter.write(GeoMath.formatCoords(p.longitude))
                        // Altitude is widened to Double for formatAltitude, and time is written as
                        // UTC ISO 8601 text.
                        Column.Altitude -> bWriter.write(GeoMath.formatAltitude(p.altitude.toDouble()))
                        Column.Time -> bWriter.write(Iso8601Utils.formatUtc(p.time))
                        else -> {}
                    }
                    val separatorOrNewline = if (i < numColumns - 1) separator else newLine
                    bWriter.write(separatorOrNewline)
                }
            }
        }
        return outFile
    }
}
