/*
 * Turns the current map view into a bitmap the size of the view, either to print it or to save it
 * as a PNG file. Each function launches a coroutine on the main dispatcher, runs the snapshot work
 * on the IO dispatcher, and checks that the activity is still alive before touching the UI.
 * Failures are logged and shown as a toast with the exception's message.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import app.dialog.ItemPickerDialog
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ScreenUtils
import app.geo.getErrorMessage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Print the current map.
 */
fun BaseMapActivity.printMap() {
    // This scope is not tied to the activity's lifecycle, which is why the activity is checked for
    // liveness after the IO step.
    CoroutineScope(Dispatchers.Main).launch {

        var error: Exception? = null

        val bm = withContext(Dispatchers.IO) {
            try {
                val view = mapView as View
                // A view that has not been laid out has width or height 0, so createBitmap throws;
                // the catch turns this into an error toast.
                val bm = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                mapView.snapshot(bm)
                bm
            } catch (e: Exception) {
                AppLog.logError(e)
                error = e
                null
            }
        }

        if (DeviceUtils.isActivityAlive(this@printMap)) {
            if (bm != null) {
                val printHelp = PrintHelper(this@printMap)
                printHelp.scaleMode = PrintHelper.SCALE_MODE_FIT
                // The bitmap is recycled in the callback that runs once printing is finished.
                printHelp.printBitmap(getString(R.string.map), bm) {
                    bm.recycle()
                }
            } else {
                Toast.makeText(this@printMap, error?.getErrorMessage(this@printMap), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

fun BaseMapActivity.renderMapAsync(outFile: File) {
    // Orientation stays locked for the whole render and is unlocked after the IO step, whether it
    // succeeded or not.
    ScreenUtils.setOrientationLock(this, true)

    CoroutineScope(Dispatchers.Main).launch {
        val view = mapView as View
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                ?: return@launch

        var error: Exception? = null
        val result = withContext(Dispatchers.IO) {
            try {
                mapView.snapshot(bitmap)
                // `use` closes the stream even when compress throws. The quality value 100 has no
                // effect on lossless PNG output.
                FileOutputStream(outFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                bitmap.recycle()
                true
            } catch (e: Exception) {
                AppLog.logError(e)
                error = e
                false
            }
        }
        ScreenUtils.setOrientationLock(this@renderMapAsync, false)
        if (DeviceUtils.isActivityAlive(this@renderMapAsync)) {
            if (result) {
                // On success, a picker is offered with a send option and an open-folder option,
                // tagged with action code 323.
                val dlg = ItemPickerDialog()
                val bundle = Bundle()
                bundle.putInt("action", 323)
                bundle.putStringArray("slct.arr", arrayOf(
                        getString(R.string.send_to_),
                        getString(R.string.open_dir)
                ))
                dlg.arguments = bundle
                DialogHelper.showInActivity(this@renderMapAsync, dlg)
            } else {
                Toast.makeText(this@renderMapAsync, error?.getErrorMessage(this@renderMapAsync), Toast.LENGTH_SHORT).show()
            }
        }

    }
}
