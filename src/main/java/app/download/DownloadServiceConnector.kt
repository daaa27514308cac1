/*
 * Binds to ADownloadService as soon as it is constructed and hands the resulting binder to an
 * optional listener. The bound flag records whether bindService accepted the request. unbind
 * checks it, so only a real binding is released and repeated calls do nothing.
 */
package app.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.geo.AppLog
import com.miberen.mapapp.download.ADownloadService

class DownloadServiceConnector(private val context: Context, private val listener: ServiceListener?) {

    companion object {}

    private var binder: ADownloadService.DownloadBinder? = null
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This cast throws ClassCastException unless the service hands back a DownloadBinder.
            val b = service as ADownloadService.DownloadBinder
            this@DownloadServiceConnector.binder = b
            listener?.onServiceBound(b)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the stored binder is cleared, and the listener is not told of the disconnect.
            this@DownloadServiceConnector.binder = null
        }
    }

    init {
        val intent = Intent(context, ADownloadService::class.java)
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                AppLog.logError(e)
            } finally {
                // The flag is cleared even when unbinding throws, so a later call does nothing.
                bound = false
            }
        }
    }

    interface ServiceListener {
        fun onServiceBound(serviceBinder: ADownloadService.DownloadBinder)
    }

}
