package res

/** The app's layout resources (R.layout) under the name this package's code uses. */
typealias LayoutRes = com.miberen.mapapp.R.layout
