package res

/** The app's id resources (R.id) under the name this package's code uses. */
typealias IdRes = com.miberen.mapapp.R.id
