package res

/** The app's color resources (R.color) under the name this package's code uses. */
typealias ColorIds = com.miberen.mapapp.R.color
