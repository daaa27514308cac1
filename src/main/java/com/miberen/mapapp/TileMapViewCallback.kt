package com.miberen.mapapp

import android.view.MotionEvent
import projection.Projection

/**
 * Callback interface for tile map views.
 */
interface TileMapViewCallback {

    /**
     * Called when a new projection is available.
     */
    fun onProjectionChanged(p: Projection)

    /**
     * Called when the scale changes.
     *
     * @param scale The new scale.
     */
    fun onScaleChanged(scale: Float)

    /**
     * Called when the zoom level changes.
     *
     * @param zoomLevel The new zoom level.
     */
    fun onZoomLevelChanged(zoomLevel: Int)

    /**
     * Called when the map is scrolled.
     *
     * @param x
     * @param y
     * @return `true` if the event should be consumed.
     */
    fun onScroll(x: Float, y: Float): Boolean

    /**
     * Called when the map view is ready.
     */
    fun onMapViewReady()

    /**
     * Called when the map is rotated.
     *
     * @param angle The rotation angle.
     */
    fun onRotate(angle: Float)

    /**
     * Receives a touch event before the map handles it.
     *
     * @param e The original [MotionEvent] (touch/click).
     * @return `true` if the event should be consumed.
     */
    fun onInterceptTouch(e: MotionEvent): Boolean

    /**
     * Called on a long press on the map.
     *
     * @param event The original [MotionEvent] (touch/click).
     */
    fun onLongPress(event: MotionEvent)

    /**
     * Called on a confirmed single tap on the map.
     *
     * @param e The original [MotionEvent] (touch/click).
     * @return `true` if the event should be consumed.
     */
    fun onSingleTapConfirmed(e: MotionEvent): Boolean
}
