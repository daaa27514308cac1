package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.geo.ShareUtils
import app.pdf.layout.PdfBuilder
import com.miberen.mapapp.ResultCallbacks.OnResultListener
import java.io.File

/**
 * Function object used as callback after the PDF has been created.
 */
class PdfExportCallback(private val print: Boolean, private val trackDetails: TrackDetailsFragment, private val context: Context) : OnResultListener {

    override fun onResult(success: Boolean, pdfDoc: PdfBuilder, pdfFile: File) {

        // success is not read; pages.first() throws NoSuchElementException if the document has no
        // pages.
        if (print) {
            // render the first page, the map is restored afterwards
            PdfPageTask(
                trackDetails.requireActivity(),
                pdfDoc.pages.first(),
                MapRefreshCallback(trackDetails)
            ).execute()

        } else {
            // open the created file with a chooser
            val shareUri = ShareUtils.getShareUri(context, pdfFile)

            val sendIntent = Intent(Intent.ACTION_VIEW).apply {
                // Lets the chosen viewer read the shared content URI without its own permission to
                // the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // setData would clear the type, so both are set together.
                setDataAndType(shareUri, "application/pdf")
                // The URI is also sent as EXTRA_STREAM for receivers that read the extra instead
                // of the data.
                putExtra(Intent.EXTRA_STREAM, shareUri)
            }
            trackDetails.startActivity(
                Intent.createChooser(
                    sendIntent,
                    trackDetails.getString(R.string.open_with)
                )
            )
            Toast.makeText(context, pdfFile.absolutePath, Toast.LENGTH_LONG).show()
            // The non-print branch restores overlays and button at once; the print branch does it
            // through MapRefreshCallback.
            trackDetails.mapFrag.showControls()
            trackDetails.btCollapseExpandWalk.visibility = View.VISIBLE
        }
    }
}
