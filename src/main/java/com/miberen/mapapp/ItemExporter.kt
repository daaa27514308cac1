package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Exports the items with the given IDs into toDir in the chosen format.
 */
interface ItemExporter {
    // returns the file the items were exported to.
    fun exportItems(ctx: Context, format: ShareUtils.ExportFormat, toDir: File, exportName: String?, itemIDs: LongArray) : File?
}
