package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Exports the items with the given IDs into toDir in the chosen format.
 */
interface TrackChangeTarget {
    // returns the file the items were exported to.
    fun exportItems(ctx: Context, format: ExportFormats.ExportFormat, toDir: File, exportName: String, itemIDs: LongArray) : File
}
