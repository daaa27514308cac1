package com.miberen.mapapp

/**
 * Activity action names
 */
object ActivityActions {

    /**
     * List with the available action names.
     */
    val names = listOf("import", "start_locate_me")
}
