package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Export engine interface.
 *
 * @param T The data class to export.
 */
interface ExportTarget<T> {
    /**
     * Export the given `T` type to a real file of the export engine type.
     *
     * @param ctx The context.
     * @param outFile The out file.
     * @param items The data to be exported.
     * @param collectionName The optional name of the collection.
     * @return The file which has been written, or null when nothing could be written.
     */
    fun export(ctx: Context, outFile: File, items: List<T>, collectionName: String? = null): File?

}
