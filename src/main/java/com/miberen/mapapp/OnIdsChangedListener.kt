package com.miberen.mapapp

/**
 * Listener that is notified when objects of a kind have changed.
 */
interface OnIdsChangedListener {
    /**
     *
     * @param kind The object/item kind that changed.
     * @param changeType The type of the change.
     * @param ids Ids of the changed object.
     */
    fun onIdsChanged(kind: ItemActionListener.ItemKind, changeType: Int, vararg ids: Long)
}
