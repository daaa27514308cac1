/*
 * Holds the waypoint, file, URI and photo-picked flag of one export across configuration changes;
 * clear() resets all four to their empty defaults.
 */
package com.miberen.mapapp

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.track.Waypoint
import java.io.File

/**
 * ViewModel to maintain export state.
 */
class ExportStateViewModel : ViewModel() {

    var photoPicked: Boolean = false
    var file: File? = null
    var uri: Uri? = null
    var waypoint: Waypoint? = null

    fun clear() {
        waypoint = null
        file = null
        uri = null
        photoPicked = false
    }
}
