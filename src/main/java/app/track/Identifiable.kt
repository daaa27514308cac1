package app.track

/**
 * A small interface class if an id of some sort is needed.
 */
interface Identifiable {

    /**
     * Implemented by BrowseItem and PolygonArea; toIdArray collects this id.
     */
    val id: Long

}
