package app.geo

import com.miberen.mapapp.TileMath

/**
 * Holder for commonly used helper instances.
 */
class AppDependencies {
    /**
     * Both instances are created eagerly with each AppDependencies object.
     */
    private val tileMath = TileMath()

    private val geodesicCalculator = GeodesicCalculator.VincentyCalculator()
}
