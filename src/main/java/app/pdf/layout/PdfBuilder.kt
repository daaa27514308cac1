/*
 * Builds a color A4 PDF at 300 dpi with no margins using Android's PrintedPdfDocument, one PdfPage
 * at a time. Each addPage first finishes the open page by drawing its tree onto the page canvas
 * and handing the page back to the document. saveToFile finishes the last page, writes the
 * document and closes it.
 */
package app.pdf.layout

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import app.pdf.layout.PdfPage.PageFormat
import java.io.File
import java.io.FileOutputStream

class PdfBuilder(ctx: Context) {

    private val document: PrintedPdfDocument = PrintAttributes.Builder()
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("res1", "print", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
            .let { attr -> PrintedPdfDocument(ctx, attr) }

    private var currentPage: PdfPage? = null

    val pages = ArrayList<PdfPage>()

    private fun finishCurrentPage() {
        currentPage?.apply {
            this.layout()                                        // init layout
            val pageCanvas = this.pdfDocumentPage.canvas         // get the canvas
            this.draw(pageCanvas)                                // finally draw
            document.finishPage(this.pdfDocumentPage)     // append pdf page to document
        }
    }

    fun addPage(pageFormat: PageFormat): PdfPage {
        val width: Int = pageFormat.pageWidth
        val height: Int = pageFormat.pageHeight
        // Page numbers start at 1 and follow the order in which pages are added.
        val pageNumber = pages.size + 1
        val data = PdfDocument.PageInfo.Builder(width, height, pageNumber).create()
        // The previous page must be finished before startPage, since a PdfDocument keeps only one
        // page open at a time.
        finishCurrentPage()

        val page = document.startPage(data)
        val pdfPage = PdfPage(page, pageFormat)
        // The page has no parent, so its layout methods return early. These two assignments alone
        // give it its size, with left and top staying 0.
        pdfPage.right = pageFormat.pageWidth
        pdfPage.bottom = pageFormat.pageHeight
        pages.add(pdfPage)
        currentPage = pdfPage

        return pdfPage
    }

    fun saveToFile(pdfFile: File) {
        finishCurrentPage()

        try {
            FileOutputStream(pdfFile).use { document.writeTo(it) }
        } finally {
            // Closing in finally releases the document even when writing fails, after which the
            // builder can no longer add or save pages.
            document.close()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()

        for (p in pages) {
            sb.append(p.toString())
            sb.append("\n")
        }

        return sb.toString()
    }

}
