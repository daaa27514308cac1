package app.res

/** The app's string resources (R.string) under the name this package's code uses. */
typealias StringIds = com.miberen.mapapp.R.string
