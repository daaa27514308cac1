/*
 * Serialises a GeometryStore with toGeoJson and writes the resulting text to outFile, replacing
 * its contents, then returns that same file; use closes the writer even when writing fails.
 */
package app.info

import android.content.Context
import app.geo2.GeometryStore
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class GeoJsonExporter : FeatureExporter {

    override fun write(ctx: Context, outFile: File, item: GeometryStore): File {
        val json = item.toGeoJson().toString()

        BufferedWriter(OutputStreamWriter(FileOutputStream(outFile))).use {
            it.write(json)
        }

        return outFile
    }
}
