package app.track

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.R

/**
 * Orientation of a device.
 */
open class Orientation : Parcelable {

    /**
     * Source of the reading.
     */
    enum class Source {
        MAG_SENSOR,

        GPS_DELTA
    }

    /**
     * Azimuth.
     */
    open var azimuth: Float = 0f

    /**
     * The accuracy of the reading.
     */
    var accuracy: Int = 0

    /**
     * The orientation readings source.
     */
    var source: Source = Source.MAG_SENSOR
        private set

    /**
     * Set the reading with the given source.
     *
     * @param orientation The compass reading.
     * @param accuracy    The accuracy.
     * @param source      The source of the reading.
     */
    constructor(orientation: Float, accuracy: Int, source: Source) {
        // The argument order here differs from setReadingWithSource, which takes azimuth, source,
        // accuracy.
        this.setReadingWithSource(orientation, source, accuracy)
    }

    /**
     * Defaults are azimuth 0, accuracy 0 and source MAG_SENSOR.
     */
    constructor() {}

    constructor(source: Source) {
        this.source = source
    }

    /**
     * Reads in exactly the order writeToParcel writes: azimuth, accuracy, then source; changing
     * one side alone breaks unparcelling.
     */
    constructor(parcel: Parcel) {
        azimuth = parcel.readFloat()
        accuracy = parcel.readInt()

        val ser = parcel.readSerializable()
        // The cast throws if the parcel holds null or anything other than a Source.
        source = ser as Source

    }

    /**
     * Get a (localized) readable name for the current source.
     *
     * @param ctx [Context].
     * @return A (localized) source name.
     */
    fun getSourceName(ctx: Context): String {

        // Only MAG_SENSOR gets a localized name; every other source, such as GPS_DELTA, shows the
        // fixed label GPS.
        return when (source) {
            Source.MAG_SENSOR -> {
                ctx.getString(R.string.compass)
            }

            else -> "GPS"
        }
    }

    /**
     * Simplified way to set the reading.
     *
     * @param azimuth The compass reading.
     */
    fun setReading(azimuth: Float, accuracy: Int): Orientation {
        // Leaves source unchanged; use setReadingWithSource to change it too.
        this.azimuth = azimuth
        this.accuracy = accuracy
        return this
    }

    /**
     * Simplified way to set the reading.
     *
     * @param azimuth The compass reading.
     */
    fun setReadingWithSource(azimuth: Float, source: Source, accuracy: Int): Orientation {
        this.azimuth = azimuth
        this.source = source
        this.accuracy = accuracy

        return this
    }

    /**
     * Copy the reading values from the other to this one.
     *
     * @param other The other to take the values from.
     */
    fun copyFrom(other: Orientation): Orientation {

        // Copies all three fields, including source, whose setter is private.
        return this.setReadingWithSource(other.azimuth, other.source, other.accuracy)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(azimuth)
        dest.writeInt(accuracy)
        dest.writeSerializable(source)
    }

    companion object CREATOR : Parcelable.Creator<Orientation> {
        override fun createFromParcel(parcel: Parcel): Orientation {
            return Orientation(parcel)
        }

        override fun newArray(size: Int): Array<Orientation?> {
            return arrayOfNulls(size)
        }
    }
}
