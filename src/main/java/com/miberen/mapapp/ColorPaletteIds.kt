package com.miberen.mapapp

/** The app's array resources (R.array) under the name this package's code uses. */
typealias ColorPaletteIds = com.miberen.mapapp.R.array
