package app.geo

import android.os.Build
import android.os.Parcel

/**
 * Read a boolean from the `Parcel`.
 */
fun Parcel.readBooleanCompat(): Boolean {
    // Before Q the value is stored as an int, and any positive value reads as true.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) readBoolean() else readInt() > 0
}

/**
 * Write a boolean to the `Parcel`.
 */
fun Parcel.writeBooleanCompat(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) writeBoolean(value) else writeInt(if (value) 1 else 0)
}
