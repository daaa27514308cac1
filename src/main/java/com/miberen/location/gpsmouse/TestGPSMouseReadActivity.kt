/*
 * Reads the configured Bluetooth GPS mouse and shows live fixes alongside the raw lines it sends.
 * onCreate checks permission, requesting it with code 34534 if needed, and then calls
 * startReadingIfReady. That method starts a BluetoothGpsMouseProvider only in the Ready state and
 * otherwise shows the state text. The activity serves as both the location listener and the raw
 * data listener, and both callbacks post their view updates to the UI thread. onPause stops the
 * provider, and onResume restarts it only if onPause stopped it, reusing the same provider object.
 */
package com.miberen.location.gpsmouse

import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.widget.TextView
import gps.bluetooth.BluetoothGpsHelper
import com.miberen.mapapp.R
import gps.bluetooth.RawDataListener
import com.miberen.mapapp.BaseActivity
import app.location.BluetoothGpsMouseProvider
import app.location.LocationProvider
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class TestGPSMouseReadActivity : BaseActivity(), LocationProvider.LocationUpdateListener, RawDataListener {

    private lateinit var stateView: TextView
    private lateinit var coordsView: TextView
    private lateinit var timeView: TextView
    private lateinit var altView: TextView
    private lateinit var rawDataView: TextView
    private val checks = BluetoothGpsHelper()
    /**
     * Created on the first startLocating call and kept for restarts after a pause.
     */
    private var locator: BluetoothGpsMouseProvider? = null
    /**
     * True only when onPause stopped an existing provider. Without this flag, a screen that never
     * started reading would try to start on every resume.
     */
    private var stoppedOnPause = false
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the posted block in
     * locationUpdate.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss")
    /**
     * Gives three decimals, for example 52.12345 becomes "52.123".
     */
    private val coordFormat = DecimalFormat("#0.000")
    /**
     * The pattern includes literal text, so an altitude of 123.6 formats as "Alt: 124 m".
     */
    private val altFormat = DecimalFormat("Alt: ### m")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_gps_mouse_read)

        stateView = findViewById(R.id.tv_state)
        coordsView = findViewById(R.id.tv_coords)
        timeView = findViewById(R.id.tv_time)
        altView = findViewById(R.id.tv_alt)
        rawDataView = findViewById(R.id.tvRawData)

        if (BluetoothGpsHelper.hasBluetoothPermission(this)) {
            startReadingIfReady()
        } else {
            BluetoothGpsHelper.requestBluetoothPermissions(this, 34534)
        }
    }

    override fun onPause() {
        super.onPause()

        locator?.stop()
        stoppedOnPause = locator != null
    }

    override fun onResume() {
        super.onResume()
        if (stoppedOnPause) {
            stoppedOnPause = false
            startReadingIfReady()
        }
    }

    private fun startReadingIfReady() {
        // Here the state is computed on the calling thread, which is the main thread for onCreate,
        // onResume and the permission result.
        val state = checks.getState(this)
        if (state == BluetoothGpsHelper.State.Ready)
            startLocating()
        else {
            stateView.text = checks.getStateText(this, state)
        }

    }

    private fun startLocating() {
        val ctx = applicationContext
        if (locator == null) {
            locator = BluetoothGpsMouseProvider(ctx, this)
        }
        // Called on every start, including restarts from onResume, and always with the
        // FollowPosition scenario.
        locator?.requestLocationUpdates(ctx, this, LocationProvider.UsageScenario.FollowPosition)

        val gpsMouseDeviceName = checks.getConfiguredDeviceName(ctx)
        // The configured name is passed into the format string as is, even when it is null.
        stateView.text = getString(R.string.tv_state_format, gpsMouseDeviceName)
        coordsView.text = getString(R.string.tv_coords_placeholder)
    }

    override fun locationUpdate(lastLocation: Location, list: List<Location>?) {
        // Posting keeps every view write, and every use of the non-thread-safe timeFormat, on the
        // UI thread.
        coordsView.post {
            timeView.text = timeFormat.format(lastLocation.time)
            coordsView.text = "lat: ${coordFormat.format(lastLocation.latitude)}, lon: ${coordFormat.format(lastLocation.longitude)}"

            // A fix without altitude clears the field rather than leaving an older value in place.
            altView.text = if (lastLocation.hasAltitude()) {
                altFormat.format(lastLocation.altitude)
            } else {
                ""
            }
        }
    }

    override fun onLine(line: String) {
        // Lines arrive on the reader thread, so the view update is posted to the UI thread.
        rawDataView.post {
            val sb = StringBuilder(rawDataView.text)
            // Each line plus a newline is prepended, so the newest line appears on top and all
            // earlier lines are kept.
            sb.insert(0, "$line\n")
            rawDataView.text = sb.toString()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) return

        // The request code must match the one used in onCreate. Only the first grant result is
        // checked.
        if (requestCode == 34534 && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            startReadingIfReady()
        }
    }
}
