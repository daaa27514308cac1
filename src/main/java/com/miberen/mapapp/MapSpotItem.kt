/*
 * Keeps a square bitmap, sized by the spot_icon_size dimension, that the map view draws into at a
 * given position and that is then shown in an optional image view. drawSpot creates the bitmap on
 * first use and reuses it, onAttach releases it, and updateSpotView swaps the target view so later
 * drawSpot calls show the bitmap there.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.overlay.CompassOverlay
import app.overlay.LocationOverlay
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay

abstract class MapSpotItem(ctx: Context, spotView: ImageView?): MapOverlay() {

    var context: Context
    private var spotView: ImageView?
    private var cachedBitmap: Bitmap? = null
    private val iconWidth: Int
    private val iconHeight: Int
    private var spotVisible = false

    companion object {
        /**
         * Overlay classes passed to drawBitmapOverlay on every drawSpot call.
         */
        private val overlayClasses: List<Class<out MapOverlay>> = listOf(
            LocationOverlay::class.java,
            ScaleBarOverlay::class.java,
            CompassOverlay::class.java
        )
    }

    init {
        this.context = ctx
        this.spotView = spotView
        iconWidth = ctx.resources.getDimensionPixelSize(R.dimen.spot_icon_size)
        // The icon is square, so width and height share one dimension value.
        iconHeight = iconWidth
    }

    override fun onAttach() {
        // The image view is cleared before recycling so it stops referring to the bitmap. The
        // field is reset so the next drawSpot allocates a fresh one.
        cachedBitmap?.apply {
            if (!isRecycled) {
                spotView?.setImageDrawable(null)
                recycle()
                cachedBitmap = null
            }
        }
    }

    fun setSpotVisible(visible: Boolean) {
        // Without a spot view this does nothing, and spotVisible is left unchanged.
        if (spotView != null) {
            spotVisible = visible
            spotView!!.visibility = if (spotVisible) View.VISIBLE else View.GONE
        }
    }

    fun drawSpot(mapView: MapView, xPos: Int, yPos: Int) {
        spotView?.apply {
            if (cachedBitmap == null) {
                cachedBitmap =  Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)
            }
            cachedBitmap?.let {
                mapView.drawBitmapOverlay(it, xPos, yPos,
                    mapView.baseScale, overlayClasses)
                spotView!!.setImageBitmap(cachedBitmap)
            }
        }
    }

    fun updateSpotView(spotView: ImageView) {
        this.spotView = spotView
    }
}
