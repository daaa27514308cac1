/*
 * Turns pan, pinch and rotate callbacks into live changes of mapView.tileMatrix, then snaps the
 * zoom to a whole level once the gesture ends. Every matrix change is made inside a lock on that
 * matrix and is followed by invalidate(). onGestureStart must run first: it resets scale and sets
 * active, and onGestureEnd reads both. If active is set, onGestureEnd picks a clamped zoom step,
 * builds mapView.zoomMatrix as the target and animates tileMatrix toward it. ZoomAnimationListener
 * then rebuilds the matrix around the map center and commits zoomDelta to the view's zoom level.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import NumberRounder.MathUtil
import app.geo.MathUtils
import app.geo.MatrixInterpolator

/**
 * Handles the gestures from the [MapGestureDetector] for the [ScreenTileMapView2].
 */
class ScreenTileMapView2GestureHandler(private val mapView: ScreenTileMapView2) :
    MapGestureDetector.MapGestureListener {

    /**
     * Set by onGestureStart and cleared when the zoom animation ends; onGestureEnd uses it to
     * choose between the animated zoom and a plain re-center.
     */
    var active: Boolean = false
    /**
     * Whole-level zoom change written by onGestureEnd; the listener adds it to zoomLevel and
     * notifies the callback only when it is non-zero.
     */
    var zoomDelta = 0

    private var targetZoom = 0
    /**
     * Running product of every scaleFactor since onGestureStart; factors of 1.5 and then 2 leave
     * it at 3.
     */
    private var scale = 1f

    class ZoomAnimationListener(
        private val mapView: ScreenTileMapView2,
        private val handler: ScreenTileMapView2GestureHandler
    ) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {
        }

        /**
         * The geo point under the screen center is read from the animated matrix before the matrix
         * is reset; reading it after the reset would lose the pan, and setMapCenter then puts that
         * point back at the center.
         */
        override fun onAnimationEnd(animation: Animator) {
            mapView.screenToMapPoint(mapView.centerX, mapView.centerY, mapView.tmpGeoPoint)

            synchronized(mapView.tileMatrix) {
                val tmpScale = mapView.baseScale * mapView.overZoomFactor
                mapView.tileMatrix.setScale(tmpScale, tmpScale, mapView.centerX, mapView.centerY)
                mapView.tileMatrix.postRotate(mapView.mapRotation, mapView.centerX, mapView.centerY)
            }
            mapView.setMapCenter(mapView.tmpGeoPoint)

            val oldZoomLevel = mapView.zoomLevel
            mapView.zoomLevelValue = oldZoomLevel + handler.zoomDelta
            mapView.isOverlaysOnly = false
            // isOverlaysOnly was just set to false, so this clears active as well.
            handler.active = mapView.isOverlaysOnly
            mapView.invalidate()
            val callback = mapView.callback
            if (handler.zoomDelta != 0 && callback != null) {
                callback.onZoomLevelChanged(mapView.zoomLevel)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Returning true claims the gesture; overlays-only mode is on until a zoom animation finishes.
     */
    override fun onGestureStart(): Boolean {
        scale = 1f
        active = true
        mapView.isOverlaysOnly = true
        return true
    }

    override fun onTouchEnd() {
    }

    override fun onDown() = true

    /**
     * Returns false without touching the matrix when rotation is disabled.
     */
    override fun onRotate(rotFocusX: Float, rotFocusY: Float, rotDeg: Float): Boolean {
        if (!mapView.isRotationEnabled) return false

        synchronized(mapView.tileMatrix) {
            mapView.tileMatrix.postRotate(rotDeg, rotFocusX, rotFocusY)
            // The stored angle is updated under the same lock as the matrix, so the two stay in
            // step.
            mapView.mapRotationValue = mapView.mapRotation + rotDeg
        }

        mapView.invalidate()
        // The callback gets the negated accumulated rotation.
        mapView.callback?.onRotate(-mapView.mapRotation)

        return true
    }

    override fun onScale(
        scaleFocusX: Float,
        scaleFocusY: Float,
        scaleFactor: Float,
        transX: Float,
        transY: Float
    ): Boolean {
        scale *= scaleFactor
        synchronized(mapView.tileMatrix) {
            // The pan is applied before the scale, so the focus point is taken in already-panned
            // screen coordinates.
            mapView.tileMatrix.postTranslate(transX, transY)
            mapView.tileMatrix.postScale(scaleFactor, scaleFactor, scaleFocusX, scaleFocusY)
        }
        mapView.invalidate()
        return true
    }

    override fun onPan(transX: Float, transY: Float): Boolean {
        synchronized(mapView.tileMatrix) {
            mapView.tileMatrix.postTranslate(transX, transY)
        }
        mapView.invalidate()
        return true
    }

    override fun onPinchEnd(x: Float, y: Float) {
    }

    override fun onLongPress(x: Float, y: Float) {
        mapView.callback?.onScroll(x, y)
    }

    override fun onGestureEnd(focusX: Float, focusY: Float) {
        // Does nothing while there is no layer or a zoom animation is already running.
        if (mapView.layer == null || mapView.isZoomAnimating) {
            return
        }

        if (active) {
            mapView.tileMatrix.getValues(mapView.matrixValues)

            var tmpZoomDelta = 0

            val zoomSteps = MathUtil.log2(scale.toDouble()).toFloat()
            tmpZoomDelta = MathUtils.roundDecimals(zoomSteps.toDouble(), 0).toInt()
            // Example: zoomLevel 17, maxZoomLevel 18 and a rounded step of 3 give targetZoom 20,
            // which is clamped to 18 with tmpZoomDelta 1.
            targetZoom = mapView.zoomLevel + tmpZoomDelta
            if (targetZoom < mapView.layer!!.minZoomLevel) {
                targetZoom = mapView.layer!!.minZoomLevel
                tmpZoomDelta = targetZoom - mapView.zoomLevel
            } else if (targetZoom > mapView.layer!!.maxZoomLevel) {
                targetZoom = mapView.layer!!.maxZoomLevel
                tmpZoomDelta = targetZoom - mapView.zoomLevel
            }
            zoomDelta = tmpZoomDelta

            // When the step rounds to 0, st is 1/scale; a pinch to 1.2 is scaled by 1/1.2, so the
            // map returns to its pre-gesture scale.
            val st =
                1f / (if (tmpZoomDelta == 0) scale else (zoomSteps - tmpZoomDelta + 1f))
            // The target is built from a copy of tileMatrix, with st applied about the gesture
            // focus point.
            mapView.zoomMatrix.reset()
            synchronized(mapView.zoomMatrix) {
                mapView.zoomMatrix.set(mapView.tileMatrix)
                mapView.zoomMatrix.postScale(st, st, focusX, focusY)
            }

            // Each animation frame interpolates from the current tileMatrix toward zoomMatrix; the
            // listener's end handler then commits the new level.
            val interpolator = MatrixInterpolator(mapView.tileMatrix, mapView.zoomMatrix)
            val zoomAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 350
                this.interpolator = AccelerateDecelerateInterpolator()
                addListener(ZoomAnimationListener(mapView, this@ScreenTileMapView2GestureHandler))
                addUpdateListener {
                    applyMatrixAnimation(interpolator, mapView, it)
                }
            }
            zoomAnimator.start()
        } else {
            // no scale gesture in progress: reset the matrix to the current map center
            mapView.screenToMapPoint(mapView.centerX, mapView.centerY, mapView.tmpGeoPoint)

            synchronized(mapView.tileMatrix) {
                val tmpScale = mapView.baseScale * mapView.overZoomFactor
                mapView.tileMatrix.setScale(tmpScale, tmpScale, mapView.centerX, mapView.centerY)
                mapView.tileMatrix.postRotate(mapView.mapRotation, mapView.centerX, mapView.centerY)
            }
            mapView.setMapCenter(mapView.tmpGeoPoint)
            mapView.invalidate()
        }
    }

    /**
     * Writes the interpolated values into the shared matrixValues array, then copies them into
     * tileMatrix under its lock.
     */
    private fun applyMatrixAnimation(
        interpolator: MatrixInterpolator,
        mapView: ScreenTileMapView2,
        animation: ValueAnimator
    ) {
        val progress = animation.animatedValue as Float
        interpolator.interpolate(progress, mapView.matrixValues)

        synchronized(mapView.tileMatrix) {
            mapView.tileMatrix.setValues(mapView.matrixValues)
        }
        mapView.invalidate()
    }
}
