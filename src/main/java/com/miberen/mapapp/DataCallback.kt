package com.miberen.mapapp

/**
 * Listener interface that receives a list of items or a message.
 *
 * @param T the type of objects that are returned.
 */
interface DataCallback<T> {

    /**
     * The list may be null or empty when nothing was found.
     */
    fun onItems(items: MutableList<T>?)

    fun onMessage(msg: String)
}
