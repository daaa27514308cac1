package com.miberen.mapapp

/**
 * The helpers that start, stop and check the tracking service's modes, under the names the
 * screens call them by.
 */
typealias MapNavigator = TrackingServiceUtils

typealias GpsDialogHelper = TrackingServiceUtils

/**
 * The menu icons for the tracking service's state flags.
 */
typealias IconProvider = StateIconResolver

/**
 * The data-field controller of the trip computer and the on-map fields.
 */
typealias ActionDialogController = TrackingFieldManager
