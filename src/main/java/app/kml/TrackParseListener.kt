package app.kml

import app.track.Waypoint
import java.util.Date

/**
 * Listener notified while a track document is parsed.
 */
abstract class TrackParseListener {

    /**
     * Callers can read this count, but only subclasses may change it.
     */
    var segmentCount = 0
        protected set

    /**
     * This is open so a subclass can supply its own count.
     */
    open var pointCount = 0
        protected set

    /**
     * This is a public mutable list, so any holder of the listener can add or clear names.
     */
    val names = ArrayList<String>()

    /**
     * Called after the document name was parsed.
     *
     * @param name The given Document name.
     */
    abstract fun onDocumentName(name: String?)

    /**
     * Called after a track data was parsed.
     *
     * @param name The given name.
     * @param description The given description.
     * @param hasTimes `true` if the points have times, `false` otherwise.
     * @param hasAltitudes `true` if the points have altitudes, `false` otherwise.
     * @param hasSpeeds `true` if the points have speeds, `false` otherwise.
     * @param hasAccuracies `true` if the points have accuracies, `false` otherwise.
     */
    abstract fun onTrackStarted(
        name: String?,
        description: String?,
        hasTimes: Boolean,
        hasAltitudes: Boolean,
        hasSpeeds: Boolean,
        hasAccuracies: Boolean
    )

    /**
     * Called after a point was parsed.
     *
     * @param latitude The latitude of the point.
     * @param longitude The longitude of the point.
     * @param hasElevation `true` if absolute elevation (in meter) was parsed.
     * @param elevation Absolute elevation (in meter).
     * @param time The time. `null` if it was not parsed, otherwise the parse result.
     * @param hasSpeed `true` if speed was parsed.
     * @param speed Instantaneous speed (in meter per second) along the direction of motion.
     * @param hasAccuracy `true` if an accuracy was parsed.
     * @param accuracy The accuracy (in meter).
     */
    abstract fun onPointParsed(latitude: Double, longitude: Double, hasElevation: Boolean, elevation: Double, time: Date?, hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double)

    /**
     * Called after a track segment was parsed.
     *
     * @param name An optional name of the segment just closed.
     */
    abstract fun onTrackSegmentParsed(name: String? = null)

    /**
     * Called after a waypoint was parsed.
     *
     * @param wayPoint The parsed waypoint data.
     */
    abstract fun onWayPointParsed(wayPoint: Waypoint)
}
