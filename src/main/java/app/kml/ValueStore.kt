package app.kml

/**
 * Holds named values read from a document, e.g. a WMS layer's scale denominators and scale hint.
 */
open class ValueStore {

    private val values = HashMap<String, Any>()

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    /**
     * Stores the text as a double; text that is no number is not stored.
     */
    fun putParsedDouble(key: String, text: String?) {
        text?.trim()?.toDoubleOrNull()?.let { values[key] = it }
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }
}
