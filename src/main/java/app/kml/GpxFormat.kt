/*
 * Parses GPX through SAX and turns track points, route points and waypoints into callbacks on a
 * TrackParseListener, mostly as each element closes. GpxFormat only supplies the handler.
 * GpxHandler keeps flags for which text element is open, gathers its characters in one shared
 * buffer, and converts the text when the element ends. Per-point values (coordinates, elevation,
 * speed, time) live in handler fields that are reset around each point. The validity flags only go
 * from true to false, and timestamps are parsed only when parseTimes is set.
 */
package app.kml

import app.geo.AppLog
import app.geo.Iso8601Utils
import app.track.Waypoint
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Read Tracks / Waypoints from GPX files.
 *
 */
class GpxFormat(private val parseTimes: Boolean = false) : SaxTrackReader() {

    /**
     * Each call builds a new handler with its own parse state.
     */
    override fun createHandler(dCol: TrackParseListener, mon: ElementListener?): GpxHandler {
        return GpxHandler(dCol, mon, parseTimes)
    }

    /**
     * Handler class for parsing the gpx file.
     */
    class GpxHandler(private val dCol: TrackParseListener,
                     private val mon: ElementListener?,
                     private val parseTimes: Boolean) : DefaultHandler() {

        /**
         * Each is true between the start and end of the matching element; characters collects text
         * only while one of the text flags is true.
         */
        private var inName = false
        private var inDesc = false
        private var inEle = false
        private var inTime = false
        private var inSpeed = false
        private var inTrk = false
        private var inTrkpt = false
        private var inTrkseg = false
        private var inWpt = false
        /**
         * Incremented at each start tag; the count is the fallback name when the element has no
         * name, e.g. the third unnamed waypoint is named "3".
         */
        private var wptCount = 0
        private var trkCount = 0
        private var inRte = false
        private var inRtept = false
        /**
         * One buffer for all text elements. Each text start tag clears it, because SAX may deliver
         * one text node across several characters calls.
         */
        private val textBuffer = StringBuilder()
        private var currentPoint: GeoPoint? = null
        /**
         * The most recent name and desc text seen; cleared at trk, rte and wpt starts so each of
         * those elements picks up its own children.
         */
        private var lastReadName: String? = null
        private var lastReadDesc: String? = null
        private var hasEle: Boolean = false
        private var elevation: Float = 0.toFloat()
        private var latitude: Double = 0.toDouble()
        private var longitude: Double = 0.toDouble()
        private var time: Date? = null
        private var hasSpeed: Boolean = false
        private var speed: Float = 0.toFloat()
        /**
         * These start true and are only ever set to false, so once cleared they stay false for the
         * rest of the document.
         */
        private var allValid = true
        private var allHaveEle = true
        private var allHaveSpeed = true

        override fun characters(ch: CharArray, start: Int, length: Int) {

            // if we are in these nodes, collect all char data returned ...
            if (inName || inDesc || inEle || inTime || inSpeed) {
                textBuffer.append(ch, start, length)
            }
        }

        /**
         * If either attribute is missing, latitude and longitude keep their previous values.
         * parseDouble throws NumberFormatException for bad text, and this method does not catch
         * it.
         */
        private fun readLatLon(attributes: Attributes) {
            val attrLat = attributes.getValue("lat")
            val attrLon = attributes.getValue("lon")
            if (attrLat != null && attrLon != null) {
                latitude = java.lang.Double.parseDouble(attrLat)
                longitude = java.lang.Double.parseDouble(attrLon)
            }
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)

            // lastReadName holds the last name read, which inside metadata is the document name.
            if (localName.equals("metadata", ignoreCase = true)) {
                if (lastReadName != null) {
                    dCol.onDocumentName(lastReadName!!)
                }

            } else if (localName == "name") {
                lastReadName = textBuffer.toString().trim()
                inName = false

            } else if (localName == "desc") {
                lastReadDesc = textBuffer.toString().trim()
                inDesc = false

            } else if (localName == "ele") {

                // A bad ele is logged and clears allValid, while hasEle stays false for this
                // point.
                try {
                    elevation = textBuffer.toString().trim().toFloat()
                    hasEle = true
                } catch (e: NumberFormatException) {
                    AppLog.logError(e)
                    allValid = false
                }

                inEle = false

            } else if (localName == "time" && parseTimes) {
                val ts = textBuffer.toString()

                try {
                    time = Iso8601Utils.parseIso8601(ts)
                } catch (e: ParseException) {
                    AppLog.logError(e)
                    allValid = false
                }

                inTime = false

            } else if (localName == "speed") {

                // A bad speed only clears allHaveSpeed and leaves allValid untouched.
                try {
                    speed = textBuffer.toString().trim().toFloat()
                    hasSpeed = true
                } catch (e: NumberFormatException) {
                    AppLog.logError(e)
                    allHaveSpeed = false
                }

                inSpeed = false

            } else if (localName == "trk") {
                // Reported when trk closes, after all its points. By then the name and desc read
                // inside it and the validity flags so far are known. An unnamed track gets its
                // ordinal, e.g. "1".
                dCol.onTrackStarted(lastReadName ?: trkCount.toString(), lastReadDesc, allValid, allHaveEle, allHaveSpeed, false)

                inTrk = false

            } else if (localName.equals("trkseg", ignoreCase = true)) {
                inTrkseg = false

            } else if (localName == "trkpt") {
                // This is the case when a Track pointfinished.
                // Send this point to the data collector!
                currentPoint?.let {
                    // Elevation, time and speed are whatever this point's children set; the
                    // trailing false and 0.0 are passed unchanged for every track point.
                    dCol.onPointParsed(it.latitude, it.longitude, hasEle, elevation.toDouble(), time, hasSpeed, speed.toDouble(), false, 0.0)

                    // and here is the Track data validation stuff...
                    if (parseTimes && time == null) {
                        allValid = false
                    }

                    // we need reset time here, because it may get not set
                    // for the next point...
                    time = null

                    // A single point without ele or speed clears the matching flag for the rest of
                    // the document.
                    if (!hasEle) {
                        allHaveEle = false
                    }

                    if (!hasSpeed) {
                        allHaveSpeed = false
                    }

                    // reset the has ele and speed flags, because they may get not set...
                    hasEle = false
                    hasSpeed = false
                }

                inTrkpt = false

            } else if (localName == "rte") {
                // In case this is a route, just signal that a route parsing has finished
                dCol.onTrackStarted(lastReadName, lastReadDesc, false, false, false, false)
                inRte = false

            } else if (localName == "rtept") {
                // In case of a route, just add the point, not taking care of any other conditions/data/attribs.
                currentPoint?.let { dCol.onPointParsed(it.latitude, it.longitude, hasEle, elevation.toDouble(), null, false, 0.0, false, 0.0) }
                inRtept = false

            } else if (localName == "wpt") {

                // create a waypoint with the correct ID
                val wpName = lastReadName ?: wptCount.toString()
                // Time -1 marks a waypoint without a parsed time, which is every waypoint when
                // parseTimes is off.
                val wp = Waypoint(wpName, latitude, longitude, time?.time ?: -1L)

                lastReadDesc?.let { wp.description = it }

                // hasEle is reset at wpt start, so only this waypoint's own ele counts.
                if (hasEle) {
                    wp.setAltitude(elevation)
                }

                dCol.onWayPointParsed(wp)

                inWpt = false
            }
        }

        @Throws(SAXException::class)
        override fun startElement(uri: String, localName: String, name: String, attributes: Attributes) {

            super.startElement(uri, localName, name, attributes)

            when (localName) {
                "trkpt" -> {
                    // Reads the coordinates before building the point and resets the elevation
                    // flag and time so the previous point's values do not carry over; speed is
                    // reset when the point ends.
                    readLatLon(attributes)
                    hasEle = false
                    time = null
                    // beginning of a new Track point, create a new data value container
                    currentPoint = GeoPoint(latitude, longitude)
                    inTrkpt = true
                }
                "trkseg" -> {
                    // The listener hears of each segment at its start tag, before any of its
                    // points.
                    dCol.onTrackSegmentParsed()
                    inTrkseg = true
                }
                "rte" -> {
                    // Clearing name and desc keeps text from an earlier track or waypoint from
                    // being reused for this route.
                    inRte = true
                    this.lastReadName = null
                    this.lastReadDesc = null
                }
                "rtept" -> {
                    readLatLon(attributes)
                    // Time is not reset here; rtept callbacks always pass a null time.
                    hasEle = false
                    currentPoint = GeoPoint(latitude, longitude)
                    inRtept = true
                }
                "name" -> {
                    textBuffer.setLength(0)
                    inName = true
                }
                "desc" -> {
                    textBuffer.setLength(0)
                    inDesc = true
                }
                "ele" -> {
                    textBuffer.setLength(0)
                    inEle = true
                }
                "speed" -> {
                    textBuffer.setLength(0)
                    inSpeed = true
                }
                "time" -> {
                    textBuffer.setLength(0)
                    inTime = true
                }
                "trk" -> {
                    // Incremented at the start tag, so the first track's fallback name is "1".
                    trkCount++
                    inTrk = true
                    this.lastReadName = null
                    this.lastReadDesc = null
                }
                "wpt" -> {
                    wptCount++
                    inWpt = true
                    this.lastReadName = null
                    this.lastReadDesc = null

                    readLatLon(attributes)

                    hasSpeed = false
                    hasEle = false
                    time = null
                }
            }
        }
    }
}
