package geocode

import android.location.Location
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.track.GeoPoint2

/**
 * One hit of a search provider: where it lies, who found it and how it is shown in the lists and
 * on the map. A result made from a stored item (type 1 is a waypoint) keeps that item's row id.
 */
class SearchResult(
    val provider: String,
    name: String?,
    lat: Double,
    lon: Double,
    info: String? = null
) : GeoPoint2, Parcelable {

    val name: String = name ?: ""
    val lat: Double = lat
    val lon: Double = lon
    var description: String? = info
    var details: String? = null

    /** The list group: "Place Name" unless the provider says otherwise. */
    var category: String = "Place Name"

    /** The marker label given by SearchRepository, e.g. "1a". */
    var label: String? = null

    /** Metres to the device, or -1 when no location was known. */
    var distance: Float = -1f

    /** The order in which the providers delivered the result, from 1. */
    var position: Int = 0

    /** The kind of stored item this result stands for (0 none, 1 waypoint) and its row id. */
    var type: Int = 0
    var id: Long = -1L

    var status: Int = 0
    var phone: String? = null
    var openingHours: String? = null
    var iconUri: Uri? = null

    /** Extra key/value data (OSM tags and the like). */
    val extras: HashMap<String, String> = HashMap()
    val tags: HashMap<String, String> get() = extras

    override var altitude: Float = 0f
    override val time: Long get() = 0L
    override val isValid: Boolean get() = true
    override val isFixed: Boolean get() = false
    override val latitude: Double get() = lat
    override val longitude: Double get() = lon

    val location: Location
        get() = Location(provider).also {
            it.latitude = lat
            it.longitude = lon
        }

    fun hasDistance(): Boolean = distance >= 0f

    fun setSource(source: String) {
        category = source
    }

    /** Ties the result to a stored item: [refType] 1 is a waypoint, [refId] its row id. */
    fun setReference(refType: Int, refId: Long) {
        type = refType
        id = refId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchResult) return false
        return provider == other.provider && name == other.name && lat == other.lat && lon == other.lon &&
                type == other.type && id == other.id
    }

    override fun hashCode(): Int {
        var h = provider.hashCode()
        h = 31 * h + name.hashCode()
        h = 31 * h + lat.hashCode()
        h = 31 * h + lon.hashCode()
        return 31 * h + id.hashCode()
    }

    override fun toString(): String = "SearchResult($provider, $name, $lat, $lon)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(name)
        dest.writeDouble(lat)
        dest.writeDouble(lon)
        dest.writeString(description)
        dest.writeString(details)
        dest.writeString(category)
        dest.writeString(label)
        dest.writeFloat(distance)
        dest.writeInt(position)
        dest.writeInt(type)
        dest.writeLong(id)
        dest.writeInt(status)
        dest.writeString(phone)
        dest.writeString(openingHours)
        dest.writeParcelable(iconUri, flags)
        dest.writeFloat(altitude)
        dest.writeSerializable(extras)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchResult> = object : Parcelable.Creator<SearchResult> {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            override fun createFromParcel(p: Parcel): SearchResult {
                val r = SearchResult(p.readString() ?: "", p.readString(), p.readDouble(), p.readDouble(), p.readString())
                r.details = p.readString()
                r.category = p.readString() ?: r.category
                r.label = p.readString()
                r.distance = p.readFloat()
                r.position = p.readInt()
                r.type = p.readInt()
                r.id = p.readLong()
                r.status = p.readInt()
                r.phone = p.readString()
                r.openingHours = p.readString()
                r.iconUri = p.readParcelable(Uri::class.java.classLoader)
                r.altitude = p.readFloat()
                (p.readSerializable() as? HashMap<String, String>)?.let { r.extras.putAll(it) }
                return r
            }

            override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
        }
    }
}
