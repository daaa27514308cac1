package app.dialog

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.StorageHelper as AppUtils
import com.miberen.mapapp.R
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.UnitFormatter
import app.geo.getErrorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * A dialog showing the process of copying a file from one location to another.
 */
class CopyFileFragment : DialogFragment() {

    companion object {
        /**
         * Packs the source URI and the absolute path of the target directory into the arguments
         * under the keys "inUri" and "outDir", which onCreate reads back.
         */
        fun newInstance(uri: Uri, outDir: File): CopyFileFragment {
            val f = CopyFileFragment()
            val args = Bundle()
            args.putParcelable("inUri", uri)
            args.putString("outDir", outDir.absolutePath)
            f.arguments = args
            return f
        }
    }

    /**
     * Implemented by the hosting activity, which is notified on the main thread about one second
     * after a copy that threw no exception.
     */
    interface CopyCallback {
        fun onCopyFinished()
    }

    /**
     * Both stay null until onCreate reads the arguments; if either is missing, onCreateView starts
     * no copy.
     */
    private var inUri: Uri? = null
    private var outDir: File? = null

    private lateinit var tvInput: TextView
    private lateinit var tvOutput: TextView
    private lateinit var tvFileSize: TextView
    private lateinit var containerFreeSpace: View
    private lateinit var tvFreeSpace: TextView
    private lateinit var checkView: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    /**
     * Assigned in onCreateView before any copy starts; updateFreeSpace queries free space here.
     */
    private lateinit var cacheRoot: File
    /**
     * Set only when less than 1 GiB is free at cacheRoot; otherwise progress updates skip the
     * free-space refresh.
     */
    private var showFreeSpace = false
    private val percentFormat: NumberFormat =
        NumberFormat.getPercentInstance()

    /**
     * Reads the URI in 8 KiB chunks on the IO dispatcher and writes each chunk to out, hopping to
     * the main thread after every chunk to possibly redraw progress, then verifies the size and
     * schedules dismissal.
     */
    private fun copyFileAsync(context: Context, uri: Uri, out: File, filesize: Long) {
        val bufSize = 8 * 1024
        val buf = ByteArray(bufSize)

        // Starting at -1 makes the first chunk always redraw, since now minus -1 exceeds 250 ms.
        var lastProgressShown: Long = -1

        CoroutineScope(Dispatchers.IO).launch {
            try {
            FileOutputStream(out).use { fout ->
                BufferedInputStream(
                    context.contentResolver.openInputStream(uri), bufSize
                ).use { fin ->
                    var len: Int
                    var bytesCopiedTotal = 0L
                    while (fin.read(buf).also { len = it } != -1) {
                        AppLog.debugLog("len: $len")
                        fout.write(buf, 0, len)
                        bytesCopiedTotal += len.toLong()

                        // The switch happens for every chunk, but the UI is redrawn at most once
                        // per 250 ms, so a fast copy of many chunks shows only a few steps.
                        withContext(Dispatchers.Main) {
                            val now = System.currentTimeMillis()
                            if (now - lastProgressShown > 250L) {
                                showProgress(context, bytesCopiedTotal, filesize)
                                lastProgressShown = now
                            }
                        }
                    }

                    // Drawn unconditionally so the final percentage appears even if the last chunk
                    // fell inside the 250 ms throttle window.
                    withContext(Dispatchers.Main) {
                        showProgress(context, bytesCopiedTotal, filesize)
                        Toast.makeText(context, R.string.copy_finished, Toast.LENGTH_SHORT).show()
                    }

                    // The check mark appears only when the source size can be read again and
                    // equals the number of bytes in the written file.
                    FileUtils.getFileInfo(context, uri)?.let { uriFileInfo ->
                        if (out.exists() && uriFileInfo.size == out.length()) {
                            withContext(Dispatchers.Main) {
                                checkView.visibility = View.VISIBLE
                            }
                        }
                    }

                    //finalizing process
                    GlobalScope.launch {
                        delay(1000L)
                        val act = activity
                        if (act is CopyCallback) {
                            withContext(Dispatchers.Main) {
                                act.onCopyFinished()
                            }
                        }
                        dialog?.dismiss()
                    }
                }
            }
            } catch (e: Exception) {
                // Any failure while opening, reading or writing ends the copy here; no callback is
                // sent and the dialog stays open.
                AppLog.logError(e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, e.getErrorMessage(context), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator. Example: dir /a/b and name "c" give
     * /a/b/c, which starts with "/a/b/", so the result is true. A name of "../x" resolves to /a/x,
     * and a name that resolves to /a/b itself fails the length check.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.path
        val filePath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath.startsWith(prefix) && filePath.length > prefix.length
    }

    /**
     * A failure to read free space is shown in place of the value rather than thrown.
     */
    private fun updateFreeSpace(context: Context) {
        if (!showFreeSpace) {
            return
        }

        try {
            tvFreeSpace.text = UnitFormatter.formatBytes(
                FileUtils.getAvailableBytesAt(cacheRoot)
            ).formatWithValue(context)
        } catch (e: Exception) {
            tvFreeSpace.text = e.getErrorMessage(context)
            AppLog.logError(e)
        }
    }

    private fun showProgress(context: Context, bytesCopied: Long, totalSize: Long) {
        // A total of zero or less counts as complete. Example: 3 MiB of 12 MiB gives 0.25, so the
        // bar is set to 25 and the label shows 25 % in the locale's percent format.
        val percent = if (totalSize > 0L) bytesCopied.toDouble() / totalSize.toDouble() else 1.0
        progressBar.progress = (percent * 100.0).roundToInt()
        tvProgress.text = percentFormat.format(percent)
        updateFreeSpace(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing a non-zero theme means the dialog uses R.style.DialogTheme without a title bar.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)

        arguments?.let {
            inUri = it.getParcelable("inUri")
            it.getString("outDir")?.let { pathname ->
                outDir = File(pathname)
            }
        }
    }

    /**
     * Binds the views, decides whether to show free space, and starts the copy directly from here,
     * so it starts whenever the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dlg_copy_file, container, false)

        tvInput = v.findViewById(R.id.tv_input)
        tvOutput = v.findViewById(R.id.tv_output)
        tvFileSize = v.findViewById(R.id.tv_file_size)
        containerFreeSpace = v.findViewById(R.id.container_free_space)
        tvFreeSpace = v.findViewById(R.id.tv_free_space)
        checkView = v.findViewById(R.id.iv_check)
        progressBar = v.findViewById(R.id.progressbar)
        tvProgress = v.findViewById(R.id.tv_progress)

        val ctx = requireContext()

        // Find out about storage availability
        cacheRoot = AppUtils.getCacheRootDir(ctx)
        try {
            // The threshold is 1 GiB; above it the free-space row is hidden entirely.
            if (FileUtils.getAvailableBytesAt(cacheRoot) < (1024L * 1024L * 1024L)) {
                showFreeSpace = true
            } else {
                containerFreeSpace.visibility = View.GONE
            }
        } catch (e: IllegalArgumentException) {
            tvFreeSpace.text = e.getErrorMessage(ctx)
            AppLog.logError(e)
        }

        // The copy starts only when the URI resolves to file info, an output directory was given,
        // and the target path stays inside it; otherwise the dialog shows without copying.
        inUri?.let { inputUri ->
            FileUtils.getFileInfo(ctx, inputUri)?.let { inputFileInfo ->
                tvInput.text = inputFileInfo.name
                tvFileSize.text = UnitFormatter.formatBytesText(ctx, inputFileInfo.size)

                outDir?.let { val outFile = File(it, inputFileInfo.name)
                    if (isInsideDir(it, outFile)) {
                        tvOutput.text = outFile.absolutePath
                        copyFileAsync(ctx, inputUri, outFile, inputFileInfo.size)
                    }
                }
            }
        }

        return v
    }
}
