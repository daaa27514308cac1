/*
 * Shows the result of an export in a dialog, built from a content URI passed in the arguments and
 * an optional file path. onCreate must read the arguments before onCreateDialog runs.
 * onCreateDialog fills the file type and location views, then adds Share, Open and Close buttons
 * depending on what the device can handle. On API 29 and above, the location comes from a content
 * resolver query for display name and relative path; on older versions it is the URI's path.
 * Sharing copies the file into a shared directory on an IO coroutine, then hands a share URI to
 * the system.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.ShareUtils as SharedFileUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportResultDialogFragment : DialogFragment() {

    companion object {
        private const val FURI_ARG = "furi"
        private const val CPATH_ARG = "cPath"
    }

    private lateinit var uri: Uri
    private var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            // A missing URI argument fails here with IllegalStateException; the path argument may
            // be absent and then stays null.
            uri = getParcelable(FURI_ARG) ?: throw IllegalStateException("no uri argument given !!")
            path = getString(CPATH_ARG, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_export_result, null)

        // The relative_path column is only queried on API 29 and above; older versions skip the
        // lookup and rely on the URI path alone.
        val displayInfo = if (Build.VERSION.SDK_INT >= 29) queryDisplayInfo(uri) else null

        // The extension is taken from the URI path first, and from the queried display name only
        // when that gives none; if neither has one, the file type view keeps its layout text.
        var extension = FileUtils.getExtension(uri.path)
        if (extension == null)  extension = FileUtils.getExtension(displayInfo?.getDisplayName())
        if (extension != null)
            (contentView.findViewById<View>(R.id.tv_file_type) as TextView).text = getString(R.string.file_type_format, extension)

        val info = if (displayInfo != null) displayInfo.toString() else uri.path
        (contentView.findViewById<TextView>(R.id.tv_file_path)).text = info

        builder.setView(contentView)

        context?.apply {
            var shown = 0
            // Sharing uses the explicit path argument when it is present and falls back to the
            // URI's path, because the file is later opened with File(path).
            val useUri = path ?: uri.path
            if (useUri != null && ShareUtils.canShareFile(this, useUri)) {
                builder.setPositiveButton(R.string.share) { _: DialogInterface?, _: Int ->
                    shareExportedFile(this, useUri)
                }
                shown++
            }
            if (ShareUtils.canOpenFile(this, uri)) {
                builder.setNeutralButton(R.string.open) { _: DialogInterface?, _: Int ->
                    viewExportedFile(this, this@ExportResultDialogFragment)
                }
                shown++
            }
            // Close is added only when fewer than two other buttons exist. For example, if sharing
            // is possible but opening is not, shown is 1 and Close appears.
            if (shown < 2) {
                builder.setNegativeButton(R.string.close) { _: DialogInterface?, _: Int ->
                    dismissDialog(this@ExportResultDialogFragment)
                }
            }
        }

        return builder.create()
    }

    @RequiresApi(29)
    private fun queryDisplayInfo(uri: Uri): FileInfo? {
        val ctx = requireContext()
        val projection = arrayOf("_display_name", "relative_path")
        ctx.contentResolver.query(uri, projection, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val name: String = cursor.getString(cursor.getColumnIndex("_display_name"))
                val relPath: String = cursor.getString(cursor.getColumnIndex("relative_path"))
                return FileInfo(name, relPath)
            }
        }
        return null
    }

    private fun shareExportedFile(ctx: Context, path: String) {
        val sharedDir = SharedFileUtils.getSharedDir(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            // copy the file into the shared directory unless it already lies there
            val fileToBeShared = withContext(Dispatchers.IO) {
                val f = File(path)
                // A file that already lies in the shared directory is shared in place. If the copy
                // throws IOException, the error is logged and the original file is shared instead.
                if (sharedDir != f.parentFile) {
                    try {
                        FileUtils.copyFileToDirectory(f, sharedDir)
                    } catch (e: IOException) {
                        AppLog.logError(e)
                        f
                    }
                } else f
            }

            val shareUri = SharedFileUtils.getShareUri(ctx, fileToBeShared)
            ShareUtils.shareFile(ctx, shareUri, ctx.getString(R.string.share))
        }
    }

    private fun viewExportedFile(ctx: Context, f: ExportResultDialogFragment) {
        ShareUtils.openFile(ctx, f.uri)
    }

    private fun dismissDialog(f: ExportResultDialogFragment) {
        f.dialog?.dismiss()
    }

    private class FileInfo(private val displayName: String, private val relPath: String) {
        fun getDisplayName(): String {
            return displayName
        }

        /**
         * For relPath "Documents/" and name "a.gpx" this gives "Documents/a.gpx", which is the
         * text shown as the file location.
         */
        override fun toString(): String {
            return relPath + displayName
        }
    }
}
