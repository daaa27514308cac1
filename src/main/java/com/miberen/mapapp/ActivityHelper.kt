package com.miberen.mapapp

/**
 * The app config ([MapAppConfig]) is had through [MapAppSpecificsLoader.getSpecifics].
 */
typealias ActivityHelper = MapAppSpecificsLoader
