/*
 * Groups polygons under one id and one combined bounding box, and draws, highlights and hit-tests
 * by delegating to each member. addPolygon grows the box. When filling was switched on earlier
 * with setFilled, it folds a polygon that lies inside an existing member into that member as a
 * hole instead of storing it separately. setFilled therefore has to precede the adds it should
 * affect.
 */
package app.geo2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import app.track.BoundingBox
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import org.json.JSONObject
import com.miberen.mapapp.R

/**
 * A Multipolygon geometry.
 *
 */
class MultiPolygon(id: Long, drawConfig: PaintStyle? = null) : Shape<Path>(id) {

	private val polygons = ArrayList<PolygonShape>()
	val bbox = BoundingBox()
	private var filled = false
	private val bounds = GeoPoint()

    override val center: GeoPoint
        get() = bounds

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.multipolygon)
    }

    override fun setHighlighted(value: Boolean) {
        for (p in polygons) {
            p.setHighlighted(value)
        }
	}

	override fun toGeoJson(): JSONObject {
		return JSONObject().apply {
			put("type", "MultiPolygon")
		}
	}
	
	/**
	 * Adds a polygon. If filled is set and the polygon lies within an already added one,
	 * its points are added as a hole to that polygon instead.
	 */
	fun addPolygon(gdPolygon: PolygonShape) {

		if (polygons.isEmpty()) {
			bbox.copyFrom(gdPolygon.bounds)
		} else {
			bbox.union(gdPolygon.bounds)
		}
		// Writes the box center into bounds, which center returns, so the center follows every
		// added polygon, holes included.
		bbox.getCenter(center)

		if (filled) {
			// Only the first containing member found receives the hole.
			findMatchingPolygon(gdPolygon)?.let { p ->
				p.startHole()
				for (point in gdPolygon.getPoints()) {
					p.addPoint(point)
				}
				p.finishHole()
				return
			}
		}
		
		polygons.add(gdPolygon)
	}


    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Path, drawCfg: PaintStyle?) {
        // Culls on the combined box: when it misses the map box no member is drawn, and isVisible
        // records that result.
        val canBeVisible = isEnabled && this.bbox.intersects(mapBbox)

        if (canBeVisible) {
            for (p in polygons) {
                p.draw(canvas, mapView, mapBbox, reuse, drawCfg)
            }
        }

        isVisible = canBeVisible
    }

	private fun findMatchingPolygon(gdPolygon: PolygonShape): PolygonShape? {
		for (p in polygons) {
			if (p.containsPolygon(gdPolygon)) {
				return p
			}
		}
		return null
	}

	fun setFilled(filled: Boolean) {
		this.filled = filled
	}

    override fun hitTest(testx: Float, testy: Float): Boolean {
        for (p in polygons) {
            if (p.hitTest(testx, testy)) {
                return true
            }
        }
        return false
	}
}
