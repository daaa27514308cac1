package app.overlay

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.geo2.GeometryType
import app.track.GeoPoint

/**
 * Common base item for feature collections.
 */
open class FeatureItem(val id: Long, val type: GeometryType) : Parcelable {

    /**
     * The center coordinate of the item. Can be null.
     */
    private var _center: GeoPoint? = null

    /**
     * Creator to restore items from a [Parcel].
     */
    companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FeatureItem> = object : Parcelable.Creator<FeatureItem> {
        override fun createFromParcel(parcel: Parcel): FeatureItem {
            return FeatureItem(parcel)
        }

        override fun newArray(size: Int): Array<FeatureItem?> {
            return arrayOfNulls(size)
        }
    }
    }

    /**
     * The label to display for this item, empty if it has none.
     * Should be overwritten by subclasses.
     *
     * @param ctx Current [Context].
     * @return The label.
     */
    open fun getLabel(ctx: Context): String = ""

    /**
     * Set a new center [GeoPoint].
     * @param center The new center.
     */
    fun setCenter(center: GeoPoint?) {
        // A null center leaves the current one unchanged, so this method never clears a center.
        if (center == null)
            return
        // Keeps its own GeoPoint filled via set rather than holding the caller's instance.
        val tmp = GeoPoint()
        tmp.set(center)
        this._center = tmp
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, type value, center flag,
     * then center. Changing either side's order breaks the other.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), GeometryType.fromValue(parcel.readInt())) {
        if (parcel.readInt() > 0) {
            setCenter(parcel.readParcelable(GeoPoint::class.java.classLoader))
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(type.value)
        // Flag 1 means a center follows and 0 means none; the reader tests it with > 0.
        parcel.writeInt(if (_center != null) 1 else 0)
        _center?.let {
            parcel.writeParcelable(it, 0)
        }
    }
}
