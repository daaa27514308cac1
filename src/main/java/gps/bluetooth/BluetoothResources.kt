package gps.bluetooth

import com.miberen.mapapp.R

/**
 * The settings screen of the Bluetooth GPS receiver provider.
 */
object BluetoothResources {
    val statusCode = R.xml.loc_provider_bt_prefs
}

/**
 * The icons that tell the Bluetooth GPS receiver's availability.
 */
object BluetoothStatusCodes {
    val notReady = R.drawable.ic_error
}
