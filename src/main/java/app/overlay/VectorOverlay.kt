/*
 * Renders the shapes of a GeometryStore on the map, with an optional legend mapping each category
 * key to its fill color. setFeatures swaps in a store. draw then takes the MapView's visible box
 * and hands it to each shape, together with a shared Path, layer by layer as the show flags allow.
 * hitTest and the selection methods walk the same store in fixed orders, either turning a touched
 * shape into a VectorFeatureItem or toggling isClickable.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.geo2.GeoObjectFactory
import app.geo2.GeometryStore
import app.geo2.GeometryType
import app.geo2.Shape
import app.track.BoundingBox
import com.miberen.mapapp.CM
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import java.util.Locale

/**
 * An overlay drawing vector shapes together with a color legend of their categories.
 */
class VectorOverlay(ctx: Context) : MapOverlay() {

    private val fillPaint = Paint().apply {
        this.isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val highlightPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#66ffffff")
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#cc333333")
        strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff111111")
        textSize = 0f
        textAlign = Paint.Align.LEFT
    }

    private val visibleBounds = BoundingBox()
    private val path = Path()

    private val textBounds = Rect()

    /**
     * setFeatures replaces this wholesale and getFeatures returns it as is, so reset empties the
     * same store any caller obtained through getFeatures.
     */
    private var features: GeometryStore = GeometryStore()

    private var padding = 0f
    private var textSize = 0f

    private var showLegend = true

    /**
     * Each flag gates one layer in draw; showLines gates features.points, while showPaths gates
     * features.paths.
     */
    private var showNodes = true
    private var showLines = true
    private var showPaths = true
    private var showPolygons = true
    private var showMultiPolygons = true

    init {
        val res = ctx.resources
        padding = res.getDimension(R.dimen.padding)
        textSize = res.getDimension(R.dimen.legend_symbol_size)
        textPaint.textSize = textSize
    }

    /**
     * Lays out a translucent panel at the bottom left with one row per category: a colored square
     * outlined by strokePaint, then its label. Rows are itemHeight = 1.5 × text size apart.
     */
    private fun drawLegend(canvas: Canvas, mapView: MapView) {
        val cat2color = features.getPropertyIndex()

        if (cat2color != null && !cat2color.isEmpty()) {

            val size = cat2color.size
            val itemHeight = textPaint.textSize * 1.5f
            val totalHeight = itemHeight * size

            // With text size 20, 3 categories and padding 10 on a 1000-pixel-high view,
            // totalHeight is 90 and the first baseline lands at 1000 − 10 − 90 = 900.
            var yPos = (mapView as View).height.toFloat() - padding - totalHeight

            val keys = cat2color.keys.toTypedArray()

            var maxLabelWidth = 0
            val box = RectF()
            for (i in 0 until size) {
                val label = CM.translate(keys[i])
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                maxLabelWidth = Math.max(maxLabelWidth, textBounds.width())
            }
            // The symbol starts at 2 × padding and the text at 3 × padding + textSize, so the
            // panel, offset by padding, ends padding past the widest label.
            val legendWidth = textSize + maxLabelWidth + padding * 3
            val legendHeight = itemHeight * size + padding * 2

            box.set(0f, 0f, legendWidth, legendHeight)
            // Shifting up by 2 × padding puts the panel's top above the first row; in the example
            // it spans 880 to 990, leaving padding below it.
            box.offset(padding, yPos - padding * 2)
            canvas.drawRect(box, highlightPaint)

            val legendBox = RectF()
            for (i in 0 until size) {
                val key = keys[i]
                val xPos = padding * 2
                val label = CM.translate(key)
                legendBox.set(0f, -textSize / 2f, textSize, textSize / 2f)
                legendBox.offset(xPos, yPos)
                legendBox.offset(0f, -textPaint.textSize * 0.3f) // shift the symbol up to line up with the text baseline
                fillPaint.color = cat2color[key]!!
                canvas.drawRect(legendBox, fillPaint)
                canvas.drawRect(legendBox, strokePaint)
                canvas.drawText(label, padding * 3 + textSize, yPos, textPaint)
                yPos += itemHeight
            }
        }
    }

    /**
     * Marks shapes whose overlayId equals id as clickable and every other object, path, polygon
     * and multipolygon as not clickable; features.points is left as it is. An empty store returns
     * at once.
     */
    fun selectById(id: Long) {
        if (features.isEmpty) return
        for (o in features.objects) {
            o.isClickable = o.overlayId == id
        }
        for (p in features.paths) {
            p.isClickable = p.overlayId == id
        }
        for (p in features.polygons) {
            p.isClickable = p.overlayId == id
        }
        for (p in features.multiPolygons) {
            p.isClickable = p.overlayId == id
        }
    }

    fun setFeatures(features: GeometryStore) {
        this.features = features
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.vector_features)
    }

    /**
     * Layers are painted back to front: polygons, multipolygons, paths, points, objects, then the
     * legend last so it covers the shapes. visibleBounds is normalized before being passed to
     * every shape.
     */
    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (features.isEmpty)
            return

        mapView.getVisibleBoundingBox(visibleBounds)
        visibleBounds.normalize()

        if (showPolygons) {
            for (p in features.polygons) {
                p.draw(c, mapView, visibleBounds, path)
            }
        }
        if (showMultiPolygons) {
            for (p in features.multiPolygons) {
                p.draw(c, mapView, visibleBounds, path)
            }
        }
        if (showPaths) {
            for (p in features.paths) {
                p.draw(c, mapView, visibleBounds, path)
            }
        }
        if (showLines) {
            for (ln in features.points) {
                ln.draw(c, mapView, visibleBounds, Unit)
            }
        }
        if (showNodes) {
            for (o in features.objects) {
                o.draw(c, mapView, visibleBounds, Unit)
            }
        }
        if (showLegend) {
            drawLegend(c, mapView)
        }
    }

    fun clearSelection() {
        if (features.isEmpty) return
        for (o in features.objects) {
            o.isClickable = false
        }
        for (p in features.paths) {
            p.isClickable = false
        }
        for (p in features.polygons) {
            p.isClickable = false
        }
        for (p in features.multiPolygons) {
            p.isClickable = false
        }
    }

    fun getFeatures(): GeometryStore {
        return features
    }

    /**
     * Returns the first visible, enabled shape under the screen position, testing objects, then
     * polygons, multipolygons and paths, so an object over a polygon wins; features.points is
     * never tested. The result is a new VectorFeatureItem whose center is a copy of the shape's
     * center, or is left null when that center is null.
     */
    fun hitTest(sx: Float, sy: Float): FeatureItem? {
        if (features.isEmpty) return null
        for (o in features.objects) {
            if (o.isVisible && o.isEnabled && o.hitTest(sx, sy)) {
                val result = VectorFeatureItem(o)
                result.setCenter(o.center)
                return result
            }
        }

        for (o in features.polygons) {
            if (o.isVisible && o.isEnabled && o.hitTest(sx, sy)) {
                val result = VectorFeatureItem(o)
                result.setCenter(o.center)
                return result
            }
        }

        for (o in features.multiPolygons) {
            if (o.isVisible && o.isEnabled && o.hitTest(sx, sy)) {
                val result = VectorFeatureItem(o)
                result.setCenter(o.center)
                return result
            }
        }

        for (o in features.paths) {
            if (o.isVisible && o.isEnabled && o.hitTest(sx, sy)) {
                val result = VectorFeatureItem(o)
                result.setCenter(o.center)
                return result
            }
        }
        return null
    }

    fun reset() {
        // Clears the current store in place while holding its monitor, so code that synchronizes
        // on the same store does not run in the middle of the clear.
        synchronized(features) {
            features.clear()
        }
    }

    fun setShowLines(show: Boolean) {
        showLines = show
    }

    fun setShowMultiPolygons(show: Boolean) {
        showMultiPolygons = show
    }

    fun setShowPaths(show: Boolean) {
        showPaths = show
    }

    fun setShowNodes(show: Boolean) {
        showNodes = show
    }

    fun setShowPolygons(show: Boolean) {
        showPolygons = show
    }

    /**
     * A specific item to handle [Shape]s.
     *
     * @param gdObject The item to wrap.
     */
    class VectorFeatureItem(gdObject: Shape<*>) : FeatureItem(gdObject.overlayId, GeoObjectFactory.getGeometryType(gdObject)) {

        private var name: String? = gdObject.getTitle()
        private var description = gdObject.getDescription()

        /**
         * When the shape has no title, every property key is trimmed and lowercased with the root
         * locale and compared to "name". If several keys match, such as "Name" and " name ", the
         * last one iterated wins, and its value may still be null.
         */
        init {
            if (name == null) {
                val props = gdObject.properties
                if (props.isNullOrEmpty().not()) {
                    for (key in props!!.keys) {
                        if (key.trim().lowercase(Locale.ROOT) == "name") {
                            name = props[key]
                        }
                    }
                }
            }
        }

        /**
         * Falls back to the display name of the geometry type when neither the title nor a name
         * property gave a value.
         */
        override fun getLabel(ctx: Context): String {
            return name ?: GeometryType.getName(ctx, type)
        }
    }
}
