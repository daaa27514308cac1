package app.kml

import android.content.Context
import app.track.Route
import java.io.File

/**
 * Routes written as KML by [KmlExporter2] and then packed into a KMZ.
 */
class KmlTrackWriter : SingleFileExporter<Route>() {

    override fun export(ctx: Context, outFile: File, items: List<Route>, collectionName: String?): File {
        // The intermediate doc.kml sits beside outFile; writeKmz deletes it once it is zipped.
        val kmlFile = File(outFile.parentFile, "doc.kml")
        KmlExporter2().export(ctx, kmlFile, items, collectionName)
        KmlDocumentWriter.writeKmz(kmlFile, outFile)
        return outFile
    }
}
