package app.location

/** The app's xml resources (R.xml) under the name this package's code uses. */
typealias LocationResources = com.miberen.mapapp.R.xml
