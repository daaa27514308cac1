package com.miberen.mapapp

/** Key-to-text translation ([CM.translate]) under the name callers use. */
typealias LocalizedStrings = CM
