package ads

/** The app's layout resources (R.layout) under the name this package's code uses. */
typealias BannerLayoutResources = com.miberen.mapapp.R.layout
