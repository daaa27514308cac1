package com.miberen.mapapp

/**
 * Interface for listeners that want to get notified when changes to tracks are done.
 */
interface TrackChangeListener {
    fun onTrackUpdated(trackId: Long, diff: Long, action: Int)
    /**
     * newName is nullable, so implementations must handle a call without a name.
     */
    fun onTrackNamed(trackId: Long, folderId: Long, diff: Int, newName: String?)
    fun onTrackRemoved(trackId: Long, folderId: Long, diff: Int)

    /**
     * Tracks bounds changed.
     */
    fun onBoundsChanged(zoomLevel: Int, left: Long, top: Long, right: Long, bottom: Long)
}
