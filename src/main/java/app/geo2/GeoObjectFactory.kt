/*
 * Builds geometry stores that hold one line or polygon plus one point per vertex. It also derives
 * bounds, display names and geometry types from shapes, and sums up a store's contents as
 * localized counts. Every id comes from the single counter held by this singleton.
 */
package app.geo2

import android.content.Context
import app.track.BoundingBox
import app.track.GeoPoint
import com.miberen.mapapp.R

object GeoObjectFactory {
    /**
     * Both create methods share this counter, so ids keep rising across calls for as long as the
     * object lives.
     */
    private var nextId = 0L

    /**
     * Lines and multipolygons supply bbox and polygons supply bounds; any other shape gets a box
     * built around its center.
     */
    fun getBounds(gdObject: Shape<*>): BoundingBox {
        return when (gdObject) {
            is LineShape -> gdObject.bbox
            is PolygonShape -> gdObject.bounds
            is MultiPolygon -> gdObject.bbox
            else -> BoundingBox.FACTORY.boxAround(gdObject.center)
        }
    }


    /**
     * The line is added first, then one PointShape per point, so 3 points use 4 ids. An empty list
     * gives a store holding only an empty line.
     */
    fun createPathObjects(ctx: Context, points: List<GeoPoint>): GeometryStore {
        val fc = GeometryStore()
        val line = LineShape(ctx, nextId++)
        fc.add(line)
        for (pt in points) {
            line.addPoint(pt)
            fc.add(PointShape(ctx, nextId++, pt))
        }
        return fc
    }

    /**
     * Works like createPathObjects but with a polygon, so 3 points again use 4 ids and the polygon
     * gets the lowest one.
     */
    fun createPolygonObjects(ctx: Context, points: List<GeoPoint>): GeometryStore {
        val fc = GeometryStore()
        val poly = PolygonShape(ctx, nextId++)
        fc.add(poly)
        for (pt in points) {
            poly.addPoint(pt)
            fc.add(PointShape(ctx, nextId++, pt))
        }
        return fc
    }

    /**
     * Joins the non-zero counts with commas in a fixed order: objects, paths, polygons. If every
     * count is zero, noItemString is returned.
     */
    fun describeItems(
        ctx: Context,
        fc: GeometryStore,
        noItemString: String = ctx.getString(R.string.no_items)
    ): String {
        val s = StringBuilder()
        val pointCount = fc.objects.size
        if (pointCount > 0) {
            s.append(ctx.resources.getQuantityString(R.plurals.objects, pointCount, pointCount))
        }
        val pathCount = fc.paths.size
        if (pathCount > 0) {
            if (s.isNotEmpty()) s.append(", ")
            s.append(ctx.resources.getQuantityString(R.plurals.paths, pathCount, pathCount))
        }
        // Multipolygons count toward the polygon total, so 2 polygons plus 1 multipolygon reads as
        // 3.
        val polygonCount = fc.polygons.size + fc.multiPolygons.size
        if (polygonCount > 0) {
            if (s.isNotEmpty()) s.append(", ")
            s.append(ctx.resources.getQuantityString(R.plurals.polygons, polygonCount, polygonCount))
        }
        return if (s.isNotBlank()) s.toString() else noItemString
    }

    fun getDisplayName(ctx: Context, gdObject: Shape<*>): String {
        val title = gdObject.getTitle()
        // A null or blank title falls back to the type name.
        return title?.takeIf { it.isNotBlank() } ?: gdObject.getTypeName(ctx)
    }

    fun getGeometryType(gdObject: Shape<*>): GeometryType {
        return when (gdObject) {
            is GdLine, is LineShape -> GeometryType.Path
            is PolygonShape -> GeometryType.Polygon
            is MultiPolygon -> GeometryType.MultiPolygon
            else -> GeometryType.Point
        }
    }
}
