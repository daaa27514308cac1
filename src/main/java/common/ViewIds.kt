package common

/** The app's id resources (R.id) under the name this package's code uses. */
typealias ViewIds = com.miberen.mapapp.R.id
