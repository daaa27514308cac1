package gps.bluetooth

/** The app's xml resources (R.xml) under the name this package's code uses. */
typealias BluetoothResources = com.miberen.mapapp.R.xml
