package res

/** The app's styleable resources (R.styleable) under the name this package's code uses. */
typealias StyleableRes = com.miberen.mapapp.R.styleable
