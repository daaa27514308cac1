package app.overlay

import app.track.BrowseItem

/**
 * A source for [BrowseItem] items.
 */
interface ItemSource {

    /**
     * Returns a non-null list; an empty list means no items.
     */
    val items: List<BrowseItem>
}
