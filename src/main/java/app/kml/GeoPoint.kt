/*
 * Holds a latitude, a longitude and an optional elevation; assigning elevation sets hasElevation,
 * and nothing clears it again.
 */
package app.kml

class GeoPoint {

    var latitude: Double = 0.0

    var longitude: Double = 0.0

    var hasElevation: Boolean = false
        private set

    var elevation: Double = 0.0
        set(value) {
            field = value
            hasElevation = true
        }

    constructor() {}

    constructor(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
    }
}
