/*
 * Renders a bitmap off the main thread through the subclass's createBitmap, then hands it to
 * PrintHelper scaled to fit the page. The task registers itself as the print-finish callback, so
 * onFinish can recycle the bitmap held in the field. A null result shows an error toast instead of
 * printing.
 */
package app.asynctask

import android.graphics.Bitmap
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.print.PrintHelper
import com.miberen.mapapp.R

/**
 * Base implementation for AsyncTasks that create a bitmap and print it.
 */
abstract class PrintBitmapTask(ctx: FragmentActivity) : ProgressTask<Void, Void, Bitmap>(ctx, R.string.printProgressMessage, cancelable = false, indeterminate = true), PrintHelper.OnPrintFinishCallback {

    /**
     * Kept only so onFinish can recycle it; stays null when no bitmap arrived.
     */
    private var bitmap: Bitmap? = null

    override fun doInBackground(vararg param: Void?): Bitmap {
        return createBitmap()
    }

    /**
     * Creates the bitmap for the printing.
     */
    protected abstract fun createBitmap(): Bitmap

    override fun onPostExecute(result: Bitmap?) {
        // Removes the progress dialog and releases the orientation lock before the print UI opens.
        super.onPostExecute(result)

        if (result != null) {
            bitmap = result

            val printHelper = PrintHelper(getActivity())
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            printHelper.printBitmap(getString(R.string.printJobName), result, this)
        } else {
            Toast.makeText(getActivity(), getString(R.string.printErrorMessage), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFinish() {
        bitmap?.recycle()
    }
}
