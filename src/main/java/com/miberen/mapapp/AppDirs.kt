package com.miberen.mapapp

/**
 * The app folders (getTmpDir and the others) stand in [StorageHelper].
 */
typealias AppDirs = StorageHelper
