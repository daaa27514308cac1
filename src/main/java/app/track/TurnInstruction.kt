/*
 * Describes one routing instruction that can be passed between Android components as a Parcelable.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them. The
 * maneuver travels as its enum ordinal, so adding a field or reordering the TurnType constants
 * changes how existing parcels decode. roadName is not written, so it is null after a round trip.
 */
package app.track

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat
import com.miberen.mapapp.R

class TurnInstruction: Waypoint2, Parcelable {
  enum class TurnType {
    Undefined, Continue, TurnSlightLeft, TurnLeft, TurnSharpLeft, KeepLeft, TurnSlightRight, TurnRight, TurnSharpRight,
    KeepRight, ViaReached, UseRoundabout, UseRoundaboutLeft, UTurn, UTurnRight, Finish, Depart, HeadNorth, HeadEast,
    HeadSouth, HeadWest, OffRoute;

    /**
     * Returns null for turn types without a string resource; the else branch returns before
     * getString is called.
     */
    fun getDisplayText(ctx: Context): String? {
      return ctx.getString(when(this) {
        Continue -> R.string.type_continue
        TurnLeft -> R.string.type_turnleft
        TurnRight -> R.string.type_turnright
        TurnSharpLeft -> R.string.type_turnsharpleft
        TurnSharpRight -> R.string.type_turnsharpright
        TurnSlightLeft -> R.string.type_turnslightleft
        TurnSlightRight -> R.string.type_turnslightright
        UseRoundabout -> R.string.type_useroundabout
        ViaReached -> R.string.type_viareached
        Finish -> R.string.type_finish
        KeepLeft -> R.string.type_keepleft
        KeepRight -> R.string.type_keepright
        else -> return null
      })
    }
  }

  constructor()
  /**
   * Property initializers run before this body, so the values read here are not replaced by the
   * defaults declared below.
   */
  constructor(p: Parcel) {
    id = p.readLong()
    text = p.readString()
    distance2 = p.readDouble()
    duration = p.readLong()
    startIndex = p.readInt()
    endIndex = p.readInt()
    // An ordinal outside TurnType's range throws an index exception.
    maneuver = TurnType.values().get(p.readInt())
    index = p.readInt()
    distance = p.readDouble()
    flag = p.readBooleanCompat()
  }
  var id: Long = 0
  override var text: String? = null
  var roadName: String? = null
  override var index: Int = 0
  override var distance: Double = 0.0
  var startIndex = -1
  var endIndex = -1
  override var maneuver = TurnType.Undefined
  var duration: Long = 0
  var flag = false
  var distance2 = 0.0

  override fun describeContents() = 0
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeLong(id)
    dest.writeString(text)
    dest.writeDouble(distance2)
    dest.writeLong(duration)
    dest.writeInt(startIndex)
    dest.writeInt(endIndex)
    dest.writeInt(maneuver.ordinal)
    dest.writeInt(index)
    dest.writeDouble(distance)
    dest.writeBooleanCompat(flag)
  }

  companion object {
    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    @JvmField val CREATOR: Parcelable.Creator<TurnInstruction> = object: Parcelable.Creator<TurnInstruction> {
      override fun createFromParcel(p: Parcel) = TurnInstruction(p)
      override fun newArray(size: Int) = arrayOfNulls<TurnInstruction>(size)
    }
  }
}
