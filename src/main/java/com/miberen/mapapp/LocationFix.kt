/*
 * Holds one location fix (an accuracy class, two timestamps and a mock flag) and makes it
 * Parcelable. The parcel constructor has to read fields in exactly the order writeToParcel writes
 * them. Accuracy is not part of the parcel, so a restored fix comes back as INACCURATE.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

/**
 * Holding the current location fix.
 *
 */
class LocationFix() : Parcelable {

    var accuracy: Accuracy = Accuracy.INACCURATE

    var time = -1L
    var elapsedTime = -1L
    var isMocked = false

    /**
     * Reads one byte and then two longs, matching writeToParcel. Any nonzero byte means mocked.
     */
    constructor(parcel: Parcel) : this() {
        isMocked = parcel.readByte() != 0.toByte()
        time = parcel.readLong()
        elapsedTime = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isMocked) 1 else 0)
        parcel.writeLong(time)
        parcel.writeLong(elapsedTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class Accuracy {
        NORMAL, LOW, INACCURATE
    }

    companion object CREATOR : Parcelable.Creator<LocationFix> {
        override fun createFromParcel(parcel: Parcel): LocationFix {
            return LocationFix(parcel)
        }

        override fun newArray(size: Int): Array<LocationFix?> {
            return arrayOfNulls(size)
        }
    }

}
