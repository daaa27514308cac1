package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay

class GridOverlay2(ctx: Context, type: GridType) : MapOverlay() {

    /**
     * The type of grid
     */
    enum class GridType {
        LATLON,
        UTM,
        MGRS,
        PROJ4
    }

    /**
     * The grid renderer.
     */
    private var renderer: TrackOverlayBase? = null

    /**
     * The type of grid.
     */
    private var gridType = type

    private val appContext: Context = ctx.applicationContext

    /**
     * Float.MIN_VALUE and -1 mean "not set". createRenderer applies only values that were set, so
     * a new renderer inherits earlier settings.
     */
    private var baseWidth: Float = Float.MIN_VALUE
    private var strokeWidth: Float = Float.MIN_VALUE
    private var lineColor: Int = -1

    init {
        // The overlay starts hidden, but a renderer is still built at once.
        super.isVisible = false
        createRenderer(gridType)
    }

    private fun createRenderer(type: GridType) {
        val newRenderer: TrackOverlayBase = when (type) {
            GridType.LATLON -> LatLonGridOverlay(appContext)
            GridType.UTM -> UtmGridOverlay(appContext)
            GridType.MGRS -> MgrsGridOverlay(appContext)
            GridType.PROJ4 -> GridOverlay(
                appContext,
                MapAppSpecificsLoader.getSpecifics(appContext).getDataStore(appContext), -1
            )
        }

        if (baseWidth != Float.MIN_VALUE) {
            newRenderer.baseWidth = baseWidth
        }
        if (strokeWidth != Float.MIN_VALUE) {
            newRenderer.setStrokeWidth(strokeWidth)
        }
        if (lineColor != -1) {
            newRenderer.setLineColor(lineColor)
        }

        renderer = newRenderer
    }

    override fun getTitle(ctx: Context): String? {
        // Falls back to the generic grid title when there is no renderer.
        return renderer?.getTitle(ctx) ?: ctx.getString(R.string.grid)
    }


    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        renderer?.draw(canvas, mapView, matrix)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            super.isVisible = value

            if (value) {
                // A renderer is built here only when the overlay becomes visible and none exists.
                if (renderer == null)
                    createRenderer(gridType)
            }
        }

    /**
     * Set the grid type and create a new renderer instance if needed.
     *
     * @param type The new grid type.
     */
    @Synchronized
    fun setGridType(type: GridType) {
        // The same type with an existing renderer needs no rebuild.
        if (renderer != null && gridType == type)
            return

        gridType = type

        // While hidden, the old renderer is dropped and a new one is built when the overlay is shown.
        if (super.isVisible) {
            createRenderer(type)
        } else {
            renderer = null
        }

    }

    fun setBaseWidth(baseWidth: Float) {
        // Applied to the current renderer and remembered for any renderer created later. The line
        // color goes to setLineColor.
        renderer?.baseWidth = baseWidth

        this.baseWidth = baseWidth
    }

    fun setLineColor(lineColor: Int) {
        renderer?.setLineColor(lineColor)

        this.lineColor = lineColor
    }

    fun setStrokeWidth(strokeWidth: Float) {
        renderer?.setStrokeWidth(strokeWidth)

        this.strokeWidth = strokeWidth
    }
}
