package com.miberen.mapapp

import app.pdf.layout.PdfBuilder
import java.io.File

/**
 * Result callback methods.
 *
 */
abstract class ResultCallbacks<T> {
    /**
     * Hands back the builder and its output file together with the success flag.
     */
    interface OnResultListener {
        fun onResult(success: Boolean, res: PdfBuilder, pdfFile: File)
    }
}
