/*
 * Lets an exporter write a single item by passing it to export as a one-element list.
 */
package app.kml

import android.content.Context
import com.miberen.mapapp.ExportTarget
import java.io.File

abstract class SingleFileExporter<T> : ExportTarget<T> {

    open fun exportToFile(ctx: Context, outFile: File, item: T) = export(ctx, outFile, listOf(item))
}
