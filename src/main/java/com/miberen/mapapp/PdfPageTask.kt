/*
 * Renders a PDF page to a bitmap through PrintBitmapTask, then notifies the caller.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.pdf.layout.PdfPage
import app.asynctask.PrintBitmapTask

class PdfPageTask(
    fragAct: FragmentActivity,
    private val pdfPage: PdfPage,
    private val finishedCallback: () -> Unit
) : PrintBitmapTask(fragAct) {

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)

        // Runs after the parent's handling, even when the bitmap is null.
        finishedCallback()
    }

    override fun createBitmap(): Bitmap {
        return pdfPage.toBitmap()
    }
}
