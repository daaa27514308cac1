/*
 * Keeps a list of map markers, each a geographic point with an icon and an optional multi-line
 * text label, and paints them on every draw call. draw reads the view's visible rectangle and
 * projects each enabled marker to pixels. A marker is flagged active when its pixel lies inside
 * that rectangle, and highlighted when it lies outside a copy shrunk by insetPx. Only active
 * markers get their icon and, if labelled, a filled background rectangle with the text. Marker is
 * an inner class, so its setText lays out the label with this overlay's text paint, padding and
 * maxWidth.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.IconFactory.IconCategoryValue
import com.miberen.mapapp.IconFactory.MapIcon
import com.miberen.mapapp.MapView
import kotlin.math.min
import com.miberen.mapapp.R

/**
 * A marker overlay with text and icon per marker.
 *
 */
class MarkerOverlay(ctx: Context) : MapOverlay() {

    /**
     * Markers are only ever appended; draw walks them in insertion order, so later markers paint
     * over earlier ones.
     */
    private val markers = mutableListOf<Marker>()

    private val point = FloatPoint()

    private val fillPaint: Paint
    private val textPaint: TextPaint

    /**
     * Scratch rectangles reused on every draw instead of being allocated per frame.
     */
    private val bounds = RectF()
    private val visibleRect = Rect()
    private val innerRect = Rect()

    /**
     * Used both to widen each measured line in setText and as the extra line spacing passed to
     * StaticLayout.
     */
    private val padding: Int

    private val maxWidth: Float
    private val lineOffset: Float
    private val insetPx: Int

    init {
        val paintFill = Paint()
        paintFill.isAntiAlias = true
        paintFill.style = Paint.Style.FILL
        paintFill.color = ContextCompat.getColor(ctx, R.color.marker_label_bkgrnd)

        fillPaint = paintFill

        val ptxt = TextPaint()
        ptxt.isAntiAlias = true
        ptxt.textSize = ctx.resources.getDimension(R.dimen.poi_label_text_size)
        ptxt.typeface = Typeface.DEFAULT
        ptxt.color = ContextCompat.getColor(ctx, R.color.text_secondary)
        textPaint = ptxt

        ctx.resources.apply {
            padding = getDimensionPixelSize(R.dimen.waypoint_label_offset)
            maxWidth = getDimension(R.dimen.waypoint_label_max_width)
            lineOffset = getDimension(R.dimen.marker_label_offset)
            insetPx = getDimensionPixelSize(R.dimen.action_mode_icon_padding)
        }
    }

    private val iconRenderer = IconFactory(ctx)

    override fun draw(c: Canvas, mv: MapView, mvMatrix: Matrix?) {
        mv.clipToRect(visibleRect)
        innerRect.set(visibleRect)
        // With a visible rect of (0, 0, 1080, 1920) and insetPx 16, the inner rect is (16, 16,
        // 1064, 1904). A marker at x = 10 is then active but highlighted.
        innerRect.inset(insetPx, insetPx)

        for (m in markers.filter { it.isEnabled }) {
            mv.geoToPixel(m.location, point)
            val ix = point.x.toInt()
            // Pixel coordinates are truncated to Int only for the containment tests; drawing uses
            // the Float point.
            val iy = point.y.toInt()

            m.isActive = visibleRect.contains(ix, iy)
            m.isHighlighted = !innerRect.contains(ix, iy)

            if (m.isActive) {
                m.icon.drawAt(c, point)
                if (m.hasLabel()) {
                    c.save()
                    c.translate(point.x, point.y)
                    // Shifts left by half the label width and down by lineOffset, so the label is
                    // centred horizontally under the marker's point.
                    c.translate(-m.textBounds2!!.centerX().toFloat(), lineOffset)
                    bounds.set(
                            m.textBounds2!!.left.toFloat(),
                            m.textBounds2!!.top.toFloat(),
                            m.textBounds2!!.right.toFloat(),
                            m.textBounds2!!.bottom.toFloat()
                    )
                    c.drawRect(bounds, fillPaint)
                    m.layout!!.draw(c)
                    c.restore()
                }
            }
        }
    }

    /**
     * Add a new marker with the given location.
     *
     * @param lat Latitude
     * @param lon Longitude
     * @return Returns the created marker.
     */
    fun addMarker(lat: Double, lon: Double): Marker {
        // The !! throws if IconFactory returns no symbol. Every marker added here gets the green
        // waypoint icon.
        val icon = iconRenderer.getSymbol(IconCategoryValue.WAYPOINT_GREEN)!!
        return Marker(icon, lat, lon).also {
            markers.add(it)
        }
    }

    /**
     * Add a new marker with the given location.
     *
     * @param gp Location
     * @return Returns the created marker.
     */
    fun addMarkerAt(gp: GeoPoint): Marker = addMarker(gp.latitude, gp.longitude)

    /**
     * A simple marker with location and an Bitmap/Image to be drawn at the location.
     *
     * @param icon The image to draw.
     * @param location The location.
     */
    inner class Marker(val icon: MapIcon, val location: GeoPoint) {

        // A new marker is enabled and active, not highlighted, and its label is hidden until
        // setLabelVisible(true) is called.
        private var enabled = true
        private var active = true
        private var highlighted = false
        private var labelVisible = false
        var layout: StaticLayout? = null
            private set
        private var textBounds: Rect? = null
        private var text: String? = null

        private val scratchRect = Rect()

        var isHighlighted: Boolean
            get() = highlighted
            // The internal setter limits writes to this module, which is where draw recomputes the
            // value each frame.
            internal set(value) {
                highlighted = value
            }

        val textBounds2: Rect?
            get() = textBounds

        var isEnabled: Boolean
            get() = enabled
            set(value) {
                this.enabled = value
            }

        var isActive: Boolean
            get() = active
            set(value) {
                this.active = value
            }

        fun setLabelVisible(visible: Boolean) {
            this.labelVisible = visible
        }

        constructor(icon: MapIcon, lat: Double, lon: Double) : this(icon, GeoPoint(lat, lon))

        // A label is drawn only when it is made visible and setText has been given non-null text.
        fun hasLabel(): Boolean = labelVisible && text != null

        fun setText(newText: String?) {
            // Null is ignored, so any previous layout and text stay in place.
            if (newText == null) return

            // Splits on newlines and drops trailing empty lines only to measure line widths; the
            // layout itself uses the full newText.
            val arr = newText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            var width = 0
            for (s in arr) {
                textPaint.getTextBounds(s, 0, s.length, scratchRect)
                // The negative inset grows each line's bounds by padding on every side. A 100 px
                // line with padding 8 therefore measures 116 px.
                scratchRect.inset(-padding, -padding)
                if (scratchRect.width() > width) {
                    width = scratchRect.width()
                }
            }
            // Width is capped at maxWidth; longer lines are wrapped by StaticLayout instead.
            width = min(width.toFloat(), maxWidth).toInt()
            layout = StaticLayout(newText, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, padding.toFloat(), true)
            // Bounds start at (0, 0), so draw's centerX equals half the layout width.
            textBounds = Rect(0, 0, layout!!.width, layout!!.height)
            text = newText
        }
    }
}
