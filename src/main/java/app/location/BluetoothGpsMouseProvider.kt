/*
 * Supplies locations from an external Bluetooth receiver that is already paired with the phone.
 * requestLocationUpdates looks up the configured device name among bonded devices, then starts a
 * BluetoothConnectThread that opens an RFCOMM socket and passes its input stream to a
 * SerialReaderThread. The reader feeds NmeaLocationListener, which forwards to the caller's
 * listener and to the optional raw-data listener. The socket and reader are kept in fields so
 * stop() can close them from another thread. Availability depends on a configured device name and
 * on BluetoothGpsHelper reporting State.Ready.
 */
package app.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.location.Location
import app.geo.AppLog
import gps.bluetooth.BluetoothGpsHelper
import gps.bluetooth.NmeaLocationListener
import gps.bluetooth.RawDataListener
import gps.bluetooth.SerialReaderThread

class BluetoothGpsMouseProvider(ctx: Context, private val rawDataListener: RawDataListener? = null): LocationProvider() {

    private val helper = BluetoothGpsHelper()

    @Volatile
    private var socket: BluetoothSocket? = null
    /**
     * Stays null until the socket has connected and the reader has started.
     */
    private var inputReader: SerialReaderThread? = null

    private val providerId = id

    private val coordinateSystem2 = CoordinateSystem.NN
    private val status = ModuleStatus()


    companion object {
        const val id = "ALocationProviderGPSMouse"
    }


    /**
     * Runs on its own thread because connect() blocks. On any failure the exception is logged and
     * the socket closed, and the caller's listener is not told.
     */
    private inner class BluetoothConnectThread( private val device: BluetoothDevice,
                                                private val listener: LocationUpdateListener): Thread() {

        public override fun run(){
            var conn: BluetoothSocket? = null
            try {
                conn = device.createRfcommSocketToServiceRecord(BluetoothUuids.getSerialPortUuid())
                // Set before connect, so stop() can close the socket and end a blocked connect().
                socket = conn
                conn.connect()

                val reader = SerialReaderThread(conn.inputStream, NmeaLocationListener(listener, rawDataListener))

                reader.start()

                // Stored only after start(), so stop() never shuts down a reader that is not
                // running.
                setInputReader(reader)
            }
            catch(ex: Exception) {
                AppLog.logErrorTag(ex)
                try {
                    conn?.close()
                } catch(e: Exception) {
                    AppLog.logErrorTag(e)
                }
            }
        }
    }


    private fun setInputReader(reader: SerialReaderThread) {
        this.inputReader = reader
    }

    /**
     * Returns the first bonded device, in bondedDevices order, whose name equals the configured
     * one and that passes hasSppUuid. Returns null if no device matches.
     */
    private fun findPairedDevice(name: String): BluetoothDevice? {
        val adapter = BluetoothAdapter.getDefaultAdapter()

        for (device in adapter.bondedDevices) {
            val n = device.name

            if (n == name) {
                if (BluetoothGpsHelper.hasSppUuid(device))
                    return device
            }
        }

        return null
    }


    /**
     * Returns at once; the connection is made on the new thread.
     */
    private fun connect(device: BluetoothDevice, locListener: LocationUpdateListener) {
       BluetoothConnectThread(device, locListener).start()
    }


    /**
     * Fixes arrive only as live updates, so no earlier location is kept.
     */
    override fun getLastKnownLocation(ctx: Context): Location? {
        return null
    }

    override fun getProviderId(): String {
        return providerId
    }


    override fun isAvailable(ctx: Context, usageScenario: UsageScenario): Boolean {
        val s = helper.getConfiguredDeviceName(ctx)

        if (s == null) {
            return false
        }

        val state = helper.getState(ctx)

        if (state != BluetoothGpsHelper.State.Ready) {
            return false
        }

        return true
    }

    override fun requestLocationUpdates(ctx: Context,
                        locListener: LocationUpdateListener,
                        usageScenario: UsageScenario,
                        profile: LocationProfile): Boolean {

        // A true result means only that a connection attempt started, not that the receiver
        // connected.
        try {
          // search device
          val deviceNameStr = helper.getConfiguredDeviceName(ctx)

          if(deviceNameStr == null)
            return false

          val device = findPairedDevice(deviceNameStr)

          if(device == null)
            return false

          AppLog.logMessage("gpsMouse: " + device.name)

          connect(device, locListener)

          return true
        }
        catch(ex: Exception) {
          AppLog.logErrorTag(ex)
          return false
        }
    }


    override fun stop() {
        try {
            // Either field is still null if that step was never reached; the safe calls then
            // skip it.
            // The socket is closed first: a read blocked on it then fails, so the reader thread
            // can end and shutdown's join returns.
            socket?.close()
            inputReader?.shutdown()
        } finally {
            ;
        }
    }

    override fun getStatus(): ModuleStatus {
        return status
    }
}
