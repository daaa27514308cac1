package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.MapView

/**
 * Base class for drawing a map overlay item.
 *
 * NOTE: the implementation has to take care of potential projections in the pan/zoom, but also the map rotation.
 */
abstract class MapOverlay {

    private fun visibilityKey(bKey: String): String {
        return buildKey(bKey, "visible")
    }

    private val pointBuffer = FloatArray(2)
    /**
     * Transforms p in place and returns the same object. A null matrix leaves p unchanged. One
     * buffer serves every call.
     */
    private fun transformPoint(p: FloatPoint, m: Matrix?): FloatPoint {
        m?.also {
            pointBuffer[0] = p.x
            pointBuffer[1] = p.y
            it.mapPoints(pointBuffer)
            p.x = pointBuffer[0]
            p.y = pointBuffer[1]
        }
        return p
    }

    /**
     * Build up a key by chaining a unique value [vKey] to a base key [bKey].
     */
    protected fun buildKey(bKey: String?, vKey: String): String {
        // For example, "map" and "loc" give "map_loc".
        return "${bKey}_$vKey"
    }

    /**
     * Indicate if the overlay is to be rendered.
     */
    open var isVisible: Boolean = true

    /**
     * The optional click/touch filter.
     */
    private var filter: MapTouchListener? = null

    var drawState: DrawState = DrawState.Drawn
        private set

    open fun onAttach() {}

    /**
     * The main draw.
     *
     * @param matrix The optional transformation matrix.
     */
    abstract fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?)

    open fun drawOverlay(canvas: Canvas) {}

    /**
     * A touch on the map; true if the overlay handled it.
     */
    open fun onTouchEvent(e: MotionEvent, mapView: MapView): Boolean = false

    fun dispatchDraw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val f = filter
        if (!isVisible) return
        // A filter that returns false suppresses drawing for this frame only.
        if (f != null && !f.onMapTouch(mapView)) return
        draw(canvas, mapView, matrix)
    }

    open fun getTitle(ctx: Context): String? = null

    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // Bundle.getBoolean returns false for a missing key, so a bundle without this entry
        // restores the overlay as hidden.
        isVisible = savedInstanceState.getBoolean(visibilityKey(key))
    }

    open fun saveState(outState: Bundle, key: String) {
        outState.putBoolean(visibilityKey(key), isVisible)
    }

    /**
     * Set the optional filter that already implements the filter behavior.
     */
    fun setClickFilter(filter: MapTouchListener?) {
        this.filter = filter
    }

    /**
     * Project a geo coordinate to pixel space.
     *
     * @param mapView The [MapView] to use for projection info.
     * @param gp The [GeoPoint] to project.
     * @param matrix An optional [Matrix] for further transformation of the projected points.
     * @param reuse A [FloatPoint] to reuse for the projected point.
     */
    protected fun projectGeoPoint(mapView: MapView, gp: GeoPoint, matrix: Matrix?, reuse: FloatPoint) {
        // The result is written into reuse and then passed through the optional matrix.
        mapView.latLonToPixel(gp.latitude, gp.longitude, reuse, false)
        transformPoint(reuse, matrix)
    }

    enum class DrawState {
        Drawn, Rendered, RenderedAndDrawn
    }
}
