package com.miberen.mapapp

import androidx.lifecycle.ViewModel

class MapViewModel: ViewModel() {
    /**
     * Auto-centering starts enabled. Kept in a ViewModel so it survives configuration changes.
     */
    var autoCenter = true

    /**
     * Whether the map's data-field panel (MapFragment) shows its expanded child.
     */
    var isExpanded = false
}
