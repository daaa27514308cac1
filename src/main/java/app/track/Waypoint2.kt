/*
 * Parcelable waypoint with display text, index, turn maneuver and distance.
 */
package app.track

import android.os.Parcelable

interface Waypoint2 : Parcelable {
    val text: String?
    val index: Int
    val maneuver: TurnInstruction.TurnType
    val distance: Double
}
