package app.track

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import app.geo.GeoMath
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.StringUtils

/**
 * A default DB table based BrowseItem implementation.
 */
open class Waypoint : BrowseItem, GeoPoint2, Parcelable {

    /**
     * True only when the Location holds an altitude; constructors leave it unset when hasAltitude
     * is false.
     */
    override val isValid: Boolean get() = location.hasAltitude()

    /**
     * Is it possible to fix a waypoint?
     *
     * For a waypoint there is no option for unfixing it, so we always return the instance variable's value.
     */
    override val isFixed: Boolean
        get() = valid

    override val latitude: Double get() = location.latitude

    /**
     * Setting the Location's altitude also makes hasAltitude, and so isValid, true.
     */
    @JvmName("storeAltitude")
    fun setAltitude(alt: Float) {
        this.location.altitude = alt.toDouble()
    }

    override val longitude: Double get() = location.longitude

    override var altitude: Float
        get() = location.altitude.toFloat()
        set(value) = setAltitude(value)

    override val time: Long get() = location.time

    /**
     * The optional description.
     */
    var description: String? = null

    /**
     * The index of this waypoint in a list. The value of the index is completly up to
     * the user and may even be a duplicate.
     */
    var index: Int = 0

    /**
     * The Location value.
     */
    val location: Location

    /**
     * The optional zoom level set to numbers > 0.
     */
    var zoomLevel: Int = 0

    private val valid = true

    /**
     * Constructor with altitude
     */
    constructor(id: Long, name: String, latitude: Double, longitude: Double, alt: Double, timestamp: Long, zoomlevel: Int) :
            this(id, name, latitude, longitude, alt, true, timestamp, zoomlevel)

    /**
     * Constructor with more options
     */
    constructor(id: Long, name: String, latitude: Double, longitude: Double, alt: Double, hasAltitude: Boolean, timestamp: Long, zoomlevel: Int)
            : super(id, name, false) {
        val _location = Location("Trailmark")
        // Only this constructor normalizes; the Location constructor and setPosition store values
        // as given.
        _location.latitude = GeoMath.normalizeLatitude(latitude)
        _location.longitude = GeoMath.normalizeLongitude(longitude)
        // Skipping the setter keeps hasAltitude false, so alt is ignored.
        if (hasAltitude) {
            _location.altitude = alt
        }
        _location.time = timestamp
        this.location = _location
        this.zoomLevel = zoomlevel
    }

    /**
     * Constructor without altitude
     */
    constructor(id: Long, name: String, latitude: Double, longitude: Double, timestamp: Long, zoomlevel: Int) :
            this(id, name, latitude, longitude, 0.0, false, timestamp, zoomlevel)

    /**
     * @param id Id of the row.
     * @param name Name of the entry.
     * @param loc The Android Location object.
     * @param zoomlevel The optional map zoom level. Use values <= 0 to not set the zoom level.
     */
    constructor(id: Long, name: String, loc: Location, zoomlevel: Int) : super(id, name, false) {
        this.location = loc
        this.zoomLevel = zoomlevel
    }

    /**
     * Constructor for Parcel.
     *
     * @param parcel The source Parcel.
     */
    private constructor(parcel: Parcel) : super(parcel.readLong(), parcel.readString(), parcel.readInt() > 0) {
        // Read order must mirror writeToParcel: id, name, folder flag (super arguments, evaluated
        // left to right), then description, index, location, zoom level, extras flag and map.
        description = parcel.readString()
        index = parcel.readInt()

        val cl = parcel.javaClass.classLoader
        // A missing Location falls back to an empty one instead of failing.
        location = parcel.readParcelable(cl) ?: Location("")
        zoomLevel = parcel.readInt()

        if (parcel.readInt() > 0) {
            val map = HashMap<String, Any>()
            parcel.readMap(map, cl)
            extras = map
        }
    }

    /**
     * Create new Item NOT contained in data store with id = -1
     */
    constructor(name: String, latitude: Double, longitude: Double, alt: Double, timestamp: Long) :
            this(-1L, name, latitude, longitude, alt, timestamp, -1)

    /**
     * Create new Item NOT contained in data store with id = -1
     */
    constructor(name: String, latitude: Double, longitude: Double, timestamp: Long) :
            this(-1L, name, latitude, longitude, 0.0, false, timestamp, -1)

    /**
     * Create new Item NOT contained in data store with id = -1
     */
    constructor(name: String, latitude: Double, longitude: Double, timestamp: Long, zoomlevel: Int)
            : this(-1L, name, latitude, longitude, 0.0, false, timestamp, zoomlevel)

    /**
     * Calculates if two Waypoint instances refer to the same geo position named differently.
     *
     * @param other Another Waypoint.
     * @return True if the two Waypoint are at the same position and time. Name and/or id does not matter.
     */
    fun isSamePlace(other: Waypoint?): Boolean {
        // Passes ignoreTime = false, so timestamps must match as well as lat/lon.
        return matchesLocation(other?.location, false)
    }

    /**
     * @param loc Other location.
     * @param ignoreTime If false both have to have the same time value in addition to lat/lon' values.
     * @return True in case the lat/lon values and optionally also the time matches.
     */
    private fun matchesLocation(loc: Location?, ignoreTime: Boolean): Boolean {
        if (loc == null) return false

        // Exact double comparison with no tolerance.
        var result = (location.latitude == loc.latitude) && (location.longitude == loc.longitude)
        if (!result) {
            return false
        }

        if (ignoreTime) return true

        result = result && (location.time == loc.time)

        return result
    }

    private var geoPointCache: GeoPoint? = null

    val geoPoint: GeoPoint
        get() {
            // Built on first access and then reused; later setPosition or setAltitude calls do not
            // change the cached point.
            if (geoPointCache == null) {
                geoPointCache = GeoPoint(location.latitude, location.longitude).also {
                    if (location.hasAltitude()) {
                        it.setAltitude(location.altitude.toFloat())
                    }

                    // The name goes into extras only when non-empty.
                    if (!StringUtils.isEmpty(name)) {
                        it.putExtra("name", name!!)
                    }
                }
            }

            return geoPointCache!!
        }

    fun setPosition(latitude: Double, longitude: Double) {
        // No normalization here, unlike the main constructor.
        location.latitude = latitude
        location.longitude = longitude
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Waypoint) return false

        // Location is compared first via its own equals; id, name, folder flag, description and
        // index must also match.
        return if (location != other.location) false else EqualsBuilder().append(id, other.id)
            .append(name, other.name)
            .append(isFolder, other.isFolder)
            .append(description, other.description)
            .append(index, other.index)
            .isEquals
    }

    /**
     * Built from the same six fields that equals compares.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().append(id)
            .append(location)
            .append(name)
            .append(isFolder)
            .append(description)
            .append(index).toHashCode()
    }

    /**
     * Only returns the name value.
     */
    override fun toString(): String {
        return name!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeInt(if (isFolder) 1 else 0)
        dest.writeString(description)
        dest.writeInt(index)
        dest.writeParcelable(this.location, 0)
        dest.writeInt(zoomLevel)
        // Unlike GeoPoint, an empty non-null extras map is still written and read back as a map.
        dest.writeInt(if (extras != null) 1 else 0)
        if (extras != null) {
            dest.writeMap(extras)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Waypoint> = object : Parcelable.Creator<Waypoint> {
            override fun createFromParcel(source: Parcel): Waypoint {
                return Waypoint(source)
            }

            override fun newArray(size: Int): Array<Waypoint?> {
                return arrayOfNulls(size)
            }

        }
    }
}
