package com.miberen.mapapp

/**
 * The app-wide helpers (app folders, licence checks, dialogs, store links) stand in [StorageHelper].
 */
typealias AppUtils = StorageHelper
