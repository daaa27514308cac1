package com.miberen.mapapp

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.track.Waypoint
import java.io.File

/**
 * ViewModel to maintain export state.
 */
class ExportStateViewModel : ViewModel() {

    var flag: Boolean = false
    var file: File? = null
    var uri: Uri? = null
    var cache: Waypoint? = null

    /**
     * Resets every field to its initial value so the model can serve the next export.
     */
    fun clear() {
        cache = null
        file = null
        uri = null
        flag = false
    }
}
