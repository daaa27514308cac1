package com.miberen.mapapp

/**
 * Listener interface that receives a list of items or a message.
 *
 * @param T the type of objects that are returned.
 */
interface ResultListener<T> {

    /**
     * Entries may be null; the list itself is never null.
     */
    fun onItems(items: List<T?>)

    fun onMessage(msg: String)
}
