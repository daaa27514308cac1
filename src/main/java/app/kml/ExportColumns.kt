/*
 * Defines the set of export columns, maps each column to a header title, and fixes which columns
 * the CSV exporters write and in what order.
 */
package app.kml

import android.content.Context
import com.miberen.mapapp.R

/**
 * Constants and methods for columns used by exports
 */
object ExportColumns {

    enum class Column {
        Name, Description, Latitude, Longitude, Altitude, Time, IconId, UTM
    }

    /**
     * Return the title of the given column
     */
    fun columnTitle(ctx: Context, col: Column): String {
        // The first six titles come from string resources and follow the app's locale. IconId and
        // UTM are fixed literals.
        return when (col) {
            Column.Name -> ctx.getString(R.string.name)
            Column.Description -> ctx.getString(R.string.description)
            Column.Latitude -> ctx.getString(R.string.latitude)
            Column.Longitude -> ctx.getString(R.string.longitude)
            Column.Altitude -> ctx.getString(R.string.altitude)
            Column.Time -> ctx.getString(R.string.time)
            Column.IconId -> "IconId"
            Column.UTM -> "UTM"
        }
    }

    /**
     * Array order is the left-to-right column order of the waypoint CSV, from Name to UTM.
     * trackColumns keeps only position, altitude and time.
     */
    val allColumns: Array<Column> =
            arrayOf<Column>(Column.Name, Column.Description, Column.Latitude, Column.Longitude, Column.Altitude, Column.Time, Column.IconId, Column.UTM)

    val trackColumns: Array<Column> = arrayOf(Column.Latitude, Column.Longitude, Column.Altitude, Column.Time)
}
