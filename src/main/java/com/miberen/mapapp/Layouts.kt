package com.miberen.mapapp

/** The app's layout resources (R.layout) under the name this package's code uses. */
typealias Layouts = com.miberen.mapapp.R.layout
