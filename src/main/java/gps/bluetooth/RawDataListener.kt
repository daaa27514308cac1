/*
 * Receives text lines one at a time, as NmeaLocationListener passes them on.
 */
package gps.bluetooth

interface RawDataListener {
    fun onLine(line: String)
}
