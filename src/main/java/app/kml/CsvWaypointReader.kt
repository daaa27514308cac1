/*
 * Turns a text stream into waypoints, one candidate per line. Each line is split on the separator,
 * and field i goes to the WaypointBuilder setter chosen by the column at position i. Only lines
 * that give a name plus both coordinates become waypoints. A bad number ends that line early, and
 * a bad time falls back to the current clock. Any other exception drops just that line after it is
 * logged.
 */
package app.kml

import app.geo.AppLog
import app.geo.Iso8601Utils
import app.track.Waypoint
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException

/**
 * Reads waypoints from separator-delimited text lines.
 *
 */
class CsvWaypointReader {

    /**
     * Column order expected in each line; field index i is interpreted as columns[i].
     */
    private val columns: Array<ExportColumns.Column>
    private val separator: String

    init {
        // Fixed in init; parse has no parameter to change the separator.
        this.separator = ";"
        this.columns = ExportColumns.allColumns
    }

    /**
     * Reads to the end of the stream and closes the reader, and with it the stream, through use.
     * Returns an empty list for empty input or when no line is complete.
     */
    fun parse(inStream: InputStream): ArrayList<Waypoint> {
        val res = ArrayList<Waypoint>()
        val brdRdr = BufferedReader(InputStreamReader(inStream))

        brdRdr.use {
            val lines = it.lineSequence()
            for (line in lines) {
                // A fresh builder per line, so no value carries over from the previous line.
                val wpBuilder = WaypointBuilder()

                try {
                    // split keeps empty fields, so "a;;b" yields three fields and field positions
                    // stay aligned with columns.
                    val wpAttrs = line.split(separator)

                    for ((idx, attr) in wpAttrs.withIndex()) {

                        // Fields past the known columns are ignored: if columns held 7 entries,
                        // fields 7 and 8 of a 9-field line would be skipped.
                        if (idx < columns.size) {
                            when (columns[idx]) {
                                ExportColumns.Column.Name -> wpBuilder.setName(attr.trim())
                                ExportColumns.Column.Description -> wpBuilder.setDescription(attr.trim())
                                // The text "NaN" parses but leaves the latitude NaN, so such a
                                // line still fails isComplete. A parse failure ends the line with
                                // latitude unset, so the line is dropped.
                                ExportColumns.Column.Latitude -> {
                                    try {
                                        wpBuilder.setLatitude(attr.toDouble())
                                    } catch (e: NumberFormatException) {
                                        break // stop reading further columns of this line
                                    }
                                }
                                ExportColumns.Column.Longitude -> {
                                    try {
                                        wpBuilder.setLongitude((attr.toDouble()))
                                    } catch (e: NumberFormatException) {
                                        break // stop reading further columns of this line
                                    }
                                }
                                // An unparsable altitude ends the line. If name and coordinates
                                // came from earlier fields, the line is still kept, without
                                // altitude.
                                ExportColumns.Column.Altitude -> {
                                    try {
                                        wpBuilder.setAltitude(attr.toFloat())
                                    } catch (e: NumberFormatException) {
                                        break // stop reading further columns of this line
                                    }
                                }
                                ExportColumns.Column.Time -> {
                                    try {
                                        // Time is the parsed instant in epoch milliseconds. A
                                        // ParseException substitutes the current time instead of
                                        // ending the line; other exceptions reach the outer catch
                                        // and drop the line.
                                        wpBuilder.setTime(Iso8601Utils.parseIso8601(attr).time)
                                    } catch (e: ParseException) {
                                        wpBuilder.setTime(System.currentTimeMillis())
                                    }
                                }
                                ExportColumns.Column.IconId -> {
                                    try {
                                        wpBuilder.setIconId(attr.toInt())
                                    } catch (e: NumberFormatException) {
                                        break // stop reading further columns of this line
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }

                    // Lines missing a name or either coordinate, blank lines included, are skipped
                    // without logging.
                    if (wpBuilder.isComplete()) {
                        res.add(wpBuilder.build())
                    }


                } catch (e: Exception) {
                    // Logging and continuing means one failing line does not abort the rest of the
                    // read.
                    AppLog.logError(e)
                }
            }
        }

        return res
    }

    /**
     * Helper class to build waypoints.
     */
    private class WaypointBuilder {

        private var name: String? = null
        /**
         * NaN marks an unset coordinate for isComplete, since 0.0 is a valid coordinate.
         */
        private var latitude = Double.NaN
        private var longitude = Double.NaN
        private var description: String? = null
        /**
         * A separate flag is needed because 0f is a valid altitude and cannot mean unset.
         */
        private var hasAltitude = false
        private var altitude = 0f
        /**
         * Stays 0 when the line has no Time column.
         */
        private var time = 0L
        private var iconId = 0

        fun isComplete(): Boolean {
            return name != null && !latitude.isNaN() && !longitude.isNaN()
        }

        fun setAltitude(alt: Float) {
            this.hasAltitude = true
            this.altitude = alt
        }

        fun setDescription(desc: String) {
            description = desc
        }

        fun setIconId(id: Int) {
            iconId = id
        }

        fun setLatitude(lat: Double) {
            latitude = lat
        }

        fun setLongitude(lon: Double) {
            longitude = lon
        }

        fun setName(n: String) {
            name = n
        }

        fun setTime(t: Long) {
            time = t
        }

        /**
         * Applies the description and altitude only when they were set; the icon id is stored in
         * the waypoint's index field.
         */
        fun build(): Waypoint {
            val wp = Waypoint(name ?: "", latitude, longitude, time)
            if (description != null) {
                wp.description = description!!
            }
            if (hasAltitude) {
                wp.setAltitude(altitude)
            }
            wp.index = iconId

            return wp
        }
    }
}
