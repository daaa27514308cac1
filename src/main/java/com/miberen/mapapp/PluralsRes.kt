package com.miberen.mapapp

/** The app's plurals resources (R.plurals) under the name this package's code uses. */
typealias PluralsRes = com.miberen.mapapp.R.plurals
