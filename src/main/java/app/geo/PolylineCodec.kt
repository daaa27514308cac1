package app.geo

import app.track.GeoPoint
import app.track.GeoPoint2

/**
 * Encodes and decodes polylines in the encoded polyline format.
 */
class PolylineCodec {

    companion object {

        private val helper = GeoDistance()
    }

    private fun encodeSignedValue(builder: StringBuilder, i: Int) {
        // Zigzag step: shifting left and inverting negatives maps 0, -1, 1, -2 to 0, 1, 2, 3, so
        // small magnitudes of either sign stay short.
        val shifted = i shl 1    // multiply by 2
        val unsigned = (if (shifted < 0) (shifted.inv()) else shifted)
        encodeUnsignedValue(builder, unsigned)
    }

    private fun encodeUnsignedValue(builder: StringBuilder, v: Int) {
        var shifted = v
        while (shifted >= 32) {
            // Emits 5-bit chunks, lowest first; 32 marks that more chunks follow and 63 moves each
            // into printable ASCII, e.g. 5 becomes 'D'.
            builder.append(((32 or (shifted and 31)) + 63).toChar())
            shifted = shifted shr 5
        }
        shifted += 63
        builder.append(shifted.toChar())
    }

    /**
     * Decodes an encoded polyline.
     *
     * @param encoded the polyline to decode as a [String].
     * @param includesElevation whether each point also carries an encoded altitude value.
     *
     * @return the decoded [List] of [GeoPoint] points
     */
    fun decode(encoded: String, includesElevation: Boolean = false): ArrayList<GeoPoint> {
        val poly = ArrayList<GeoPoint>()
        val len = encoded.length

        var index = 0
        var lat = 0
        var lng = 0
        var alt = 0

        while (index < len) {
            // parse latitude
            var shift = 0
            var result = 0
            while (true) {
                // Each char minus 63 holds 5 data bits plus the continuation bit 32; a value ends
                // at the first char below 32. A truncated string throws once index runs past the
                // end.
                val b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
                if (b < 32)
                    break
            }
            // Odd results are negative deltas; this undoes the zigzag mapping.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
            // Values are deltas from the previous point, so the string must be decoded from the
            // start in order.
            lat += dlat

            // parse longitude
            shift = 0
            result = 0
            while (true) {
                val b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
                if (b < 32)
                    break
            }
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            if (includesElevation) {
                // parse altitude
                shift = 0
                result = 0
                while (true) {
                    val b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                    if (b < 32)
                        break
                }
                val dalt = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                alt += dalt
                val p = GeoPoint(lat / 1E5, lng / 1E5, alt / 100f) // altitude is in cm, not m
                poly.add(p)
            } else {
                val p = GeoPoint(lat / 1E5, lng / 1E5)
                poly.add(p)
            }
        }

        return poly
    }

    fun encodePolyline(poly: List<GeoPoint2>): String {
        if (poly.isEmpty()) {
            return ""
        }

        return encodePolylineWithElevation(poly, false)
    }

    fun encodePolylineWithElevation(poly: List<GeoPoint2>, includeElevation: Boolean): String {
        val sb = StringBuilder()
        var newX: Int
        var newY: Int
        var lastX = 0
        var lastY = 0
        var lastAltitude = 0
        var newAltitude: Int
        for (gp in poly) {
            // Coordinates become integer 1e-5 degrees; round picks the nearest integer, so
            // -0.000001 becomes 0.
            newX = Math.round(gp.latitude * 1E5).toInt()
            // The first point is encoded against 0, every later one as a delta to its predecessor.
            encodeSignedValue(sb, newX - lastX)
            newY = Math.round(gp.longitude * 1E5).toInt()
            encodeSignedValue(sb, newY - lastY)

            if (includeElevation) {
                // Points failing isValid() get a zero altitude delta, and lastAltitude keeps the
                // previous value.
                if (gp.isValid) {
                    newAltitude = Math.floor(gp.altitude * 100.0).toInt()
                    encodeSignedValue(sb, newAltitude - lastAltitude)
                    lastAltitude = newAltitude
                } else {
                    encodeSignedValue(sb, 0)
                }
            }

            lastY = newY
            lastX = newX
        }

        return sb.toString()
    }
}
