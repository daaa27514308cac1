package app.info

import android.content.Context
import app.geo2.GeometryStore
import java.io.File

/**
 * Interface for exporting objects to disk.
 */
interface FeatureExporter {

    /**
     * Writes item to outFile and returns the file that was written.
     */
    fun write(ctx: Context, outFile: File, item: GeometryStore): File
}
