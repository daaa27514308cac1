/*
 * Adapts a CoordinatePlugin to the SearchProvider contract. The provider is enabled while the
 * plugin is not disabled, and a term the plugin parses becomes one coordinate result named with
 * the plugin's label.
 */
package geocode

import android.content.Context
import android.location.Location
import app.track.BoundingBox
import plugin.CoordinatePlugin

class CoordinatePluginSearchProvider(private val coordinatePlugin: CoordinatePlugin) : SearchProvider {

    override fun isEnabled(): Boolean {
        return !coordinatePlugin.isDisabled()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
                        lastKnownLocation: Location?): List<SearchResult>? {
        // parse fills this buffer, and it is read only when parse returns true.
        val latLon = DoubleArray(2)
        return if (coordinatePlugin.parse(searchTerm, latLon)) {
            val sr = SearchResult(coordinatePlugin.getLabel(ctx), searchTerm, latLon[0], latLon[1])
            sr.category = "Coordinate"
            mutableListOf(sr)
        } else null
    }
}
