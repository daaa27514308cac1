package wizard

import app.geo.WmsBboxFormatter
import app.wms.WmsCapabilities
import com.miberen.mapapp.CustomWMSTiledMapLayer

/**
 * Fragment view model for wizard's fragments.
 */
class WmsCapsViewModel : WizardViewModel() {

    /**
     * The capabilities read by the [WmsCapsInputFragment], stored here so that other
     * fragments can access the info.
     */
    var capsInfo: WmsCapabilities? = null

    /**
     * The URL the [capsInfo] was fetched from.
     */
    var url: String? = null

    /**
     * Settings of the WMS layer.
     */
    var layerSettings: CustomWMSTiledMapLayer.WmsExtra? = null

    /**
     * A sample layer.
     */
    var layer: CustomWMSTiledMapLayer? = null

    /**
     * @return The GetMap URL, taken from the [capsInfo] or else derived from the [url].
     */
    val getMapUrl: String?
        get() {
        var result = capsInfo?.let { WmsBboxFormatter.getGetMapUrl(it) }
        // The URL is used only when the capabilities give no GetMap URL. A null or blank URL leaves
        // the result null.
        if (result == null) {
            url?.let {
                if (!it.isBlank()) {
                    result = WmsBboxFormatter.stripQuery(it)
                }
            }
        }
        return result
    }

    /**
     * @return True if the capability section of the [capsInfo] holds a non-empty
     * collection of usable CRS codes. False otherwise.
     */
    fun hasLayers(): Boolean {
        // A missing capsInfo, capability section or CRS collection all give false, as does an
        // empty collection.
        return capsInfo?.capability?.getUsableCrs().let {
            it?.isNotEmpty() == true
        }
    }
}
