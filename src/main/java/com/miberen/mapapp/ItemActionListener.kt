package com.miberen.mapapp

/**
 * Listener for item actions.
 */
interface ItemActionListener {

    /**
     * Different item kinds.
     */
    enum class ItemKind {
        /* Waypoint */
        WAYPOINT,

        /* track */
        TRACK,

        /* Route */
        ROUTE,

        /* BLK download */
        BLK_DOWNLOAD
    }

    /**
     * One or more items of the same kind were removed.
     *
     * @param kind Kind of items.
     * @param ids List of removed ids.
     */
    fun onItemsRemoved(kind: ItemKind, ids: LongArray)

    /**
     * One or more items of the same kind were added.
     *
     * @param kind Kind of items.
     * @param ids List of added ids.
     */
    fun onItemsAdded(kind: ItemKind, ids: LongArray)
}
