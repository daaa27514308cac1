package app.geo2

/**
 * Listener for property changes.
 */
interface PropertyListener {

    /**
     * Called when property of overlay changed.
     */
    fun onPropertyChanged(overlayId: Long, propertyName: String)
}
