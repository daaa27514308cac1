/*
 * Reads GeoJSON text into a GeometryStore of app shapes. readStream reads the whole stream as text
 * and passes it to parseString, which builds a JSONObject for parseJson. A FeatureCollection goes
 * through parseFeatures; anything else is read as one bare geometry by parseGeometry. Each
 * coordinate pair passes through coordTransform into the shared tmpPoint before it is added to a
 * shape. Shapes without a file id are numbered from nextId, which parseJson resets to 1 for each
 * input, so the reader keeps state during a parse and one instance should handle one input at a
 * time.
 */
package app.info

import android.content.Context
import app.geo.AppLog
import app.geo2.GeoObjectFactory
import app.geo2.GeometryStore
import app.geo2.GeometryType
import app.geo2.LineShape
import app.geo2.MultiPolygon
import app.geo2.PaintStyle
import app.geo2.PointShape
import app.geo2.PolygonShape
import app.geo2.PolygonStyle
import app.geo2.Shape
import app.kml.ElementListener
import app.track.GeoPoint
import com.miberen.mapapp.PointPredicate
import com.miberen.mapapp.ReusePointProjector
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap

/**
 * Basic (and incomplete) GeoJSON reader implementation.
 */
class GeoJsonReader(ctx: Context, private val coordTransform: PointPredicate = ReusePointProjector()) :
    StreamShapeLoader() {

    /**
     * One style object is shared by every polygon this reader creates, including the parts of
     * multi-polygons.
     */
    private var styles: PaintStyle = PolygonStyle(ctx)
    /**
     * Scratch point that coordTransform fills for each coordinate before it is handed to a shape;
     * the same instance is reused for every point.
     */
    private val tmpPoint = GeoPoint()
    /**
     * Next generated id, taken when a geometry has no file id and for every part polygon of a
     * multi-polygon.
     */
    private var nextId = 1L
    /**
     * Passed to setFilled for each multi-polygon; it starts false and no code in this class
     * changes it.
     */
    private var reverseRings = false

    /**
     * Reads the "features" array. Each feature's properties become a string map and its geometry
     * becomes a shape, and title and description are moved out of the map onto the shape. Shapes
     * whose type is in ignoreTypes are dropped, and a null list keeps every type.
     */
    private fun parseFeatures(ctx: Context, json: JSONObject, ignoreTypes: List<GeometryType>?): GeometryStore {
        val gc = GeometryStore()
        val fCollArr = json.getJSONArray("features")
        for (i in 0 until fCollArr.length()) {
            val fObj = fCollArr.getJSONObject(i)

            // A feature without "properties" gets null properties rather than an empty map.
            val propsObj = if (fObj.has("properties")) fObj.getJSONObject("properties") else null

            val props = if (propsObj != null) {
                HashMap<String, String>().apply {
                    for (key in propsObj.keys()) {
                        this[key] = propsObj.getString(key)
                    }
                }
            } else null

            /*
             {
                 "type": "MultiPolygon",
                 "coordinates": [
                 [[[0, 0], [1, 0], [1, 1], [0, 0]],[[0.1, 0.1], [0.9, 0.1], [0.5, 0.9], [0.1, 0.1]]]
                 ]
             }
              */
            val geomObj = fObj.getJSONObject("geometry")

            // An "id" that cannot be read as a long makes getLong throw JSONException, which ends
            // the whole parse.
            val originalId = if (fObj.has("id")) fObj.getLong("id") else null

            val shape = parseGeometry(ctx, geomObj, originalId)
            // parseGeometry returns null for unhandled types and for empty line strings, so those
            // features add nothing.
            if (shape != null) {
                if (props != null) {
                    // Title and description are removed from the map once copied, so the shape
                    // does not carry them twice.
                    props["title"]?.let {
                        shape.setTitle2(it)
                        props.remove("title")
                    }
                    props["description"]?.let {
                        shape.setDescription(it)
                        props.remove("description")
                    }
                }
                val t = GeoObjectFactory.getGeometryType(shape)
                // The type check runs after parsing, so an ignored shape has still used up ids
                // from nextId.
                if (ignoreTypes == null || !ignoreTypes.contains(t)) {
                    gc.add(shape)
                    shape.properties = props
                }
            }
        }

        return gc
    }

    /**
     * Builds one shape from a GeoJSON geometry object. GeoJSON positions are [longitude,
     * latitude], so index 0 is read as lon. A point for which coordTransform.test returns false is
     * left out of lines and polygons.
     */
    private fun parseGeometry(ctx: Context, geometry: JSONObject, readId: Long? = null): Shape<*>? {

        // A file id takes precedence; otherwise the next generated id is used, so the first
        // geometry without an id in a parse gets 1.
        val id = readId ?: nextId++
        when (geometry.getString("type")) {

            "MultiPolygon" -> {
                // [[ [[0, 0], [1, 0], [1, 1], [0, 0]], [[0.1, 0.1], [0.9, 0.1], [0.5, 0.9], [0.1, 0.1]] ]]

                val polyDestination = MultiPolygon(id).apply {
                    setFilled(reverseRings)
                }
                val coordsArr = geometry.getJSONArray("coordinates")
                val polyCount = coordsArr.length()
                for (polyIdx in 0 until polyCount) {
                    // Each part polygon gets its own generated id, even when the multi-polygon
                    // itself took its id from the file.
                    val polygon = PolygonShape(nextId++, styles)

                    val polyPointsArr = coordsArr.getJSONArray(polyIdx)
                    val holeCount = polyPointsArr.length()
                    for (holeIdx in 0 until holeCount) {
                        // Ring 0 is the outer boundary, and each later ring is recorded as a hole
                        // between startHole and finishHole; for [[outer], [hole]], ring 1 becomes
                        // the hole.
                        if (holeIdx > 0) polygon.startHole()
                        val holePointsArr = polyPointsArr.getJSONArray(holeIdx)
                        val holePointCount = holePointsArr.length()
                        for (pointIdx in 0 until holePointCount) {
                            val point = holePointsArr.getJSONArray(pointIdx)
                            val lon = point.getDouble(0)
                            val lat = point.getDouble(1)
                            if (coordTransform.test(lon, lat, tmpPoint)) {
                                polygon.addPoint(tmpPoint)
                            }
                        }
                        if (holeIdx > 0) polygon.finishHole()
                    }
                    polyDestination.addPolygon(polygon)

                }
                return polyDestination
            }

            "Polygon" -> {
                // [ [[0,0], [1,0], [1,1], [0,0]] ]
                val coordsArr = geometry.getJSONArray("coordinates")
                val holeCount = coordsArr.length()
                val destination = PolygonShape(id, styles)
                // Same ring layout as a multi-polygon part: three rings give one outer boundary
                // and two holes.
                for (holeIdx in 0 until holeCount) {
                    if (holeIdx > 0) destination.startHole()
                    val pointsArr = coordsArr.getJSONArray(holeIdx)
                    val pointCount = pointsArr?.length() ?: 0
                    for (pointIdx in 0 until pointCount) {
                        val point = pointsArr.getJSONArray(pointIdx)
                        val lon = point.getDouble(0)
                        val lat = point.getDouble(1)
                        if (coordTransform.test(lon, lat, tmpPoint)) {
                            destination.addPoint(tmpPoint)
                        }
                    }
                    if (holeIdx > 0) destination.finishHole()
                }
                return destination
            }

            "Point" -> {
                val coordinates = geometry.getJSONArray("coordinates")
                val lon = coordinates.getDouble(0)
                val lat = coordinates.getDouble(1)
                coordTransform.test(lon, lat, tmpPoint)

                return PointShape(ctx, id, tmpPoint)
            }

            "LineString" -> {
                val coordinates = geometry.getJSONArray("coordinates")
                // An empty coordinate array falls through to the final return null, so no line is
                // created.
                if (coordinates.length() > 0) {
                    val line = LineShape(ctx, id)
                    for (ci in 0 until coordinates.length()) {
                        val point = coordinates.getJSONArray(ci)
                        // only longitude and latitude are read, a third (altitude) value is ignored
                        val lon = point.getDouble(0)
                        val lat = point.getDouble(1)
                        if (coordTransform.test(lon, lat, tmpPoint)) {
                            line.addPoint(tmpPoint)
                        }
                    }
                    return line
                }

            }
        }

        // Reached for empty line strings and for any type not handled above, such as MultiPoint,
        // MultiLineString or GeometryCollection.
        return null
    }

    /**
     * A null stream gives null. The whole stream is read into memory and closed by use. Only
     * JSONException is caught, logged and turned into null, so I/O errors reach the caller.
     */
    override fun readStream(ctx: Context, inStream: InputStream?, ignoreTypes: List<GeometryType>?, mon: ElementListener?): GeometryStore? {
        if (inStream == null) return null

        try {
            val jsonStr = BufferedReader(InputStreamReader(inStream)).use {
                it.readText()
            }

            return parseString(ctx, jsonStr, ignoreTypes)

        } catch (e: JSONException) {
            AppLog.logError(e)
        }

        return null
    }

    /**
     * Unlike readStream, invalid JSON here throws JSONException to the caller.
     */
    fun parseString(ctx: Context, geoJsonString: String, ignoreTypes: List<GeometryType>? = null, mon: ElementListener? = null): GeometryStore {
        return parseJson(ctx, JSONObject(geoJsonString), ignoreTypes, mon)
    }

    fun parseJson(ctx: Context, geoJson: JSONObject, ignoreTypes: List<GeometryType>?, mon: ElementListener?): GeometryStore {
        // Resets id numbering so that each parsed input starts again from 1.
        nextId = 1L

        val gc: GeometryStore

        // Any other top-level type, including a single Feature object, goes to parseGeometry. It
        // yields a shape only for the geometry types handled there and an empty store otherwise; a
        // missing "type" throws.
        if (geoJson.getString("type") == "FeatureCollection") {
            gc = parseFeatures(ctx, geoJson, ignoreTypes)
        } else {
            gc = GeometryStore()
            parseGeometry(ctx, geoJson)?.let {
                gc.add(it)
            }
        }

        return gc
    }

    companion object
}
