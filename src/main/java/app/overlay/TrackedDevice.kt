package app.overlay

import android.location.Location

/**
 * A tracked device
 *
 * @param id The ID of the device.
 * @param label The label of the device.
 * @param location The device location.
 * @param time The timestamp, -1 if not set.
 */
class TrackedDevice(
    val id: String,
    val label: String?,
    val location: Location?,
    val time: Long,
) {

    /**
     * Only id and label count. Location and time are ignored, so a device that has moved still
     * matches its entry in a hash map.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackedDevice) return false

        if (id != other.id) return false
        if (label != other.label) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal devices hash the same.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TrackedDevice(id=$id, label=$label)"
    }
}
