/*
 * Acts as the root group of one PDF page. Its margins are zeroed and it keeps padding 3, and
 * toBitmap renders the same tree into an ARGB bitmap of the page size.
 */
package app.pdf.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.view.ViewGroup

class PdfPage(val pdfDocumentPage: PdfDocument.Page,
              private val pageFormat: PageFormat
) : LayoutGroup() {

    /**
     * Sizes are in PostScript points (1/72 inch), the unit PdfDocument page sizes use.
     */
    enum class PageFormat(val pageWidth: Int, val pageHeight: Int) {
        A4Portrait(595, 842),
        A4Landscape(842, 595)
    }

    init {
        widthSpec = ViewGroup.LayoutParams.MATCH_PARENT
        heightSpec = ViewGroup.LayoutParams.MATCH_PARENT

        marginTop = 0
        marginBottom = 0
        marginStart = 0
        marginEnd = 0
        padding = 3
    }

    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(pageFormat.pageWidth, pageFormat.pageHeight, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }
}
