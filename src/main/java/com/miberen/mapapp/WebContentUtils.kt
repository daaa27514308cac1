package com.miberen.mapapp

/**
 * The app's web service calls stand in [MiberenWebUtils].
 */
typealias WebContentUtils = MiberenWebUtils
