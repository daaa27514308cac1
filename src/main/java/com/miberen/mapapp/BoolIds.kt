package com.miberen.mapapp

/** The app's bool resources (R.bool) under the name this package's code uses. */
typealias BoolIds = com.miberen.mapapp.R.bool
