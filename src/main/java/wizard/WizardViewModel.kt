/*
 * Holds one nullable LayerManager.LayerInfo, null until a caller assigns it.
 */
package wizard

import androidx.lifecycle.ViewModel
import app.layers.LayerManager

open class WizardViewModel : ViewModel() {

    /**
     * The stored state.
     */
    var state: LayerManager.LayerInfo? = null
}
