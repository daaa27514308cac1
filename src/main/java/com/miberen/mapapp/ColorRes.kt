package com.miberen.mapapp

/** The app's color resources (R.color) under the name this package's code uses. */
typealias ColorRes = com.miberen.mapapp.R.color
