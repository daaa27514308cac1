/*
 * Draws a held feature collection onto a map canvas, one geometry kind at a time, with each kind
 * switched by its own flag. Each draw call refills the reused bounding box from the map's visible
 * area and normalizes it. It then hands that box and one shared Path to polygons, multipolygons
 * and paths, while lines and objects get Unit. Nothing is drawn until setFeatures supplies a
 * non-empty collection.
 */
package app.geo2

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import app.track.BoundingBox
import com.miberen.mapapp.MapView

/**
 * A vector data overlay.
 */
class FeatureOverlay {

    private var features: FTCollection? = null

    private var drawNodes = true
    private var drawLines = true
    private var drawGdPaths = true
    private var drawPolygons = true
    private var drawMultiPolygons = true

    /**
     * Refilled at the start of each draw, so its content is only valid during that one call.
     */
    private val bbox = BoundingBox()
    private val path = Path()

    /**
     * Draw the overlay.
     *
     * @param canvas The canvas to draw on.
     * @param mapView The map view.
     * @param matrix Rotation matrix. Maybe Null.
     */
    fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val features = features ?: return
        if (features.isEmpty) {
            return
        }


        mapView.getVisibleBoundingBox(bbox)
        bbox.normalize()

        // The order of these blocks sets stacking: paths, lines and objects are painted over the
        // polygons.
        if (drawPolygons) {
            for (p in features.polygons) {
                p.draw(canvas, mapView, bbox, path)
            }
        }

        if (drawMultiPolygons) {
            for (mp in features.multiPolygons) {
                mp.draw(canvas, mapView, bbox, path)
            }
        }

        if (drawGdPaths) {
            for (gdp in features.paths) {
                gdp.draw(canvas, mapView, bbox, path)
            }
        }

        if (drawLines) {
            for (gdl in features.lines) {
                gdl.draw(canvas, mapView, bbox, Unit)
            }
        }

        if (drawNodes) {
            for (n in features.objects) {
                n.draw(canvas, mapView, bbox, Unit)
            }
        }
    }

    /**
     * [true] if the features area highlighted.
     */
    fun setHighlighted(highlighted: Boolean) {
        val features = features ?: return
        if (features.isEmpty) {
            return
        }

        // Only plain polygons receive the flag; the other kinds keep their state.
        for (p in features.polygons) {
            p.setHighlighted(highlighted)
        }

    }

    fun setFeatures(features: FTCollection?) {
        this.features = features
    }

}
