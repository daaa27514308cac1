package app.geo2

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.MapView
import app.geo.GeodesicCalculator
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import org.json.JSONObject
import com.miberen.mapapp.R

/**
 * A circle around a center point.
 *
 * @param ctx a Context
 * @param id unique Id
 * @param lat the latitude of the center point
 * @param lon the longitude of the center point
 * @param radiusInMeter the radius in meters
 * @param dc the [RadiusDrawConfig] to use
 */
class CircleObject(
    ctx: Context,
    id: Long,
    lat: Double,
    lon: Double,
    radiusInMeter: Double,
    private val dc: RadiusDrawConfig = DarkStyle(ctx)
) : Shape<Unit>(id) {

    override val center = GeoPoint()

    init {
        center.set(lat, lon)
    }

    /**
     * Creates a new [CircleObject].
     *
     * @param ctx a Context
     * @param id an Id
     * @param center the center point of the circle
     * @param radiusInMeter the radius in meters
     */
    constructor(
        ctx: Context,
        id: Long,
        center: GeoPoint,
        radiusInMeter: Double
    ) : this(
        ctx,
        id,
        center.latitude,
        center.longitude,
        radiusInMeter
    )

    private val westPoint = GeoPoint()
    private val eastPoint = GeoPoint()
    private val northPoint = GeoPoint()
    private val southPoint = GeoPoint()
    private val scratchPoint = FloatPoint()

    /**
     * Runs after center is set and the point fields exist, so the order of these declarations
     * matters. Marks the four compass points at radiusInMeter from center (bearings 0, 90, 180,
     * 270); draw projects them to the circle's bounding rectangle.
     */
    init {
        val gc = GeodesicCalculator.VincentyCalculator()
        gc.destinationFrom(center, radiusInMeter, 0.0, northPoint)
        gc.destinationFrom(center, radiusInMeter, 90.0, eastPoint)
        gc.destinationFrom(center, radiusInMeter, 180.0, southPoint)
        gc.destinationFrom(center, radiusInMeter, 270.0, westPoint)
    }

    override fun toGeoJson(): JSONObject {
        TODO("not implemented")
    }

    override fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Unit,
        overrideDrawConfig: PaintStyle?
    ) {
        // scratchPoint is reused, so each coordinate is copied out before the next projection
        // overwrites it.
        mapView.geoToPixel(westPoint, scratchPoint)
        val left = scratchPoint.x

        mapView.geoToPixel(northPoint, scratchPoint)
        val top = scratchPoint.y

        mapView.geoToPixel(eastPoint, scratchPoint)
        val right = scratchPoint.x

        mapView.geoToPixel(southPoint, scratchPoint)
        val bottom = scratchPoint.y

        // Fill goes first so the contour stays on top; a null fill draws contour only.
        val fillPaint = dc.paintFill
        if (fillPaint != null) {
            c.drawArc(left, top, right, bottom, 0f, 360f, false, fillPaint)
        }
        // A clickable circle uses the highlighted contour.
        c.drawArc(
            left,
            top,
            right,
            bottom,
            0f,
            360f,
            false,
            if (isClickable) dc.paintContourHighlighted else dc.paintContour
        )
    }

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.circle)
    }
}
