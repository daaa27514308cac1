package com.miberen.mapapp.ui

/** The app's dimen resources (R.dimen) under the name this package's code uses. */
typealias Dimens = com.miberen.mapapp.R.dimen
