/*
 * Carries a map's center, zoom level and heading across a Parcel. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them: center, then zoom, then heading. The
 * CREATOR companion rebuilds instances from a Parcel, and fromMapView captures a live MapView's
 * current state.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable
import app.track.GeoPoint

class MapPosition(
    val mapCenter: GeoPoint,
    val zoomlevel: Int,
    private val heading: Float
) : Parcelable {

    /**
     * The read order must match writeToParcel exactly, and a null center read back throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    )

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeParcelable(
            mapCenter,
            flags
        )
        parcel.writeInt(zoomlevel)
        parcel.writeFloat(heading)
    }

    /**
     * Zero declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapPosition> {

        override fun createFromParcel(parcel: Parcel): MapPosition {
            return MapPosition(parcel)
        }

        fun fromMapView(mapView: MapView): MapPosition {
            return MapPosition(
                mapView.getMapCenter(),
                mapView.zoomLevel,
                mapView.heading
            )
        }

        override fun newArray(size: Int): Array<MapPosition?> {
            return arrayOfNulls(size)
        }

    }
}
