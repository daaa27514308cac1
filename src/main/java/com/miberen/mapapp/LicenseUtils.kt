package com.miberen.mapapp

/**
 * The licence check ([StorageHelper.isLicensed]) stands in [StorageHelper].
 */
typealias LicenseUtils = StorageHelper
