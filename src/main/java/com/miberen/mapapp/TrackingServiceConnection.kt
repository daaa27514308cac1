/*
 * Binds to `TrackingService` with BIND_AUTO_CREATE as soon as it is constructed. The binder is
 * exposed as `service` once the system delivers it, and the optional listener is notified at that
 * point. `unbind` releases the binding at most once, guarded by the `bound` flag.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.geo.AppLog

class TrackingServiceConnection(
    private val context: Context,
    private val listener: ServiceBoundListener? = null
) {
    private var bound = false
    var service: TrackingService.TrackingBinder? = null
        private set
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast requires the service to return a `TrackingBinder`; any other binder throws
            // ClassCastException.
            service = binder as TrackingService.TrackingBinder
            bound = true
            listener?.onServiceBound(service!!)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // `bound` stays true here, because the binding remains registered after a disconnect
            // and `unbind` still needs to release it.
            service = null
        }
    }

    interface ServiceBoundListener {
        fun onServiceBound(binder: TrackingService.TrackingBinder)
    }

    init {
        bound = context.bindService(
            Intent(context, TrackingService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbind() {
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                AppLog.logError(e)
            } finally {
                // The flag is reset even when `unbindService` throws, so a second call does
                // nothing.
                bound = false
            }
        }
    }
}
