package app.res

/** The app's anim resources (R.anim) under the name this package's code uses. */
typealias AnimationResources = com.miberen.mapapp.R.anim
