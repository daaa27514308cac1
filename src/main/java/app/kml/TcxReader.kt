/*
 * Turns a TCX document into tracks through SAX callbacks that feed the track listener.
 * startElement records the element path and resets per-track or per-point state, and characters
 * gathers the text. endElement parses the gathered text by element name and, at the end of a
 * Trackpoint, reports a point when both coordinates were read. A Track element starts a new
 * segment. The track itself is reported only at the end of its Activity or Course, after its
 * points, with flags summarising those points.
 */
package app.kml

import app.geo.AppLog
import app.geo.Iso8601Utils
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Reads Garmin TCX files: each Activity or Course becomes a track, each Track element inside it a
 * segment of Trackpoints (position, altitude, time and, from the TPX extension, speed). Times are
 * read only with [parseTimes], speeds only with [parseSpeeds]; points without a position (pauses)
 * are skipped.
 */
class TcxReader(private val parseTimes: Boolean = false, private val parseSpeeds: Boolean = false) : SaxTrackReader() {

    override fun createHandler(dCol: TrackParseListener, mon: ElementListener?): DefaultHandler {
        return TcxHandler(dCol, mon, parseTimes, parseSpeeds)
    }

    class TcxHandler(
        private val dCol: TrackParseListener,
        private val mon: ElementListener?,
        private val parseTimes: Boolean,
        private val parseSpeeds: Boolean
    ) : DefaultHandler() {

        /**
         * Text of the current element, cleared at each start and end tag, so a value holds only
         * the text after the element's last child.
         */
        private val text = StringBuilder()
        /**
         * Local names of the open elements; endElement pops the current name before reading the
         * last entry, which is then the parent.
         */
        private val path = ArrayList<String>()
        private var inTrackpoint = false
        private var hasLat = false
        private var hasLon = false
        private var latitude = 0.0
        private var longitude = 0.0
        private var hasEle = false
        private var elevation = 0.0
        private var time: Date? = null
        private var hasSpeed = false
        private var speed = 0.0
        private var trackName: String? = null
        private var trackCount = 0
        /**
         * Per-track summary flags, reset at each Activity or Course start and cleared by points or
         * by parse errors.
         */
        private var allValid = true
        private var allHaveEle = true
        private var allHaveSpeed = true

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            text.setLength(0)
            path.add(localName)
            when (localName) {
                "Activity", "Course" -> {
                    // trackCount numbers the tracks from 1, and that number becomes the name when
                    // no Id, Name or Sport gives one; for example, a third unnamed activity is
                    // called "3".
                    trackCount++
                    trackName = attributes.getValue("Sport")
                    allValid = true
                    allHaveEle = true
                    allHaveSpeed = true
                }
                "Track" -> dCol.onTrackSegmentParsed()
                "Trackpoint" -> {
                    inTrackpoint = true
                    hasLat = false
                    hasLon = false
                    hasEle = false
                    hasSpeed = false
                    time = null
                }
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            if (path.isNotEmpty()) path.removeAt(path.size - 1)
            val parent = path.lastOrNull()
            // A value that is not a number, or not an ISO 8601 time, is logged and marks the track
            // invalid, and the point then lacks that field. For example, a bad LatitudeDegrees
            // leaves hasLat false, so the point is skipped.
            try {
                when (localName) {
                    "Id" -> if (parent == "Activity" && value.isNotEmpty()) trackName = value
                    "Name" -> if (parent == "Course" && value.isNotEmpty()) trackName = value
                    "LatitudeDegrees" -> if (inTrackpoint) { latitude = value.toDouble(); hasLat = true }
                    "LongitudeDegrees" -> if (inTrackpoint) { longitude = value.toDouble(); hasLon = true }
                    "AltitudeMeters" -> if (inTrackpoint) { elevation = value.toDouble(); hasEle = true }
                    "Speed" -> if (inTrackpoint && parseSpeeds) { speed = value.toDouble(); hasSpeed = true }
                    "Time" -> if (inTrackpoint && parseTimes) time = Iso8601Utils.parseIso8601(value)
                    "Trackpoint" -> {
                        inTrackpoint = false
                        // Points without both coordinates are dropped and do not affect the
                        // track's flags.
                        if (hasLat && hasLon) {
                            dCol.onPointParsed(latitude, longitude, hasEle, elevation, time, hasSpeed, speed, false, 0.0)
                            // With times off, allValid stays true even though points carry no
                            // time; with times on, a single point without a time clears it.
                            if (parseTimes && time == null) allValid = false
                            if (!hasEle) allHaveEle = false
                            if (!hasSpeed) allHaveSpeed = false
                        }
                    }
                    "Activity", "Course" -> {
                        // The track name comes from Id or Name, which are read after the Sport
                        // attribute and so replace it, and falls back to the track's number.
                        dCol.onTrackStarted(trackName ?: trackCount.toString(), null, allValid, allHaveEle, allHaveSpeed, false)
                        mon?.onElementType(ElementListener.ElementType.Track)
                    }
                }
            } catch (e: NumberFormatException) {
                AppLog.logError(e)
                allValid = false
            } catch (e: ParseException) {
                AppLog.logError(e)
                allValid = false
            }
            // Clearing here keeps a parent's value from including text that came before its
            // children closed.
            text.setLength(0)
        }
    }
}
