package app.geo2

import android.content.Context
import android.graphics.Canvas
import app.track.BoundingBox
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import org.json.JSONObject

/**
 * A geographic form.
 */
abstract class Shape<T>(val overlayId: Long) {

    /**
     * Title and description are only written through the setters below, so every change reaches
     * the listener.
     */
    private var title: String? = null
    private var description: String? = null
    var properties: HashMap<String, String>? = null
    var isVisible: Boolean = false
    open var isClickable: Boolean = false
    var isEnabled = true

    var isListed = true
        private set

    private var listener: GeometryStore? = null

    /**
     * Convert the shapes vertices into GeoJSON.
     *
     * @return The shapes vertices as GeoJSON.
     */
    abstract fun toGeoJson(): JSONObject

    /**
     * Draw the shape using the style.
     */
    abstract fun draw(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: T, overrideDrawConfig: PaintStyle? = null)

    /**
     * Check if this shape contains the [testX]/[testY] screen coordinates.
     */
    /**
     * A highlighted shape is drawn as a clickable (selected) one.
     */
    open fun setHighlighted(value: Boolean) {
        isClickable = value
    }

    open fun hitTest(testX: Float, testY: Float): Boolean {
        return false
    }

    /**
     * Set the listener for property changes.
     */
    fun setListener(listener: GeometryStore?) {
        this.listener = listener
    }


    /**
     * Get the shapes (approximate) centroid.
     */
    abstract val center: GeoPoint

    /**
     * Get the name of the shape.
     */
    internal abstract fun getTypeName(ctx: Context): String

    fun getTitle(): String? {
        return title
    }

    fun setTitle2(newTitle: String?) {
        title = newTitle
        notifyPropertyListener("title")
    }

    fun setDescription(newDesc: String?) {
        description = newDesc
        notifyPropertyListener("description")
    }

    fun getDescription() = description

    /**
     * Create a JSON representation of the shape's attributes.
     *
     * @return The shapes attributes as a JSON object.
     */
    fun toAttributesJson(): JSONObject? {
        val props = JSONObject()

        title?.let { props.put("title", it) }
        description?.let { props.put("description", it) }
        // Entries are put after title and description, so a property keyed "title" or
        // "description" replaces that value in the output.
        properties?.entries?.iterator()?.forEach {
            props.put(it.key, it.value)
        }

        // Returns null rather than an empty object when the shape has no title, description or
        // properties.
        return if (props.length() > 0) props else null
    }

    /**
     * Does nothing until a listener has been set.
     */
    private fun notifyPropertyListener(propertyName: String) {
        listener?.notifyPropertyChanged(overlayId, propertyName)
    }
}
