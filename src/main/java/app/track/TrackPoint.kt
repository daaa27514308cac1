/*
 * Represents one recorded position with optional altitude, accuracy and time, each tracked by a
 * has-flag that isValid and isFixed report. The setters for altitude, accuracy and time turn the
 * matching flag on. For that reason, the constructors assign the flags after the values to settle
 * their final state.
 */
package app.track

import android.location.Location

class TrackPoint : GeoPoint2 {
  override var latitude = 0.0
  override var longitude = 0.0
  override var altitude = 0.0f; set(value) { field = value; hasAltitude = true }
  var speed = 0.0f
  var course = 0.0f
  var accuracy = 0.0f; set(value) { field = value; hasAccuracy = true }
  var recordedAt = 0L
  var hasAccuracy = false
  var hasAltitude = false
  override var time = 0L; set(value) { field = value; hasTime = true }
  var hasTime = false

  private var cachedVector: GeoPoint? = null
  /**
   * After the four-argument constructor runs, all three flags end false. hasTime is cleared, then
   * hasAltitude copies hasTime and hasAccuracy copies hasAltitude.
   */
  constructor(lat: Double, lon: Double) : this (lat, lon, 0F, 0L) {
    hasTime = false
    hasAltitude = isFixed
    hasAccuracy = isValid
  }

  constructor(lat: Double, lon: Double, course: Float, ts: Long) : this (lat, lon, 0F, 0F, course, -1f, ts) {
    hasAltitude = false
    hasAccuracy = isValid
  }

  constructor(lat: Double, lon: Double, alt: Float, speed: Float, course: Float, acc: Float, ts: Long) {
    latitude = lat
    longitude = lon
    altitude = alt
    hasAltitude = true
    this.speed = speed
    this.course = course
    accuracy = acc
    hasAccuracy = true
    time = ts
    // A timestamp of 0 or less leaves hasTime false, even though the time setter had set it.
    hasTime = ts > 0
  }

  constructor(loc: Location, course: Float) {
    latitude = loc.latitude
    longitude = loc.longitude
    altitude = loc.altitude.toFloat()
    // Assigned after the altitude setter, so the Location's own flag replaces the one the setter
    // set.
    hasAltitude = loc.hasAltitude()
    speed = loc.speed
    this.course = course
    accuracy = loc.accuracy
    hasAccuracy = loc.hasAccuracy()
    hasTime = true
    time = loc.time
  }

  override val isFixed: Boolean
    get() = hasTime

  override val isValid: Boolean
    get() = hasAltitude

  fun dot(other: TrackPoint) = latitude * other.latitude + longitude * other.longitude

  val vector: GeoPoint
    get() {
      // Built once; later changes to latitude or longitude are not reflected.
      if (cachedVector == null) cachedVector = GeoPoint(latitude, longitude)
      return cachedVector!!
    }

  /**
   * Results come from the two-argument constructor, so all of their flags are false.
   */
  fun subtract(other: TrackPoint) = TrackPoint(latitude - other.latitude, longitude - other.longitude)

  fun scale(factor: Double) = TrackPoint(latitude * factor, longitude * factor)

  override fun toString(): String {
    val b = StringBuilder()
    b.append("lat: " + latitude + ", lon: " + longitude)
    if (isFixed) b.append(", time: " + time)
    return b.toString()
  }
}
