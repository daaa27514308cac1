/*
 * Keeps map shapes in five lists by kind and computes their combined bounding box lazily. Each add
 * method registers the store as the shape's listener and sets the dirty flag. boundingBox
 * recomputes only while that flag is set: first from the centers of objects, then by union with
 * the boxes of the other four lists. findById searches the lists in a fixed order, allObjects
 * concatenates them, and toGeoJson turns that concatenation into a FeatureCollection.
 */
package app.geo2

import com.miberen.mapapp.LocatedItem
import app.track.BoundingBox
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/** The name the feature overlay uses for a shape collection. */
typealias FTCollection = GeometryStore

class GeometryStore {

    /**
     * Set by every add method and by clear, and cleared by boundingBox after a recompute; editing
     * the public lists directly leaves it unchanged.
     */
    private var dirty = true

    val objects = ArrayList<Shape<Unit>>()
    /**
     * Holds GdLine shapes despite its name; lines returns this same list.
     */
    val points = ArrayList<GdLine>()

    /** The line shapes ([points]) under the name the feature overlay reads. */
    val lines: ArrayList<GdLine> get() = points
    val paths = ArrayList<LineShape>()
    val polygons = ArrayList<PolygonShape>()
    val multiPolygons = ArrayList<MultiPolygon>()
    private val listeners = ArrayList<PropertyListener>()

    private var propertyIndex: HashMap<String, Int>? = null

    var projection: LocatedItem? = null

    fun addPoint(node: GdLine) {
        node.setListener(this)
        points.add(node)
        dirty = true
    }

    fun addPath(path: LineShape) {
        path.setListener(this)
        paths.add(path)
        dirty = true
    }

    fun addPolygon(polygon: PolygonShape) {
        polygon.setListener(this)
        polygons.add(polygon)
        dirty = true
    }

    fun addMultiPolygon(multiPolygon: MultiPolygon) {
        multiPolygon.setListener(this)
        multiPolygons.add(multiPolygon)
        dirty = true
    }

    fun addObject(node: Shape<Unit>) {
        node.setListener(this)
        objects.add(node)
        dirty = true
    }

    /**
     * Dispatches on runtime type, and the first matching branch wins. CircleObject and PointShape
     * go to objects through an unchecked cast; any other type matches no branch and is not stored.
     */
    fun add(gdObject: Shape<*>) {
        when (gdObject) {
            is CircleObject, is PointShape -> {
                addObject(gdObject as Shape<Unit>)
            }
            is GdLine -> {
                addPoint(gdObject)
            }
            is LineShape -> {
                addPath(gdObject)
            }
            is PolygonShape -> {
                addPolygon(gdObject)
            }
            is MultiPolygon -> {
                addMultiPolygon(gdObject)
            }
        }
    }

    /**
     * Calls every registered listener in registration order; with no listeners it does nothing.
     */
    fun notifyPropertyChanged(gdObjId: Long, propertyName: String) {

        for (li in listeners) {
            li.onPropertyChanged(gdObjId, propertyName)
        }
    }

    fun getPropertyIndex(): HashMap<String, Int>? {
        return propertyIndex
    }

    /**
     * Builds a new list on each read, ordered objects, points, paths, polygons, multiPolygons;
     * changing it leaves the store unchanged.
     */
    val allObjects: ArrayList<Shape<*>>
        get() {
            val arr = ArrayList<Shape<*>>()
            arr.addAll(objects)
            arr.addAll(points)
            arr.addAll(paths)
            arr.addAll(polygons)
            arr.addAll(multiPolygons)
            return arr
        }

    private var bounds = BoundingBox()

    val boundingBox: BoundingBox
        get() {
            // Example: object centers at lat 10/lon 20 and lat 12/lon 18 give north 12, east 20,
            // south 10, west 18, which the other lists' boxes then widen. With no objects, the
            // union starts from the bounds already held.
            if (dirty) {
                if (objects.isNotEmpty()) {
                    var north = Double.NEGATIVE_INFINITY
                    var east = Double.NEGATIVE_INFINITY
                    var south = Double.POSITIVE_INFINITY
                    var west = Double.POSITIVE_INFINITY
                    for (obj in objects) {
                        val point = obj.center

                        val lon = point.longitude
                        val lat = point.latitude

                        west = min(west, lon)
                        east = max(east, lon)
                        south = min(south, lat)
                        north = max(north, lat)
                    }
                    // Replaces the earlier bounds using object centers only, so a circle's radius
                    // does not widen the box.
                    bounds.set(north, east, south, west)
                }

                for (point in points) {
                    bounds.union(point.bbox)
                }

                for (path in paths) {
                    bounds.union(path.bbox)
                }

                for (shape in polygons) {
                    bounds.union(shape.bounds)
                }

                for (shape in multiPolygons) {
                    bounds.union(shape.bbox)
                }

                // Cleared only after all lists are merged. The returned box is the cached
                // instance, so a caller that changes it changes the cache.
                dirty = false
            }
            return bounds
        }

    /**
     * Find a shape by its Id.
     *
     * @param id the unique Id of a [Shape]
     * @return the [Shape] with the supplied Id or `null`, if none
     */
    fun findById(id: Long): Shape<*>? {
        // Returns the first match in list order, so with duplicate ids the earlier list wins; the
        // cost is linear in the total shape count.
        for (o in objects) {
            if (o.overlayId == id) return o
        }
        for (p in points) {
            if (p.overlayId == id) return p
        }
        for (p in paths) {
            if (p.overlayId == id) return p
        }
        for (p in polygons) {
            if (p.overlayId == id) return p
        }
        for (p in multiPolygons) {
            if (p.overlayId == id) return p
        }
        return null
    }

    /**
     * Returns `true`, if the [GeometryStore] is empty.
     *
     * @return `true` if empty, `false` otherwise
     */
    val isEmpty: Boolean
        get() = objects.isEmpty() && points.isEmpty() && polygons.isEmpty() && paths.isEmpty() && multiPolygons.isEmpty()

    /**
     * Assigns a new BoundingBox rather than resetting the old one, so a box returned earlier keeps
     * its values.
     */
    @Synchronized
    fun clear() {
        objects.clear()
        points.clear()
        paths.clear()
        polygons.clear()
        multiPolygons.clear()
        bounds = BoundingBox()
        dirty = true
    }

    /**
     * Each shape becomes a Feature carrying its geometry; properties is added only when
     * toAttributesJson returns non-null.
     */
    fun toGeoJson(): JSONObject {
        val root = JSONObject()
        root.put("type", "FeatureCollection")

        val features = JSONArray()
        val allObjects = allObjects
        for (obj in allObjects) {
            val feature = JSONObject()
            feature.put("type", "Feature")
            feature.put("geometry", obj.toGeoJson())
            val attrs = obj.toAttributesJson()
            if (attrs != null) feature.put("properties", attrs)
            features.put(feature)
        }

        root.put("features", features)

        return root
    }
}
