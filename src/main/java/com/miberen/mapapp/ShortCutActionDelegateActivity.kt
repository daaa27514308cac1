/*
 * Carries out an app-shortcut action through the tracking service. The activity binds to the
 * service on every resume and unbinds on pause. Once the service is bound, it starts track
 * recording for the matching action, shows a toast for any other action, and then finishes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

/**
 * Handles actions initiated by app shortcuts. Binds to the [TrackingService]
 * and performs the call to the service.
 */
class ShortCutActionDelegateActivity : Activity(),
    TrackingServiceConnection.ServiceBoundListener {

    private var serviceBinder: TrackingServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()
        // A new connection is made on each resume; onServiceBound runs only once binding
        // completes.
        serviceBinder = TrackingServiceConnection(this, this)
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        val intent = intent ?: return

        MapAppSpecificsLoader.getSpecifics(this)

        val action = intent.action
        // Only this exact action starts tracking; a null or different action shows the toast
        // instead.
        if (action != null && action == "com.miberen.mapapp.ts_start_trackrecord") {
            service.startTracking()

        } else {
            Toast.makeText(this, R.string.a8, Toast.LENGTH_SHORT)
                .show()
        }
        finish()
    }
}
