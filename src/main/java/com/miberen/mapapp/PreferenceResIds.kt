package com.miberen.mapapp

/** The app's xml resources (R.xml) under the name this package's code uses. */
typealias PreferenceResIds = com.miberen.mapapp.R.xml
