package com.miberen.mapapp

/**
 * The string helpers (join, toSpanned, getStringWithSuffix) stand in [StringUtils].
 */
typealias StringFormatter = StringUtils
