/*
 * Supplies the GeoDistance that BoundingBox creates lazily on its first metre-size call.
 */
package app.track

import app.geo.GeoDistance

internal object ProjectionFactory : Function0<GeoDistance> {
    override fun invoke(): GeoDistance {
        return GeoDistance()
    }
}
