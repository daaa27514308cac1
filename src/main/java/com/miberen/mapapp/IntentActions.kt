package com.miberen.mapapp

/**
 * The intent actions that the start hands on to the map activity (as its "as_action" extra).
 */
object IntentActions {

    /**
     * Starts "locate me" once the map is ready.
     */
    const val START_LOCATE_ME = "start_locate_me"

    fun supportedActions(): Set<String> = setOf(START_LOCATE_ME)
}
