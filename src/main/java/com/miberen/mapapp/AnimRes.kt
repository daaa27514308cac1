package com.miberen.mapapp

/** The app's anim resources (R.anim) under the name this package's code uses. */
typealias AnimRes = com.miberen.mapapp.R.anim
