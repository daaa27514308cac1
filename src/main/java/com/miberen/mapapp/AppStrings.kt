package com.miberen.mapapp

/** The app's string resources (R.string) under the name this package's code uses. */
typealias AppStrings = com.miberen.mapapp.R.string
