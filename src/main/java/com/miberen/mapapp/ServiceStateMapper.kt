package com.miberen.mapapp

import app.geo.BitFlags

/**
 * Helper to convert from the service state to the keys in the shared preferences.
 */
class ServiceStateMapper {

    enum class ServiceMode {
        Undefined,
        Track,
        Goto,
        Route,
        LocateMe
    }

    /**
     * Returns the key in the shared preferences for a certain service mode will recording, goto, route guidance
     * or null if no valid mode/state could be determined.
     *
     * @param mode The mode to get the shared preference key for.
     * @return The key in the shared preferences or 'null'.
     */
    fun getKey(mode: ServiceMode): String? {
        // Undefined has no key and yields null; getKeyOrDefault substitutes the caller's key.
        return when(mode) {
            ServiceMode.Goto -> "cb.df.goto"
            ServiceMode.Route -> "cb.df.route"
            ServiceMode.Track -> "cb.df.record"
            ServiceMode.LocateMe -> "cb.df.locate_me"
            else -> null
        }
    }

    fun getKeyOrDefault(mode: ServiceMode, defKey: String): String {
        return getKey(mode) ?: defKey
    }

    fun modeFromState(serviceState: Int): ServiceMode {
        // Flags are tested in this order and the first set one wins, so a state with both 512 and
        // 1024 maps to Goto.
        return when {
            BitFlags.hasFlag(serviceState, 512) -> ServiceMode.Goto
            BitFlags.hasFlag(serviceState, 1024) -> ServiceMode.Route
            BitFlags.hasFlag(serviceState, 128) -> ServiceMode.Track
            BitFlags.hasFlag(serviceState, 4096) -> ServiceMode.LocateMe
            else -> ServiceMode.Undefined
        }
    }

    companion object {
    }
}
