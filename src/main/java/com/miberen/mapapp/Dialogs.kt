package com.miberen.mapapp

/** The app's style resources (R.style) under the name this package's code uses. */
typealias Dialogs = com.miberen.mapapp.R.style
