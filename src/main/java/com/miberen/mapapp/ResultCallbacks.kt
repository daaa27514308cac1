package com.miberen.mapapp

import android.content.Context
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

    /** Builds the document for [inputData] and saves it as [pdfFile]. */
    abstract fun createPdf(ctx: Context, inputData: T, pdfFile: File): PdfBuilder

    /** Like [createPdf], off the main thread; [cb] hears of the result. */
    abstract fun generatePdfAsync(ctx: Context, inputData: T, pdfFile: File, cb: OnResultListener)
}
