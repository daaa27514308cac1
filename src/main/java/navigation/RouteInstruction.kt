/*
 * A parcelable copy of a Waypoint2 holding the maneuver, text, index and distance, used as the
 * instruction carried by NavUpdate. The Parcel constructor must read the fields in the order
 * writeToParcel writes them: maneuver ordinal, text, index, distance.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import app.track.TurnInstruction
import app.track.Waypoint2

class RouteInstruction(override val maneuver: TurnInstruction.TurnType) : Waypoint2,
	Parcelable {
	override var distance: Double = 0.0
    override var index: Int = 0

	override var text: String? = null

	/**
	 * The maneuver is stored as an ordinal, so the writer and the reader need the same TurnType
	 * order.
	 */
	constructor(parcel: Parcel) : this(TurnInstruction.TurnType.values()[parcel.readInt()]) {
		text = parcel.readString()
        index = parcel.readInt()
		distance = parcel.readDouble()
	}

	/**
	 * Copies the four fields; InstructionManager builds it from the current TurnInstruction.
	 */
	constructor(other: Waypoint2) : this(other.maneuver) {
		text = other.text
        index = other.index
		distance = other.distance
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(maneuver.ordinal)
		dest.writeString(text)
		dest.writeInt(index)
		dest.writeDouble(distance)
	}

	override fun describeContents(): Int {
		return 0
    }

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<RouteInstruction> = object : Parcelable.Creator<RouteInstruction> {
			override fun createFromParcel(parcel: Parcel): RouteInstruction {
				return RouteInstruction(parcel)
			}

			override fun newArray(size: Int): Array<RouteInstruction?> {
				return arrayOfNulls(size)
			}
		}
	}
}
