package com.miberen.mapapp.geodata

import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

/**
 * Stands in for the device's native PDF writer, which Robolectric lacks: pages start and finish,
 * and writeTo writes a plain PDF with one page object of the page's size per finished page, whose
 * content stream shows the texts drawn on the page's canvas, one "(text) Tj" line each.
 */
@Implements(PdfDocument::class)
class PdfDocumentShadow {

    @RealObject
    private lateinit var real: PdfDocument

    private val pages = ArrayList<IntArray>()
    private val texts = ArrayList<List<String>>()

    @Implementation
    fun nativeCreateDocument(): Long = nextId++

    /** Keeps the page's drawn texts before the real finishPage releases its canvas. */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        texts.add((0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text })
        Shadow.directlyOn<Unit, PdfDocument>(real, PdfDocument::class.java, "finishPage", ClassParameter.from(PdfDocument.Page::class.java, page))
    }

    @Implementation
    fun nativeFinishPage(doc: Long) {
        pages.add(open.remove(doc)!!)
    }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val objs = ArrayList<String>()
        objs.add("<< /Type /Catalog /Pages 2 0 R >>")
        objs.add("<< /Type /Pages /Kids [" + pages.indices.joinToString(" ") { "${it + 3} 0 R" } + "] /Count ${pages.size} >>")
        pages.forEachIndexed { i, it -> objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it[0]} ${it[1]}] /Contents ${pages.size + i + 3} 0 R >>") }
        texts.forEach { lines ->
            val content = lines.joinToString("\n", "BT\n", "\nET") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj" }
            objs.add("<< /Length ${content.toByteArray().size} >>\nstream\n$content\nendstream")
        }
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.toString().toByteArray().size.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.toString().toByteArray().size
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(sb.toString().toByteArray())
    }

    @Implementation
    fun nativeClose(doc: Long) {
        pages.clear()
        texts.clear()
    }

    companion object {
        private var nextId = 1L
        private val open = HashMap<Long, IntArray>()

        /** One page is open at a time; the document id also serves as its canvas handle (never 0). */
        @JvmStatic
        @Implementation
        fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long {
            open[doc] = intArrayOf(w, h)
            return doc
        }
    }
}
