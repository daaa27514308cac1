/*
 * Carries the result of one navigation step: raw and snapped location, route status, distances,
 * speech text and a pending RouteInstruction. As a Parcelable it can be sent across process
 * boundaries. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 * takeInstruction returns the instruction and clears its pending flag.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat
import app.track.GeoPoint
import app.track.TurnInstruction

class NavUpdate : Parcelable {
	var location: GeoPoint? = null
	var snappedLocation: GeoPoint? = null
	var state: RouteStatus = RouteStatus.NotStarted
	var roadName: String? = null
	var speechText: String? = null
	var isOffRoute: Boolean = false
	var isRecalculating: Boolean = false
	// distance to the location where instruction should be given
	var distanceToInstruction: Double = 0.0
	// distance to the final destination
	var remainingDistance: Double = 0.0
	private var instruction: RouteInstruction? = null
	private var instructionPending: kotlin.Boolean = false

	constructor(updateLocation: GeoPoint? = null) {
		location = updateLocation
	}

	/**
	 * Reads must mirror writeToParcel. roadName and speechText are not parcelled and arrive as null.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readParcelable<GeoPoint>(GeoPoint::class.java.classLoader)
	) {
		// Status travels as an ordinal, so the writer and the reader need the same RouteStatus
		// order.
		state = RouteStatus.values()[parcel.readInt()]
		isOffRoute = parcel.readBooleanCompat()
		isRecalculating = parcel.readBooleanCompat()
		distanceToInstruction = parcel.readDouble()
		remainingDistance = parcel.readDouble()
		instructionPending = parcel.readBooleanCompat()
		val p = parcel.readParcelable<RouteInstruction>(TurnInstruction::class.java.classLoader)

		// setInstruction runs after the flag is read, so a NavUpdate read from a Parcel always
		// ends with instructionPending true.
		setInstruction(p)
		snappedLocation = parcel.readParcelable<GeoPoint>(GeoPoint::class.java.classLoader)
	}

	fun takeInstruction(): RouteInstruction? {
		instructionPending = false
        return instruction
    }

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(location, flags)
		parcel.writeInt(state.ordinal)
		parcel.writeBooleanCompat(isOffRoute)
		parcel.writeBooleanCompat(isRecalculating)
		parcel.writeDouble(distanceToInstruction)
		parcel.writeDouble(remainingDistance)
		parcel.writeBooleanCompat(instructionPending)
		// Writing goes through takeInstruction, so the written pending flag is the value from
		// before the write, and the source object's flag is cleared afterwards.
		parcel.writeParcelable(takeInstruction(), flags)
		parcel.writeParcelable(snappedLocation, flags)
	}

	fun setInstruction(instruction: RouteInstruction?) {
		// Any call, even with null, marks an instruction as pending until takeInstruction is
		// called.
		instructionPending = true
		this.instruction = instruction
	}

	companion object CREATOR : Parcelable.Creator<NavUpdate> {
		override fun createFromParcel(parcel: Parcel): NavUpdate {
			return NavUpdate(parcel)
		}

		override fun newArray(size: Int): Array<NavUpdate?> {
			return arrayOfNulls(size)
		}
	}
}
