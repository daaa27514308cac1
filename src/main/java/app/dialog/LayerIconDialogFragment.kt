/*
 * Shows a circular rendered preview of one map layer and lets the user save it as a PNG icon or
 * share all saved icons as a zip. onCreate reads the layer id, zoom and GeoPoint and decides
 * whether a preview can be drawn. onCreateView renders a 168 by 168 preview into previewBitmap and
 * wires two buttons. Save writes previewBitmap into the thumbs directory with the "layer_icon_"
 * prefix, which the export task then filters on. Export zips those files plus a tab-separated list
 * of all layers into the shared directory and hands the zip to the share helper.
 */
package app.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import app.geo.PhotoUtils
import app.geo.ShareUtils
import app.geo.writeZipEntry
import app.layers.LayerManager
import app.track.GeoPoint
import com.miberen.mapapp.MapSnapshotRenderer
import com.miberen.mapapp.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialogFragment : DialogFragment() {

    companion object {
        const val ARG_LAYER_ID = "tc_id"

        const val ARG_ZOOM = "zoom"

        const val ARG_CACHE_PARAMS = "cp"


    }

    /**
     * Stays false when there are no arguments, so no preview is drawn and saving has nothing to
     * write.
     */
    private var canRender = false
    private var cacheParams: GeoPoint? = null
    private var zoom = 0
    /**
     * Null until a preview has been rendered; a save click does nothing while it is null.
     */
    private var previewBitmap: Bitmap? = null

    private var layerId = -1L

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        arguments?.let {
            cacheParams = it.getParcelable(ARG_CACHE_PARAMS)
            zoom = it.getInt(ARG_ZOOM)
            layerId = it.getLong(ARG_LAYER_ID)
            // Rendering needs all three arguments. getInt and getLong return 0 for a missing key,
            // so only an explicit -1 disables rendering through zoom or layerId.
            canRender = cacheParams != null && zoom != -1 && layerId != -1L
        }
    }

    /**
     * Packs the saved layer icons and a list of all layers into a zip file and shares it.
     */
    private class ZipLayerIconsTask(private val ctx: Context) : AsyncTask<Void, Void, File?>() {

        /**
         * Set in doInBackground and read in onPostExecute for the toast text.
         */
        private var lastError: Exception? = null

        /**
         * A failure while listing the thumbs directory skips all icons, but the zip still gets the
         * layer list. A failure while copying stops at that file and keeps the entries written
         * before it.
         */
        private fun writeLayerIcons(zos: ZipOutputStream) {
            val files = try {
                PhotoUtils.getThumbsDir(ctx).listFiles { dir, name -> isLayerIconFile(dir, name) }
            } catch (e: Exception) {
                AppLog.logError(e)
                return
            }

            try {
                for (file in files) {
                    // The stream is opened before putNextEntry, and use closes it once the copy
                    // ends.
                    val fis = FileInputStream(file)
                    zos.putNextEntry(ZipEntry(file.name))
                    fis.use {
                        it.copyTo(zos)
                    }
                    zos.closeEntry()
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }

        /**
         * Matches by name prefix only; it equals the prefix onSaveClick passes to getThumbFile.
         */
        private fun isLayerIconFile(baseDir: File, name: String): Boolean {
            return name.startsWith("layer_icon_")
        }

        /**
         * Close errors are only logged, so they never change the result of doInBackground.
         */
        private fun closeStream(zos: ZipOutputStream?) {
            try {
                zos?.close()
            } catch (e: IOException) {
                AppLog.logError(e)
            }
        }

        /**
         * Any exception while opening the stream, writing entries or querying layers stores the
         * error and returns null. The stream is closed in finally in both cases.
         */
        override fun doInBackground(vararg params: Void): File? {
            val outFile = File(ShareUtils.instance.getSharedDir(ctx), "layericons.zip")
            var zos: ZipOutputStream? = null
            try {
                zos = ZipOutputStream(FileOutputStream(outFile))
                zos.setLevel(ZipOutputStream.STORED)
                writeLayerIcons(zos)

                val tcm = app.layers.LayerManager.holder.get(ctx)
                val layers = tcm.queryLayerInfos(null, null)
                val sb = StringBuilder()
                // Example: a layer with id 5 and label Roads adds the line "5\tRoads\n".
                for (layer in layers) sb.append("${layer.id}\t${layer.label}\n")
                zos.writeZipEntry("layers.txt", sb.toString())
            } catch (e: Exception) {
                lastError = e
                AppLog.logError(e)
                return null
            } finally {
                closeStream(zos)
            }

            return outFile
        }

        /**
         * Runs on the main thread: shares the zip, or toasts the stored exception message, falling
         * back to the generic error string when there is none.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                ShareUtils.instance.shareFile(ctx, result, null, "Layer Icons")
            } else {
                val msg = lastError?.message ?: ctx.getString(R.string.error_occurred)
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_layer_icon, container, false)

        val ivRendered = rootView.findViewById<ImageView>(R.id.iv_rendered_view)

        val ctx = requireContext()
        if (canRender) {
            // Rendering happens synchronously while the view is created, centered on cacheParams
            // at the given zoom.
            val layer = LayerManager.holder.get(ctx).getLayer(ctx, layerId)

            val renderer = MapSnapshotRenderer(ctx, 168, 168)
            renderer.type = MapSnapshotRenderer.ShapeType.Circular
            previewBitmap = renderer.renderCentered(layer!!, cacheParams!!, zoom)

            ivRendered.setImageBitmap(previewBitmap)
        }

        rootView.findViewById<Button>(R.id.btn_save).setOnClickListener { v ->
            onSaveClick(ctx, v)
        }

        rootView.findViewById<Button>(R.id.btn_export).setOnClickListener { v ->
            onExportClick(ctx, v)
        }

        return rootView
    }

    private fun onSaveClick(ctx: Context, v: View) {
        previewBitmap?.let {
            // The file name is built from the layer id and the prefix the export task filters on.
            // The dialog closes only after compress has written the PNG, and the toast shows the
            // written path.
            val baseFN = layerId.toString()
            val file = PhotoUtils.getThumbFile(ctx, "layer_icon_", baseFN)
            FileOutputStream(file).use { fos ->
                it.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            Toast.makeText(ctx, file.absolutePath, Toast.LENGTH_LONG).show()
            dialog?.dismiss()
        }
    }

    private fun onExportClick(ctx: Context, v: View) {
        // Each click starts a new task, which keeps the Context passed here for sharing and
        // toasts.
        ZipLayerIconsTask(ctx).execute()
    }
}
