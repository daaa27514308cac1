/*
 * Draws a filled circle over a larger halo at a target waypoint's screen position, with a rounded,
 * arrow-shaped label below or above it. The label lists the waypoint's name, description and
 * altitude, plus any distance, bearing and address extras. restoreState reads the target back from
 * a Bundle and saveState writes it out. updateLocation computes distance and/or bearing from a
 * given Location, stores them as extras on the waypoint and rebuilds the label, remembering which
 * values were requested so refreshLocation can repeat the same request. draw only reads the cached
 * target and label, so the text must be rebuilt through updateLocation, refreshLabel or
 * restoreState before changes appear.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.GeoDistance
import app.geo.Measure
import app.geo.UnitFormatter
import app.track.FloatPoint
import app.track.Waypoint
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.TextOverlay
import com.miberen.mapapp.R

/**
 * Draws a label with distance/bearing info for a target.
 *
 * @param ctx An app context
 * @param circleColor The circle's color
 * @param circleRadius The circle's radius in px
 * @param textSize The text size
 * @param altPrefix Prefix string if altitude is present
 * @param distPrefix Prefix string if distance is present
 * @param bearingPrefix Prefix string if bearing is present
 *
 */
class DistanceBearingOverlay(
        private val ctx: Context,
        circleColor: Int,
        private val circleRadius: Float,
        textSize: Float,
        private val altPrefix: String?,
        private val distPrefix: String?,
        private val bearingPrefix: String?
) : MapOverlay() {

    /**
     * Keys for the waypoint extras that updateLabel reads back. Distance and bearing must be
     * stored as Double and address info as String, or the casts in updateLabel throw.
     */
    companion object {
        /** Extra key for distance.*/
        const val EXTRA_KEY_DISTANCE = "dk_d"

        /** Extra key for bearing.*/
        const val EXTRA_KEY_BEARING = "dk_b"

        /** Extra key for address/info. */
        const val EXTRA_KEY_ADDRESS_INFO = "dk_ai"
    }

    private val circlePaint: Paint

    private val haloPaint: Paint
    private val haloRadius: Float
    private val strokePaint: Paint

    /**
     * The single waypoint this overlay shows. While it is null, draw, saveState and refreshLabel
     * do nothing and updateLocation returns false. In this class it is assigned only by
     * restoreState.
     */
    private var target: Waypoint? = null

    private val geoCalc = GeoDistance()
    private val label: TextLabel2

    private val screenPoint = FloatPoint()

    /**
     * Reusable Measure instance that the UnitFormatter calls fill in before their text is
     * formatted.
     */
    private val unitFormatter = Measure()

    private val arrowHeight: Int
    private val labelOffset: Int
    private val labelPadding: Int

    /**
     * Flags from the most recent updateLocation call, which refreshLocation replays. Both are
     * false until the first call.
     */
    private var wantDistance: Boolean = false
    private var wantBearing: Boolean = false

    init {
        val paintPrimaryColor = Paint()
        paintPrimaryColor.isAntiAlias = true
        paintPrimaryColor.color = circleColor
        circlePaint = paintPrimaryColor

        // Copying the circle paint keeps anti-aliasing, so only the colour changes for the halo.
        haloPaint = Paint(paintPrimaryColor)
        haloPaint.color = ContextCompat.getColor(ctx, R.color.halo)

        // The halo is twice the circle's radius, so a 6 px circle sits on a 12 px halo that is
        // drawn first, underneath it.
        haloRadius = circleRadius * 2f

        strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = ContextCompat.getColor(ctx, R.color.contour)
        strokePaint.strokeWidth = ctx.resources.getDimension(R.dimen.map_overlay_stroke_width)

        val textColor = ContextCompat.getColor(ctx, R.color.text_primary)
        val labelBkgrndColor = ContextCompat.getColor(ctx, R.color.lbl_bkgrnd)

        // The label starts with no text and top vertical alignment; draw re-chooses the vertical
        // alignment on every frame.
        label = TextLabel2(ctx, null, textSize, textColor, labelBkgrndColor,
                Layout.Alignment.ALIGN_CENTER, TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.TOP)

        label.backgroundStyle = TextOverlay.ShapeType.RectWithArrow
        label.setOutlinePaint(strokePaint)
        // One dimension sets both the arrow length and the corner radius, and half of it sets the
        // text padding.
        val lblStyleDim = ctx.resources.getDimension(R.dimen.poi_label_arrow_size)
        label.arrowLength = lblStyleDim
        label.cornerRadius = lblStyleDim
        label.textPadding = lblStyleDim / 2f

        label.setTrackBounds(true)

        ctx.resources.apply {
            arrowHeight = getDimensionPixelSize(R.dimen.waypoint_label_extra_vertical_lines_height)
            labelOffset = getDimensionPixelSize(R.dimen.waypoint_label_offset)
            labelPadding = labelOffset
        }
    }

    /**
     * When text is non-null it is used verbatim. Otherwise the lines are name, non-blank
     * description, altitude (only when isValid), distance, bearing and address, each on its own
     * line. A prefix is added only when it is non-null, e.g. altPrefix "Alt" gives "Alt: "
     * followed by the formatted altitude.
     */
    private fun updateLabel(waypoint: Waypoint, text: String?) {
        val labelText = text ?: buildString {
            append(waypoint.name)

            val wDesc = waypoint.description
            if (wDesc != null && !wDesc.isBlank()) {
                append("\n").append(waypoint.description!!)
            }
            if (waypoint.isValid) {
                append("\n")
                if (altPrefix != null) append("$altPrefix: ")
                UnitFormatter.formatAltitude(waypoint.altitude.toDouble(), unitFormatter).apply {
                    append(formatWithValue(ctx))
                }
            }

            if (waypoint.hasExtra(EXTRA_KEY_DISTANCE)) {
                append("\n")
                if (distPrefix != null) append("$distPrefix: ")
                append(UnitFormatter.formatDistanceInUnit(waypoint.getExtra(EXTRA_KEY_DISTANCE) as Double, unitFormatter).formatWithValue(ctx))
            }
            if (waypoint.hasExtra(EXTRA_KEY_BEARING)) {
                append("\n")
                if (bearingPrefix != null) append("$bearingPrefix: ")
                // The bearing is stored as a Double but formatted as a Float, in the SHORT format.
                append(UnitFormatter.formatBearing((waypoint.getExtra(EXTRA_KEY_BEARING) as Double).toFloat(), unitFormatter)
                        .formatWithValue(ctx, Measure.Format.SHORT))
            }
            if (waypoint.hasExtra(EXTRA_KEY_ADDRESS_INFO)) {
                append("\n")
                append(waypoint.getExtra(EXTRA_KEY_ADDRESS_INFO) as String)
            }
        }
        label.setText(labelText)
    }

    override fun draw(c: Canvas, mv: MapView, mvMatrix: Matrix?) {
        target?.let {
            mv.locationToPixel(it.location, screenPoint)

            // A target in the top quarter of the view switches the label to BOTTOM alignment. On
            // an 800 px tall view, y = 150 (< 200) gives BOTTOM, while y = 300 gives TOP.
            val vAlign = if (screenPoint.y < ((mv as View).height * 0.25)) {
                TextOverlay.VerticalAlign.BOTTOM
            } else {
                TextOverlay.VerticalAlign.TOP
            }
            label.vAlign = vAlign

            // Translation is wrapped in save/restore so the circles can be drawn at the origin
            // while the label is still drawn at untranslated screen coordinates.
            c.save()
            c.translate(screenPoint.x, screenPoint.y)
            // draw outline/halo and circle itself
            c.drawCircle(0f, 0f, haloRadius, haloPaint)
            c.drawCircle(0f, 0f, circleRadius, circlePaint)
            c.restore()

            label.draw(c, screenPoint.x, screenPoint.y)
        }
    }

    /**
     * Restores only when the key exists and the parcel is non-null, and rebuilds the label
     * immediately so the first draw already has text.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        if (savedInstanceState.containsKey(key)) {
            savedInstanceState.getParcelable<Waypoint>(key)?.let {
                target = it
                updateLabel(it, null)
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Writes nothing when there is no target, so a later restoreState finds no key and leaves
        // the overlay empty.
        target?.let {
            outState.putParcelable(key, it)
        }
    }

    /**
     * Change the text size.
     */
    fun setTextSize(size: Float) {
        // Changes only the text size; the label text itself is not rebuilt.
        label.setTextSize(size)
    }

    /**
     * Rebuilds the text from the extras already stored on the target, without recomputing distance
     * or bearing.
     */
    fun refreshLabel() {
        target?.let { updateLabel(it, null) }
    }

    /**
     * Calculate distance and/or bearing from the given location to the target.
     *
     * @return false if there is no target.
     */
    fun updateLocation(loc: Location, getDistance: Boolean, getBearing: Boolean): Boolean {
        val wp = target ?: return false
        // Locking the waypoint keeps the extra writes and the label rebuild together for any other
        // code that synchronizes on the same waypoint.
        synchronized(wp) {
            // If getDistance is false, an older distance extra is not removed and still appears in
            // the label; the same applies to bearing.
            if (getDistance) {
                wp.putExtra(EXTRA_KEY_DISTANCE, geoCalc.distance(loc, wp.location))
            }
            if (getBearing) {
                wp.putExtra(EXTRA_KEY_BEARING, geoCalc.bearing(loc, wp.location))
            }
            updateLabel(wp, null)
        }
        // The flags are recorded only after a target was found, so a call made without a target
        // does not change what refreshLocation replays.
        wantDistance = getDistance
        wantBearing = getBearing
        return true
    }

    /**
     * Recalculate with the distance/bearing flags of the last update.
     */
    fun refreshLocation(loc: Location): Boolean = updateLocation(loc, wantDistance, wantBearing)
}
