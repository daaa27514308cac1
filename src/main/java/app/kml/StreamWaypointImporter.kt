package app.kml

import android.content.Context
import java.io.InputStream

/**
 * Trivial importer that handles a csv stream opened for reading
 */
class StreamWaypointImporter : TrackReader() {
    override fun parseStream(ctx: Context, listener: TrackParseListener, `is`: InputStream?, elementListener: ElementListener?) {
        // A null stream reports nothing; otherwise each parsed CSV waypoint goes to the listener
        // in order.
        if (`is` == null) return
        val wpReader = CsvWaypointReader()
        val waypoints = wpReader.parse(`is`)
        for (wp in waypoints) {
            listener.onWayPointParsed(wp)
        }
    }
}
