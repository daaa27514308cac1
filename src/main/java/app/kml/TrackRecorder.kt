/*
 * Turns parser callbacks into Track objects plus a list of waypoints. Points from onPointParsed go
 * into the current sub-segment of currentSegment, and onTrackSegmentParsed starts a new
 * sub-segment. onTrackStarted attaches a Route2 to the points collected so far, stores that Track
 * in trackList, and opens a fresh one. So a track's points must arrive before its onTrackStarted
 * call. The tracks getter trims short segments once, on its first call with a non-empty list.
 */
package app.kml

import app.geo.AppLog
import app.geo.GeoDistance
import app.geo.Measure
import app.geo.TrackPointUtils
import app.geo.UnitFormatter
import app.track.Route2
import app.track.Track
import app.track.TrackPoint
import app.track.Waypoint
import java.util.Date

/**
 * When interpolateSpeeds is true, each timed point gets a speed computed from its distance and
 * time to the previous timed point.
 */
class TrackRecorder(private val interpolateSpeeds : Boolean = false) : TrackParseListener() {
    private var name : String? = null

    private var subSegmentCount = 0

    /**
     * Only set when interpolation is on and the point has a time.
     */
    private var previousPoint : TrackPoint? = null
    private var finished = false

    /**
     * Created only when the first interpolated speed is computed.
     */
    private val speedCalculator by lazy { GeoDistance() }
    private val trackList : MutableList<Track> = ArrayList<Track>()
    private var currentSegment : Track? = Track()
    /**
     * Null means the next point must open a new sub-segment.
     */
    private var currentSubSegment : Track.TrackSegment? = null

    val waypoints = ArrayList<Waypoint>()
    private val statistics = Measure()

    override fun onDocumentName(name: String?) {
        this.name = name
    }

    override fun onTrackStarted(
        name: String?,
        description: String?,
        hasTimes: Boolean,
        hasAltitudes: Boolean,
        hasSpeeds: Boolean,
        hasAccuracies: Boolean
    ) {
        // A null name becomes an empty string. Calculated speeds are flagged only when
        // interpolation is on and the track has times.
        val info = Route2(name ?: "", null, description).apply {
            this.hasTimes = hasTimes
            this.hasAltitudes = hasAltitudes
            this.hasSpeeds = hasSpeeds
            this.hasAccuracies = hasAccuracies
            this.hasCalculatedSpeeds = interpolateSpeeds && hasTimes
        }

        // A track with times and a single segment gets its duration from the first and last fixed points.
        currentSegment?.takeIf { hasTimes && it.segmentCount == 1 }?.segments?.get(0)?.points?.takeIf {
            it.size > 1 }?.let {
            val p0 = it.first()
            val p1 = it.last()

            // Duration is set only when both end points are fixed; otherwise it keeps Route2's
            // default.
            if (p1.isFixed && p0.isFixed) {
                info.duration = TrackPointUtils.getTrackDuration(it)
            }
        }

        currentSegment?.trackInfo = info
        // currentSegment is only ever assigned a new Track, so the !! cannot fail here.
        trackList.add(currentSegment!!)

        // Resetting these fields sends later points to a new Track and a new sub-segment. It also
        // stops speeds being interpolated across tracks.
        currentSegment = Track()
        currentSubSegment = null
        previousPoint = null
    }

    override fun onPointParsed(
        lat: Double,
        lon: Double,
        hasAltitude: Boolean,
        altitude: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) {
        // Altitude is set only when present; otherwise it keeps the TrackPoint default.
        val pt = TrackPoint(lat, lon).apply {
            if(hasAltitude) this.altitude = altitude.toFloat()
        }

        if(currentSubSegment == null) {
            currentSubSegment = Track.TrackSegment()
            currentSegment?.addSegment(currentSubSegment!!)
            subSegmentCount++
        }

        if(time != null) {
            pt.time = time.time
            if(interpolateSpeeds) {
                // previousPoint is kept across segments and cleared when a track starts, so the first
                // timed point of a new track gets no interpolated speed. A point with the same
                // timestamp as the previous one gets no interpolated speed. Example: a distance of 50
                // over 10 s gives 5 per second.
                previousPoint?.takeIf { it.isFixed && it.time != time.time }?.let {
                    // Timestamps are in milliseconds, so 10000 ms gives dt = 10.0.
                    val dt = (time.time - it.time) / 1000.0 // in seconds
                    val dst = speedCalculator.distance(it, pt)
                    val spd = dst / dt
                    AppLog.i("Speed: " + UnitFormatter.formatSpeed(spd, statistics))
                    pt.speed = spd.toFloat()
                }
                previousPoint = pt
            }
        }

        // A parsed speed overrides an interpolated one. For example, an interpolated 5 is replaced
        // by a parsed 4.2.
        if(hasSpeed) pt.speed = speed.toFloat()
        if(hasAccuracy) pt.accuracy = accuracy.toFloat()

        currentSubSegment?.addPoint(pt)
        segmentCount++
    }

    override fun onTrackSegmentParsed(name: String?) {
        // The name goes to the sub-segment that is ending, before it is replaced.
        if(name != null) currentSubSegment?.name = name

        // Back-to-back segment calls with no points between them leave empty sub-segments in the
        // track.
        currentSubSegment = Track.TrackSegment()
        currentSegment?.addSegment(currentSubSegment!!)
        subSegmentCount++
    }

    override fun onWayPointParsed(waypoint: Waypoint) {
        // Every parsed waypoint has its zoom level overwritten with 12.
        waypoint.zoomLevel = 12
        waypoints.add(waypoint)
    }

    val trackCount: Int
        get() = if (trackList.size == 1 && !trackList[0].hasSegments()) 0 else trackList.size

    /** Returns the list of tracks; short segments are removed on the first call */
    val tracks: List<Track>
        /**
         * This returns the live list. Points received after the last onTrackStarted are not in it.
         * If it is read while empty, finished stays false and a later read still trims.
         */
        @Synchronized get() {
        if (trackList.isNotEmpty() && !finished) {
            for (t in trackList) {
                t.removeShortSegments()
            }
            finished = true
        }
        return trackList
    }
}
