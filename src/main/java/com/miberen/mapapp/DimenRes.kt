package com.miberen.mapapp

/** The app's dimen resources (R.dimen) under the name this package's code uses. */
typealias DimenRes = com.miberen.mapapp.R.dimen
