/*
 * Keeps a vector overlay and a cluster overlay across configuration changes, and clears
 * dataStore's clusters when cleared.
 */
package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.overlay.ClusterOverlay
import app.overlay.VectorOverlay

class OverlayViewModel(app: Application) : AndroidViewModel(app) {

    init {
        addCloseable { dataStore?.clearClusters() }
    }

    var overlayStore: VectorOverlay? = null
    var dataStore: ClusterOverlay? = null

    companion object
}
