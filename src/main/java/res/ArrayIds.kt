package res

/** The app's array resources (R.array) under the name this package's code uses. */
typealias ArrayIds = com.miberen.mapapp.R.array
