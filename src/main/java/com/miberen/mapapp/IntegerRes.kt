package com.miberen.mapapp

/** The app's integer resources (R.integer) under the name this package's code uses. */
typealias IntegerRes = com.miberen.mapapp.R.integer
