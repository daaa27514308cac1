/*
 * Downloads each DownloadRequest over HTTP on a small thread pool, writing to a ".dwn" file next
 * to the destination and renaming it when done. onStartCommand builds a request and enqueue
 * registers a DownloadTask in tasksByRequest and submits it. The task reports throttled progress
 * through dispatchProgress, which posts to the main thread for bound listeners and the
 * notification, and it ends through broadcastComplete or broadcastFailure, which remove the map
 * entry. Bound clients use DownloadBinder to listen and cancel, and a network type downgrade
 * cancels every registered task. All notifications share id 123, so each one replaces the previous
 * one.
 */
package com.miberen.mapapp.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.download.DownloadRequest
import app.geo.AppLog
import app.geo.NetworkChangeReceiver
import app.geo.getMessageOrDefault
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import com.miberen.mapapp.R

class ADownloadService : Service(), NetworkChangeReceiver.Listener {

    /**
     * Both callbacks are invoked on the main thread through mainHandler; total is -1 when the
     * length is unknown.
     */
    interface DownloadListener {
        fun onDownloadProgress(request: DownloadRequest, done: Long, total: Long)
        fun onDownloadCompleted(request: DownloadRequest, done: Long, total: Long)
    }

    inner class DownloadBinder : Binder() {

        fun removeListener(listener: DownloadListener) {
            listeners.remove(listener)
        }

        fun addListener(listener: DownloadListener) {
            listeners.add(listener)
        }

        /**
         * Only sets the task's cancel flag, and the copy loop stops after its current read; it
         * does nothing for a request that is not in tasksByRequest.
         */
        fun cancelDownload(request: DownloadRequest) {
            cancelTask(request)
        }
    }

    /**
     * Created in onCreate and nulled in onDestroy; while null, enqueue registers tasks but runs
     * none.
     */
    private var executor: ThreadPoolExecutor? = null
    private val binder = DownloadBinder()
    // Guarded by synchronized(tasksByRequest): touched from the main thread and download threads.
    private val tasksByRequest: HashMap<DownloadRequest, DownloadTask> = HashMap()
    private val listeners: ArrayList<DownloadListener> = ArrayList()
    /**
     * Listener calls and notification updates from download threads are posted here so they run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One instance per enqueued request, run on a pool thread; it reports back only through the
     * service passed as callback.
     */
    class DownloadTask(
        private val request: DownloadRequest,
        private val callback: ADownloadService
    ) : Runnable {
        private var running = false
        // Written from other threads by cancelDownload and onTypeDowngrade, and read by the copy
        // loop on the download thread.
        @Volatile
        private var cancelled = false
        // Stays -1 when the server sends no length or the response is not 200.
        private var totalBytes = -1L
        private var destFile: File? = null
        // Starting at 0 makes the first onProgress call always dispatch.
        private var lastProgressTime = 0L

        fun cancel(value: Boolean) {
            cancelled = value
        }

        // A normal return while cancelled is reported as a failure with the default "cancelled"
        // message, while exceptions that arrive after cancellation are only logged.
        override fun run() {
            try {
                running = true
                download(request)

                if (!cancelled) {
                    callback.broadcastComplete(request)
                } else {
                    // when cancelled, just report a failure, no detailed msg...
                    callback.broadcastFailure(request)
                }
            } catch (se: SocketTimeoutException) {
                AppLog.logError(se)
                if (!cancelled) {
                    callback.broadcastFailure(request, se.getMessageOrDefault())
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                // destFile is still null if the failure happened before it was set, e.g. on a
                // malformed URL or on a destUri that toFile rejects because its scheme is not
                // "file".
                destFile?.let {
                    if (it.exists()) it.delete()
                }
                if (!cancelled) {
                    callback.broadcastFailure(request, e.getMessageOrDefault())
                }
            } finally {
                running = false
            }
        }

        // For example, with calls at 600 ms, 900 ms and 1200 ms after the last dispatch at 0, only
        // the calls at 600 and 1200 are forwarded.
        fun onProgress(done: Long) {
            // report the progress at max twice a second to the listeners
            AppLog.debugLog("progressMade: $done")
            val now = System.currentTimeMillis()
            if (now - lastProgressTime >= 500) {
                callback.dispatchProgress(request, done, totalBytes)
                lastProgressTime = now
            }
        }

        private fun download(request: DownloadRequest) {
            val con = URL(request.url).openConnection() as HttpURLConnection
            con.connectTimeout = 5000
            con.readTimeout = 10000

            // Reading responseCode opens the connection, so connect and timeout errors surface
            // here. For error statuses, con.inputStream throws below and sends run into its catch.
            totalBytes = contentLength(con)

            val dstFile = request.destUri.toFile()
            destFile = dstFile
            // The temp file sits in the same directory, so the final renameTo only moves the file
            // within that directory.
            val dstTmpFile = File(dstFile.parentFile, "${dstFile.name}.dwn")
            try {
                var bytesTransferred = 0L
                FileOutputStream(dstTmpFile).use { fos ->
                    con.inputStream.use { `is` ->
                        val buf = ByteArray(4096 * 2)
                        var roundBytesRead = `is`.read(buf)
                        // read returns -1 at end of stream. onProgress is given the running total
                        // written so far, e.g. 16384 after two full 8192-byte buffers.
                        while (!cancelled && roundBytesRead >= 0) {
                            fos.write(buf, 0, roundBytesRead)
                            bytesTransferred += roundBytesRead
                            roundBytesRead = `is`.read(buf)
                            onProgress(bytesTransferred)
                        }
                    }
                }
                // Only a download that was not cancelled is renamed into place; the completed
                // dispatch posts onDownloadCompleted and the finished notification.
                if (!cancelled) {
                    dstTmpFile.renameTo(dstFile)
                    callback.dispatchProgress(
                        request,
                        bytesTransferred,
                        totalBytes,
                        true
                    )
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                throw e
            } finally {
                // remove partial and final files of a cancelled download
                if (cancelled) {
                    if (dstFile.exists()) dstFile.delete()
                    if (dstTmpFile.exists()) dstTmpFile.delete()
                }
            }
        }

        /**
         * Get the content length.
         *
         * @param con the connection
         * @return the content length if reported by the server, -1 otherwise!
         */
        private fun contentLength(con: HttpURLConnection): Long {
            try {
                // Only a 200 response yields a length; any other status, e.g. 206, gives -1.
                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    return con.contentLength.toLong()
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
            return -1L
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The channel must exist before any notification is posted to it. The executor runs 1 core
     * thread and at most 3, with a keep-alive of 5000 in TimeUnit.SECONDS.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel2()
        if (executor == null) {
            executor = createExecutor(1, 3, 5000L)
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts the workers and drops queued tasks, and no broadcast is sent for
        // them.
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    /**
     * A parcelled "request" takes priority. Otherwise all four fields are required, and if any one
     * is missing nothing is enqueued. START_NOT_STICKY means the system does not restart the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.extras?.let {
            val request = if (it.containsKey("request")) {
                it.getParcelable<DownloadRequest>("request")
            } else {
                val url = it.getString("url", null)
                val destUri = it.getParcelable<Uri>("dest_uri")
                val title = it.getString("title", null)
                val contentTypeId = it.getString("contentTypeId", null)
                if (url == null || destUri == null || title == null || contentTypeId == null) {
                    return START_NOT_STICKY
                }
                DownloadRequest(url, destUri, title, contentTypeId)
            }
            request?.let { enqueue(it) }
        }
        return START_NOT_STICKY
    }

    override fun onDisconnected() {
    }

    override fun onTypeUpgrade() {
    }

    /**
     * A task cancelled before it starts still runs: it connects, skips the copy loop, deletes its
     * files and reports the default cancelled failure.
     */
    override fun onTypeDowngrade() {
        synchronized(tasksByRequest) {
            for (task in tasksByRequest.values) {
                task.cancel(true)
            }
        }
    }

    /**
     * With (1, 3): task 1 runs, tasks 2-4 wait in the queue, and tasks 5 and 6 start threads 2 and
     * 3. A seventh task arriving while all threads are busy and the queue is full is silently
     * discarded by DiscardPolicy.
     */
    @Suppress("SameParameterValue")
    private fun createExecutor(
        numberOfThreads: Int,
        poolSize: Int,
        keepAliveTimeInS: Long
    ): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            numberOfThreads,
            poolSize,
            keepAliveTimeInS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(poolSize),
            { runnable -> newThread(runnable) },
            ThreadPoolExecutor.DiscardPolicy()
        )
    }

    private fun newThread(runnable: Runnable): Thread {
        return Thread(runnable)
    }

    /**
     * Channels exist only from API 26 on. The channel id is TAG, which every builder below uses.
     * On those versions the channel's null sound, not the builder's setSound, keeps the
     * notification silent.
     */
    private fun createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.downloads)
            val descriptionText = getString(R.string.downloads)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(TAG, name, importance).apply {
                description = descriptionText
                setSound(null, null)
            }

            // Register the channel with the system
            val notificationManager =
                getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildProgressNotification(
        request: DownloadRequest,
        progress: Int = 0
    ): Notification {
        val builder = NotificationCompat.Builder(this, TAG)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.download_in_progress))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setProgress(100, progress, false)
            .setAutoCancel(false)

        return builder.build()
    }

    private fun buildFailedNotification(request: DownloadRequest): Notification {
        val builder = NotificationCompat.Builder(this, TAG)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.download_failed))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        request.pendingIntent?.let { pIntent ->
            builder.setContentIntent(pIntent)
        }

        return builder.build()
    }

    private fun buildFinishedNotification(request: DownloadRequest): Notification {
        val builder = NotificationCompat.Builder(this, TAG)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.download_finished))
            .setContentText(request.title)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        request.pendingIntent?.let { pIntent ->
            builder.setContentIntent(pIntent)
        }

        return builder.build()
    }

    private fun showNotification(notificationId: Int, notification: Notification) {
    NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun dispatchProgress(
        request: DownloadRequest,
        done: Long,
        total: Long,
        completed: Boolean = false
    ) {
        AppLog.debugLog("progressMade: $done / $total / $completed")
        if (completed) {
            postCompletedProgress(request, done, total)
        } else {
            postRunningProgress(request, done, total)
        }
    }

    private fun enqueue(request: DownloadRequest) {
        // Any registered task with the same URL blocks the request, even when the destination
        // differs, and the duplicate is dropped without a broadcast.
        if (synchronized(tasksByRequest) { !tasksByRequest.keys.any { it.url == request.url } }) {
            // The service passes itself as the Listener, which is how onTypeDowngrade gets called.
            NetworkChangeReceiver(applicationContext, this)

            if (request.notificationVisible) {
                showNotification(123, buildProgressNotification(request))
            }

            val task = DownloadTask(request, this)
            synchronized(tasksByRequest) { tasksByRequest[request] = task }
            executor?.submit(task)
        }
    }

    private fun cancelTask(request: DownloadRequest) {
        // The lookup runs under the lock and cancel runs outside it, which is enough because
        // cancel only writes a volatile flag.
        synchronized(tasksByRequest) { tasksByRequest[request] }?.cancel(true)
    }

    /**
     * Removing the entry lets the same URL be enqueued again. Completion goes out through
     * LocalBroadcastManager, so only receivers registered with it in this process get it.
     */
    private fun broadcastComplete(request: DownloadRequest) {
        synchronized(tasksByRequest) { tasksByRequest.remove(request) }

        val intent = Intent(applicationContext, ADownloadService::class.java)
            .apply {
                action = ACTION_DOWNLOAD_COMPLETE
                putExtra("uriString", request.destUri.toString())
                putExtra("url", request.url)
                putExtra("contentTypeId", request.contentTypeID)
            }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun broadcastFailure(
        request: DownloadRequest,
        errMsg: String = getString(R.string.cancelled)
    ) {
        synchronized(tasksByRequest) { tasksByRequest.remove(request) }

        if (request.notificationVisible) {
            showNotification(123, buildFailedNotification(request))
        }
        val intent = Intent(ACTION_DOWNLOAD_FAILED).apply {
            putExtra("uriString", request.destUri.toString())
            putExtra("url", request.url)
            putExtra("errMsg", errMsg)
        }
        // Unlike completion, failure is sent as a system broadcast, so receivers registered only
        // with LocalBroadcastManager do not see it.
        applicationContext.sendBroadcast(intent)
    }

    private fun postCompletedProgress(request: DownloadRequest, done: Long, total: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onDownloadCompleted(request, done, total)
            }
            // Uses the shared id 123, so the finished notification replaces the progress
            // notification.
            if (request.notificationVisible) {
                showNotification(123, buildFinishedNotification(request))
            }
        }
    }

    private fun postRunningProgress(request: DownloadRequest, done: Long, total: Long) {
        mainHandler.post {
            listeners.forEach {
                it.onDownloadProgress(request, done, total)
            }
            if (request.notificationVisible) {
                showNotification(
                    123,
                    buildProgressNotification(
                        request,
                        if (total > 0) (done.toDouble() / total * 100.0).toInt() else 0
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Also used as the notification channel id.
         */
        const val TAG = "ADownloadService"

        const val ACTION_DOWNLOAD_COMPLETE = "ADOWNLOAD_COMPLETE"
        const val ACTION_DOWNLOAD_FAILED = "ADOWNLOAD_FAILED"
    }
}
