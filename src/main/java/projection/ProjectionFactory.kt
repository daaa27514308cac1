package projection

import app.track.SrsBounds

object ProjectionFactory {
    val instance get() = this
    /**
     * Create a projection instance for a given EPSG code.
     *
     * @param epsgCode The projection's EPSG code.
     */
    fun createProjection(epsgCode: Int): Projection? = if (epsgCode == 3395) {
        // Corners are given with the lower y above the upper y; Proj4Projection sorts them with
        // min/max.
        val bs = SrsBounds(
                -20037508.3427892439067364, 20037508.3427892439067364,
                20037508.3427892439067364, -20037508.3427892439067364, 3395
        )
        Proj4Projection(3395, bs)
    } else when (epsgCode) {
        // 900913 gets the same projection, which reports epsg 3857.
        3857, 900913 -> WebMercatorProjection()
        4326 -> GeographicProjection()
        else -> null
    }
}
