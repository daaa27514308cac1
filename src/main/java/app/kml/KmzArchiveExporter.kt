package app.kml

import android.content.Context
import app.track.Track
import java.io.File

abstract class KmzArchiveExporter(private val kmlTrackWriter: SingleFileExporter<Track>) : SingleFileExporter<Track>() {

    override fun export(ctx: Context, outFile: File, items: List<Track>, collectionName: String?): File {
        // The intermediate doc.kml is written to the cache dir, so no file beside outFile is
        // replaced. writeKmz deletes it once it is zipped.
        val kmlFile = File(ctx.cacheDir, "doc.kml")
        kmlTrackWriter.export(ctx, kmlFile, items)
        KmlDocumentWriter.writeKmz(kmlFile, outFile)
        return outFile
    }
}
