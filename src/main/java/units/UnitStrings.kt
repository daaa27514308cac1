package units

/** The app's string resources (R.string) under the name this package's code uses. */
typealias UnitStrings = com.miberen.mapapp.R.string
