package app.track

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.geo.GeoMath

/**
 * Basic Geo coordinates (lat/lon) data.
 */
class GeoPoint : app.track.GeoPoint2, Parcelable {

    /**
     * The latitude value.
     */
    override var latitude = 0.0
        private set

    /**
     * The longitude value.
     */
    override var longitude = 0.0
        private set

    /**
     * The altitude value.
     */
    private var altitudeValue = 0f

    override var altitude: Float
        get() = altitudeValue
        set(value) = setAltitude(value)

    private var altitudeSet: Boolean = false

    /**
     * True once any altitude has been stored; a parcel read restores the stored flag.
     */
    override val isValid: Boolean get() = altitudeSet

    /**
     * If datatype with geo coordinates supports time, this is the value. If not specified it's zero.
     */
    override val time: Long = 0L

    /**
     * If type with geo coordinates supports "selection", then this is set to 'true' in case the point is selected or fixed.
     */
    override val isFixed: Boolean get() = selected

    /**
     * Optional key/value extras.
     */
    private var extras: HashMap<String, String>? = null

    /**
     * The simple constructor of a geo point.
     *
     * @param lat The latitude value (Y)
     * @param lon The longitude value (X)
     */
    constructor(lat: Double = 0.0, lon: Double = 0.0) {
        this.latitude = lat
        this.longitude = lon
    }

    /**
     * Constructor with altitude.
     *
     * @param lat The latitude value (Y)
     * @param lon The longitude value (X)
     * @param alt The altitude value.
     */
    constructor(lat: Double, lon: Double, alt: Float) : this(lat, lon) {
        setAltitude(alt)
        altitudeSet = true
    }

    /**
     * Any call, even with 0, marks the altitude as set.
     */
    @JvmName("storeAltitude")
    fun setAltitude(alt: Float) {
        this.altitudeValue = alt
        altitudeSet = true
    }

    /**
     * Copy the coordinates (and the altitude, if set) of a GeoPoint2.
     *
     * @param toCopy The source object.
     */
    constructor(toCopy: app.track.GeoPoint2) : this(toCopy.latitude, toCopy.longitude) {
        // Altitude is taken only when the source has one, so isValid carries over.
        if (toCopy.isValid) {
            setAltitude(toCopy.altitude)
        }

        // Only a GeoPoint source has extras to copy; other GeoPoint2 types bring coordinates and
        // altitude alone.
        if (toCopy is GeoPoint) {
            copyExtrasFrom(toCopy)
        }
    }

    /**
     * Constructor for Parcel.
     *
     * @param p A Parcel.
     */
    constructor(p : Parcel) : this() {
        // Read order must mirror writeToParcel: lat, lon, altitude, altitude flag, extras flag,
        // then the optional bundle.
        latitude = p.readDouble()
        longitude = p.readDouble()
        setAltitude(p.readFloat())
        // Must follow setAltitude, which always sets the flag; the stored flag then restores the
        // real state.
        altitudeSet = p.readInt() > 0

        val hasExtras = p.readInt() > 0
        if (hasExtras) {
            // A null bundle leaves extras null.
            val bundle = p.readBundle()
            bundle?.let {b ->
                val newMap = HashMap<String, String>()
                for (k in b.keySet()) {
                    // Keys whose value is not a String are dropped.
                    b.getString(k)?.let {v ->
                        newMap[k] = v
                    }
                }

                extras = newMap
            }
        }
    }

    /**
     * Copy constructor.
     *
     * @param toCopy The source object to copy from.
     */
    constructor(toCopy: app.track.GeoPoint) : this(toCopy.latitude, toCopy.longitude) {
        if (toCopy.isValid) {
            setAltitude(toCopy.altitude)
        }
        // The map is copied, so later putExtra on either point leaves the other alone.
        toCopy.extras?.let {e ->
            extras = HashMap(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Basic is-equals.
     */
    override fun equals(other: Any?): Boolean {
        // Latitude and longitude are compared exactly; altitude and extras are ignored.
        return if (other == null || other !is GeoPoint) {
            false
        } else longitude == other.longitude && latitude == other.latitude
    }

    /**
     * Hash over latitude and longitude, matching equals.
     */
    override fun hashCode(): Int {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        return 31 * (latitude + 0.0).hashCode() + (longitude + 0.0).hashCode()
    }

    /**
     * Copy the extras of the source point into this one.
     *
     * @param src Source AGeoPoint
     */
    fun copyExtrasFrom(src: GeoPoint?) {
        src?.extras?.let {e ->
            this.extras = HashMap(e)
        }
    }

    /**
     * Dot product.
     *
     * @param other The point to calculate the dot product with.
     * @return Dot product.
     */
    fun dot(other: GeoPoint): Double {
        // Treats lat/lon as plain planar coordinates.
        return latitude * other.latitude + longitude * other.longitude
    }

    /**
     * Get a value from the extras hash map.
     *
     * @param key The key value.
     * @return The String value or null
     */
    fun getExtra(key: String): String? {
        return extras?.get(key)
    }

    /**
     * Substraction operation
     */
    operator fun minus(other: GeoPoint): GeoPoint {
        // The result carries neither altitude nor extras.
        return GeoPoint(latitude - other.latitude, longitude - other.longitude)
    }

    /**
     * Normalizes the lat/lons to create correct own values.
     *
     * @return AGeoPoint. For chaining calls.
     */
    fun normalize(): GeoPoint {
        latitude = GeoMath.normalizeLatitude(latitude)
        longitude = GeoMath.normalizeLongitude(longitude)
        return this
    }

    /**
     * Copy operation.
     *
     * @param other Copy values from the source geo point.
     * @return AGeoPoint. So you can chain to calls together.
     */
    fun set(other: GeoPoint): GeoPoint {
        // Only lat/lon are copied; this point keeps its own altitude and extras.
        this.latitude = other.latitude
        this.longitude = other.longitude
        return this
    }

    /**
     * Copy the lat/lon values from a GeoPoint2.
     *
     * @param other The source object.
     * @return AGeoPoint. So you can chain statements.
     */
    fun set(other: app.track.GeoPoint2): GeoPoint {
        this.latitude = other.latitude
        this.longitude = other.longitude
        return this
    }

    /**
     * Add a key/value pair to the extras bundle.
     *
     * @param key The key.
     * @param value The string value.
     */
    fun putExtra(key: String, value: String) {
        // Created lazily, so points without extras keep it null.
        if (extras == null) {
            extras = HashMap()
        }
        extras!![key] = value
    }

    /**
     * Set the values.
     *
     * @param lat New WGS84 latitude value.
     * @param lon New WGS84 longitude value.
     * @return AGeoPoint. So you can chain statements.
     */
    operator fun set(lat: Double, lon: Double): GeoPoint {
        latitude = lat
        longitude = lon
        return this
    }

    /**
     * Scale a AGeoPoint.
     *
     * @param factor Scale factor.
     * @return A new AGeoPoint.
     */
    fun scale(factor: Double): GeoPoint {
        // The result carries neither altitude nor extras.
        return GeoPoint(latitude * factor, longitude * factor)
    }

    override fun toString(): String {
        return "lat: $latitude, lon: $longitude"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeFloat(altitude)
        dest.writeInt(if (isValid) 1 else 0)

        // An empty map counts as no extras, so it comes back null after a parcel round trip.
        val hasExtras = extras?.isEmpty() == false
        dest.writeInt(if (hasExtras) 1 else 0)

        if (hasExtras) {
            val bundle = Bundle()
            for (entry in extras!!) {
                bundle.putString(entry.key, entry.value)
            }

            dest.writeBundle(bundle)
        }
    }

    /**
     * Flag to indicate whether the value is 'fixed/selected/added'.
     */
    private var selected: Boolean = false

    companion object {
        /**
         * Creator class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GeoPoint> = object : Parcelable.Creator<GeoPoint> {
            override fun createFromParcel(p: Parcel): GeoPoint {
                return GeoPoint(p)
            }

            override fun newArray(size: Int): Array<GeoPoint?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Quick creation for a GeoPoint based on a android.location.Location object.
         *
         * @param location The Location object.
         * @return The GeoPoint.
         */
        fun fromLocation(location: Location): GeoPoint {
            return GeoPoint(location.latitude, location.longitude)
        }

        /**
         * Convert a lat or lon value to an 'E6' integer value.
         *
         * @param latOrLonDouble The value to convert.
         * @return The converted result.
         */
        fun toMicroDegrees(latOrLon: Double): Int = toE6(latOrLon)

        fun toE6(latOrLonDouble: Double): Int {
            // Truncates toward zero: 52.5200009 gives 52520000, -0.0000015 gives -1. ±180 degrees
            // scale to ±180000000, well inside Int range.
            return (latOrLonDouble * 1E6).toInt()
        }

        /**
         * Convert the 'E6' integer value back to a double.
         *
         * @param latOrLonE6 E6 integer value.
         * @return The double value.
         */
        fun fromE6(latOrLonE6: Int): Double {
            // Dividing by a Double literal keeps the fraction: 52520000 gives 52.52.
            return latOrLonE6 / 1E6
        }
    }
}
