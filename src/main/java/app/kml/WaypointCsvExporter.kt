/*
 * Writes waypoints to a semicolon-separated file with one header row and one row per waypoint, in
 * allColumns order from Name to UTM. An empty list yields a file holding only the header. One UTM
 * converter and one GridReference buffer are kept as fields and reused for every row.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.GridReference
import app.geo.Iso8601Utils
import app.geo.UtmConverter
import app.kml.ExportColumns.Column
import app.track.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Export a list of waypoints to a csv file
 */
class WaypointCsvExporter : SingleFileExporter<Waypoint>() {
    private val newLine = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns: Array<Column> = ExportColumns.allColumns
    private val utmConverter = UtmConverter()
    private val utmBuffer = GridReference()


    /**
     * Export a list of waypoints to a single file as CSV
     * @param outFile the file to write
     * @param items a List of Waypoint, the list may be empty
     */
    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File {
        BufferedWriter(FileWriter(outFile)).use { bWriter ->
            val numColumns = columns.size
            // print the column headers
            for (i in columns.indices) {
                bWriter.write(ExportColumns.columnTitle(ctx, columns[i]))
                val separatorOrNewline = if (i < numColumns - 1) separator else newLine
                bWriter.write(separatorOrNewline)
            }
            // print the lines
            for (p in items) {
                // write ordered columns
                for (i in 0 until numColumns) {
                    when (columns[i]) {
                        Column.Name -> bWriter.write(p.name)
                        // A null description becomes an empty cell, so every row keeps the same
                        // column count.
                        Column.Description -> bWriter.write(p.description ?: "")
                        Column.Latitude -> bWriter.write(GeoMath.formatCoords(p.latitude))
                        Column.Longitude -> bWriter.write(GeoMath.formatCoords(p.longitude))
                        Column.UTM -> {
                            // UTM is derived from geoPoint, not from the latitude and longitude
                            // properties used for the two coordinate columns.
                            val point = p.geoPoint
                            // toUtm fills utmBuffer in place, and its text is written before the
                            // next row overwrites it.
                            utmConverter.toUtm(point.latitude, point.longitude, utmBuffer)
                            bWriter.write(utmBuffer.toString())
                        }
                        Column.Altitude -> bWriter.write(GeoMath.formatAltitude(p.altitude.toDouble()))
                        Column.Time -> bWriter.write(Iso8601Utils.formatUtc(p.time))
                        Column.IconId -> bWriter.write(p.index.toString())
                    }
                    // Eight columns give seven semicolons and a trailing newline per row.
                    val separatorOrNewline = if (i < numColumns - 1) separator else newLine
                    bWriter.write(separatorOrNewline)
                }
            }
        }
        return outFile
    }
}
