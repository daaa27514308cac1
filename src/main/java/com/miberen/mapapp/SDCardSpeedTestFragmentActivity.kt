/*
 * Shows a padded text view with a progress message, then runs the timed test on the IO dispatcher
 * and replaces the message with the result. The test writes 4 MiB in 64 KiB blocks, syncs, reads
 * the file back, and turns both elapsed times into MB/s text.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.geo.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

/**
 * Storage speed test (from the system check, extra "pUri": the folder to test, e.g. the cache
 * root): writes a test file there, reads it back and shows both speeds; the file is deleted.
 */
class SDCardSpeedTestFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val tv = TextView(this).apply {
            val pad = (resources.displayMetrics.density * 16).toInt()
            setPadding(pad, pad, pad, pad)
        }
        setContentView(tv)

        val uri: Uri? = intent.getParcelableExtra("pUri")
        // Without a pUri extra, or with a URI that has no path, the cache root is tested.
        val dir = uri?.path?.let { File(it) } ?: StorageHelper.getCacheRootDir(this)
        tv.text = getString(R.string.op_in_progress)
        lifecycleScope.launch {
            tv.text = withContext(Dispatchers.IO) { runTest(dir) }
        }
    }

    private fun runTest(dir: File): String {
        val file = File(dir, ".speedtest.tmp")
        val block = ByteArray(64 * 1024) { it.toByte() }
        return try {
            val writeStart = System.nanoTime()
            FileOutputStream(file).use { out ->
                repeat(TEST_SIZE / block.size) { out.write(block) }
                // Syncing before the clock stops makes the write time include flushing to storage,
                // not only copying into buffers.
                out.fd.sync()
            }
            val writeNanos = System.nanoTime() - writeStart

            val readStart = System.nanoTime()
            FileInputStream(file).use { inp -> while (inp.read(block) > 0) { } }
            val readNanos = System.nanoTime() - readStart

            "${dir.absolutePath}\n" +
                "write: ${mbPerSecond(writeNanos)} MB/s\n" +
                "read: ${mbPerSecond(readNanos)} MB/s"
        } catch (e: Exception) {
            AppLog.logError(e)
            "${dir.absolutePath}\n${e.localizedMessage ?: e.javaClass.name}"
        } finally {
            // Runs after success and failure alike, so a partly written file is removed too.
            file.delete()
        }
    }

    private fun mbPerSecond(nanos: Long): String {
        // At least one nanosecond avoids dividing by zero; 4 MiB in 0.5 s gives 8.0, with a dot
        // from Locale.US.
        val seconds = nanos.coerceAtLeast(1) / 1e9
        return String.format(Locale.US, "%.1f", TEST_SIZE / (1024.0 * 1024.0) / seconds)
    }

    companion object {
        /**
         * A multiple of the block size, so 64 writes fill it exactly.
         */
        private const val TEST_SIZE = 4 * 1024 * 1024
    }
}
