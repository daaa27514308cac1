package com.miberen.mapapp

object MapProvider {

    /**
     * Starts as GOOGLE, and only code inside this object can reassign it.
     */
    var provider = MapProviderType.GOOGLE
        private set
}

/** The map source the app draws with. */
enum class MapProviderType { GOOGLE }
