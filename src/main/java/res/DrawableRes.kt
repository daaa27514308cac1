package res

/** The app's drawable resources (R.drawable) under the name this package's code uses. */
typealias DrawableRes = com.miberen.mapapp.R.drawable
