package gps.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * Listener for user selected bluetooth device.
 */
interface DeviceClickListener {
    /**
     * Called with the device of the row the user tapped.
     */
    fun onDeviceSelected(device: BluetoothDevice)
}
