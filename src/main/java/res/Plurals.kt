package res

/** The app's plurals resources (R.plurals) under the name this package's code uses. */
typealias Plurals = com.miberen.mapapp.R.plurals
