/*
 * Passes each raw NMEA line on to an optional listener and feeds it to a parser. While the parser
 * reports a valid fix, it builds a Location from the parser's fields and hands it on.
 */
package gps.bluetooth

import android.location.Location
import app.location.LocationProvider
import com.miberen.mapapp.GpsNmeaParser

/**
 * Listener for NMEA messages which get translated into [Location] objects.
 */
class NmeaLocationListener(private val locationListener: LocationProvider.LocationUpdateListener, private val rawDataListener: RawDataListener? = null) : RawDataListener {

    private val parser = GpsNmeaParser()

    override fun onLine(line: String) {
        rawDataListener?.onLine(line)

        parser.parseNmeaSentence(line)

        // Checked after every line; altitude and accuracy are set only when the parser has them,
        // otherwise left at the Location defaults.
        if (parser.isFixValid) {
            val location = Location("BtGpsProvider")
            location.time = parser.lastFixTime
            location.latitude = parser.latitude
            location.longitude = parser.longitude
            if (parser.hasAltitude) {
                location.altitude = parser.altitude
            }
            if (parser.hasAccuracy) {
                location.accuracy = parser.accuracy.toFloat()
            }
            locationListener.locationUpdate(location)
        }
    }
}
