package com.miberen.mapapp

/** The app's id resources (R.id) under the name this package's code uses. */
typealias DataBindingIds = com.miberen.mapapp.R.id
