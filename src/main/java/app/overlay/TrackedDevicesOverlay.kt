/*
 * Draws each tracked device that has a location inside the visible map area as a filled circle. If
 * a text bubble is stored for that device, the bubble is drawn below the circle. The bubble text
 * is rebuilt on every draw: the label (or the ID when there is no label), the formatted
 * coordinates and the time of day, one per line.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel2
import java.text.SimpleDateFormat

/**
 * Shows tracked devices.
 */
class TrackedDevicesOverlay(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext

    private val radius: Float = ctx.resources.getDimension(R.dimen.trackedDeviceRadius)
    private val devices = ArrayList<TrackedDevice>()
    private val tmpGeoPoint = GeoPoint()
    private val tmpScreenPoint = FloatPoint()
    private val visibleBounds = BoundingBox()

    /**
     * Keys compare by id and label only, so a device object with a new location or time still
     * finds the same bubble.
     */
    private val bubbles = HashMap<TrackedDevice, TextLabel2>()
    private val coordinateFormatter = CoordFormatFactory.fromDefaultPreferences(appContext)
    private val timeFormat = SimpleDateFormat("HH:mm:ss", ctx.resources.configuration.locale)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = ContextCompat.getColor(ctx, R.color.trackedDeviceFill)
        // Partly transparent fill.
        alpha = 204
    }

    override fun getTitle(ctx: Context): String? {
        return "Tracked Devices"
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(visibleBounds)
        devices.forEach {
            val p = it.location ?: return@forEach
            tmpGeoPoint.set(p.latitude, p.longitude)
            // The geo point is bounds-checked before it is projected to pixels.
            if (visibleBounds.containsPoint(tmpGeoPoint)) {
                mapView.locationToPixel(p, tmpScreenPoint)
                c.drawCircle(tmpScreenPoint.x, tmpScreenPoint.y, radius, fillPaint)
                bubbles[it]?.also { b ->
                    b.setText(buildLabel(it))
                    // The bubble is anchored two radii below the centre, which is one radius below
                    // the circle's edge.
                    b.draw(c, tmpScreenPoint.x, tmpScreenPoint.y + 2 * radius)
                }
            }
        }
    }

    private fun buildLabel(device: TrackedDevice): String {
        val sb = StringBuilder()
        val label = device.label ?: device.id
        // A blank label is left out, so the text then starts with a newline when coordinates
        // follow.
        if (label.isNotBlank()) {
            sb.append(label)
        }
        device.location?.also {
            val sCoord = coordinateFormatter.formatLocation(it)
            if (sCoord.isNotBlank()) {
                sb.append("\n")
                sb.append(sCoord)
            }
        }
        // -1 marks an unset time. Any other value is formatted as epoch milliseconds in the
        // resource locale.
        if (device.time != -1L) {
            val sTime = timeFormat.format(device.time)
            sb.append("\n")
            sb.append(sTime)
        }

        return sb.toString()
    }
}
