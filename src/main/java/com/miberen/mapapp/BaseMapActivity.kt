package com.miberen.mapapp

/**
 * The main map screen under the name its helpers use: its options menu, onPause, onNewIntent and
 * onLowMemory stand in TileMapActivity.
 */
typealias BaseMapActivity = TileMapActivity
