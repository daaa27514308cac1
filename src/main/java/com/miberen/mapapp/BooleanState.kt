package com.miberen.mapapp

/**
 * Simple wrapper for a boolean state.
 */
class BooleanState {
    /**
     * Defaults to false until set.
     */
    var enabled: Boolean = false
}
