package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Interface for any map file format.
 */
interface MapFileFormat {

    /**
     * @return The name of the map-file format in a short form.
     */
    fun getFormatName(): String

    /**
     * Creates a tile source for the given map file.
     */
    fun openMapFile(
        ctx: Context,
        mapFile: File,
        projectionRegistry: ProjTransformer
    ): TileSourceBase

    /**
     * @return The supported file-name extensions.
     */
    fun getSupportedExtensions(): Array<String>?

    /**
     * The defaults describe a successful import with no error message.
     */
    class ImportResult(val successful: Boolean = true, val errMsg: String? = null) {
        val isSuccessful: Boolean
            get() = successful
    }
}
