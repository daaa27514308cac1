/*
 * Parses KML through SAX callbacks and reports waypoints, track points, track boundaries and
 * document names to a TrackParseListener, and tells an optional ElementListener the type of each
 * finished waypoint or track. startElement sets context flags and clears buffers, characters
 * appends text to the coordinate buffer or the captured-text buffer, and endElement turns the
 * buffered text into points, names and per-point arrays. Element names are lowercased before
 * matching, so tag case does not matter. Points from a line or gx:Track reach the listener before
 * the onTrackStarted call that closes them, and trackCount is never reset, so it counts across the
 * whole document.
 */
package app.kml

import app.track.Waypoint
import app.geo.AppLog
import app.geo.Iso8601Utils
import java.text.ParseException
import java.util.Date
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import app.kml.ElementListener.ElementType

class KmlReader : SaxTrackReader() {

    /**
     * Each call builds a new handler, so parse state is not shared between handlers created here.
     */
    override fun createHandler(
        dCol: TrackParseListener,
        mon: ElementListener?
    ): KmlHandler {
        return KmlHandler(dCol, mon)
    }

    class KmlHandler(
        private val collection: TrackParseListener,
        private val monitor: ElementListener?
    ) : DefaultHandler() {

        /**
         * Flags are set when an element opens and cleared when it closes. inPoint decides which
         * list a coordinates block fills, inTrack gates gx:coord, and inAccuracy and inSpeed route
         * gx:value numbers.
         */
        private var inTrack = false
        private var inPlacemark = false
        private var inCoordinates = false
        private var inMultiTrack = false
        private var inGxCoord = false
        private var inSpeed = false
        private var inAccuracy = false
        private var inMultiGeometry = false
        private var inLinearRing = false
        private var inLineString = false
        private var inPoint = false
        private var inFolder = false

        private var documentName: String? = null
        private var folderName: String? = null
        private var currentDataName: String? = null
        private var placemarkName: String? = null
        private var description: String? = null
        private var imagePath: String? = null

        /**
         * coordBuf collects coordinates and gx:coord text, while textBuffer collects text only
         * while capturing is true.
         */
        private val coordBuf = StringBuilder()
        private val textBuffer = StringBuilder()

        /**
         * These lists run parallel to trackPoints by index. Each one is used per point only when
         * its size equals the point count.
         */
        private val whens = ArrayList<String>()
        private val accs = ArrayList<Double>()
        private val speeds = ArrayList<Double>()
        /**
         * Only the first point in placemarkPoints becomes a waypoint. trackPoints holds
         * coordinates from any non-Point geometry and from gx:coord in the current placemark.
         */
        private val placemarkPoints = ArrayList<GeoPoint>()
        private val trackPoints = ArrayList<GeoPoint>()
        private var capturing = false
        /**
         * If trackCount is still zero when the document ends, a fallback track is started.
         */
        private var trackCount = 0

        /**
         * Maps SimpleData name attributes to their text for the current placemark.
         */
        private val extendedData = HashMap<String, String>()

        override fun startElement(uri: String, localName: String, name: String, attributes: Attributes?) {
            val qNameLower = name.lowercase()
            when (qNameLower) {
                "Placemark".lowercase() -> {
                    description = null
                    placemarkName = null
                    imagePath = null
                    inPlacemark = true
                    placemarkPoints.clear()
                    trackPoints.clear()
                    extendedData.clear()
                }
                "MultiGeometry".lowercase() -> {     inMultiGeometry = true                }
                "Point".lowercase() -> {      inPoint = true    }
                "LineString".lowercase() -> {  inLineString = true   }
                "LinearRing".lowercase() -> {    inLinearRing = true }
                "coordinates" -> {
                    coordBuf.setLength(0)
                    this.inCoordinates = true
                }
                "description", "name", "when" -> this.capturing = true

                "gx:MultiTrack".lowercase() -> this.inMultiTrack = true
                "gx:Track".lowercase() -> {
                    // Drops points and per-point arrays left over from an earlier gx:Track in the
                    // same placemark.
                    this.whens.clear()
                    this.speeds.clear()
                    this.accs.clear()
                    this.trackPoints.clear()
                    this.inTrack = true
                }
                "gx:coord" -> {
                    this.coordBuf.setLength(0)
                    this.inGxCoord = true
                }

                "extendeddata" -> this.extendedData.clear()
                "SimpleData".lowercase() -> {
                    currentDataName = attributes!!.getValue("name")
                    this.capturing = true
                }

                "gx:SimpleArrayData".lowercase() -> if (attributes != null) {
                    // Arrays are collected only when named "accuracy" or "speed". Any other name
                    // leaves both flags off, so its gx:value entries are ignored.
                    val arrayName = attributes.getValue("name")
                    if ("accuracy" == arrayName) {
                        this.accs.clear()
                        this.inAccuracy = true
                    } else if ("speed" == arrayName) {
                        this.speeds.clear()
                        this.inSpeed = true
                    }
                }

                "gx:value" -> this.capturing = true
                "folder" -> {
                    folderName = null
                    inFolder = true
                }
            }

            // The buffer is cleared after the switch, so text from the previously captured element
            // never prefixes the new one.
            if (this.capturing) {
                this.textBuffer.setLength(0)
            }
        }

        private class ExtDataPair(
                var name: String? = null,
                var desc: String? = null) {
        }

        /**
         * Matches keys case-insensitively: a key containing "name" sets the name and a key
         * containing "desc" sets the description. When several keys match, the value visited last
         * in the HashMap's iteration order wins. A key containing both words sets both fields.
         * Null or empty input returns a pair with both fields null.
         */
        private fun pickNameDesc(
            extData: HashMap<String, String>?
        ): ExtDataPair {

            val pair = ExtDataPair()

            if (extData != null && extData.size > 0) {
                val keys = extData.keys
                var descCount = 0

                for (key in keys) {
                    if (key.lowercase().contains("name")) {
                        pair.name=(extData[key])
                    }

                    if (key.lowercase().contains("desc")) {
                        pair.desc=(extData[key])
                        descCount++
                    }
                }

                // No name key but several desc keys: the last desc becomes the name, the first one the description
                if (pair.name == null && descCount > 1) {
                    // Example: with "desc1" to "A" visited before "desc2" to "B" and no name key,
                    // the first loop leaves desc "B". Here first is "A", so the result is name "B"
                    // and desc "A".
                    for (key in keys) {
                        if (key.lowercase().contains("desc")) {
                            val first = extData[key]
                            if (pair.desc!=null) {
                                pair.name=(pair.desc)
                                pair.desc=(first)
                            }
                            break
                        }
                    }
                }
            }

            return pair
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // One chunk can feed both buffers. SAX may also split an element's text across several
            // calls, which is why the text is appended rather than assigned.
            if (this.inCoordinates || this.inGxCoord) {
                coordBuf.append(ch, start, length)
            }

            if (this.capturing) {
                textBuffer.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, name: String, qName: String) {
            val qname = qName.lowercase()
            if (qname == "Placemark".lowercase()) {
                inPlacemark = false

                // A waypoint is emitted only when a Point coordinate was seen, and only the first
                // such point is used.
                if (placemarkPoints.isNotEmpty()) {
                    val ext = pickNameDesc(extendedData)
                    val geoPoint: GeoPoint = placemarkPoints.first()
                    val wpt = Waypoint(placemarkName?:"", geoPoint.latitude, geoPoint.longitude, -1)

                    // A name element in the placemark wins, and the extended-data name is used
                    // only when no name element occurred.
                    if (placemarkName==null&&ext.name!=null){
                        wpt.name=(ext.name!!)
                    }

                    wpt.description = description ?: ext.desc

                    val path = imagePath
                    if (path != null) {
                        wpt.putExtra("img_path", path)
                    }

                    if (geoPoint.hasElevation) {
                        wpt.setAltitude(geoPoint.elevation.toFloat())
                    }

                    collection.onWayPointParsed(wpt)
                    monitor?.onElementType(ElementType.Waypoint)
                }

                // Points still held here came from coordinates blocks, because a closing gx:Track
                // empties this list. They are reported without time, speed or accuracy, then
                // closed off as one track named after the placemark.
                if (this.trackPoints.isNotEmpty()) {
                    for (point in trackPoints) {
                        collection.onPointParsed(
                            point.latitude,
                            point.longitude,
                            true,
                            point.elevation,
                            null,
                            false,
                            0.0,
                            false,
                            0.0
                        )
                    }

                    trackCount++
                    collection.onTrackStarted(placemarkName, "", false, true, false, false)
                    monitor?.onElementType(ElementType.Track)
                }
            } else if (qname == "MultiGeometry".lowercase()) {
                inMultiGeometry = false
            } else if (qname == "Point".lowercase()) {
                inPoint = false
            } else if (qname == "LinearRing".lowercase()) {
                inLinearRing = false
            } else if (qname == "LineString".lowercase()) {
                inLineString=false
            } else if (qname == "coordinates") {
                inCoordinates = false

                if (inPlacemark) {
                    // Coordinates inside a Point go to the waypoint list, and coordinates from any
                    // other geometry go to the track list.
                    val list: MutableList<GeoPoint> = if (inPoint) {
                        this.placemarkPoints
                    } else {
                        this.trackPoints
                    }

                    val coordString = coordBuf.toString()

                    // Tokens are split on spaces, newlines and tabs. Blank tokens from repeated
                    // separators are skipped, and tokens that parseCoordinates returns null for
                    // are dropped.
                    for (token in coordString.trim().split(" ", "\n", "\t")) {
                        if (!token.isBlank()) {
                            val point: GeoPoint? =
                                KmlDocumentWriter.instance.parseCoordinates(token)
                            if (point != null) {
                                list.add(point)
                            }
                        }
                    }
                } else {
                    // Outside a placemark, points go straight to the listener with no track
                    // boundary, and the closing kml tag may later wrap them. An exception is
                    // logged and skips the remaining tokens of this block.
                    try {
                        val coordString = coordBuf.toString()
                        for (token in coordString.trim().split(" ", "\n", "\t")) {
                            if (token.isBlank()) continue
                            val point: GeoPoint? =
                                KmlDocumentWriter.instance.parseCoordinates(token)
                            if (point != null) {
                                collection.onPointParsed(
                                    point.latitude,
                                    point.longitude,
                                    true,
                                    point.elevation,
                                    null,
                                    false,
                                    0.0,
                                    false,
                                    0.0
                                )
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        AppLog.logError(e)
                    }
                }
            } else if (qname == "name") {
                // A name outside any placemark becomes the document name. Inside a folder, the
                // first name is also reported, so a folder name outside a placemark triggers
                // onDocumentName twice.
                if (!inPlacemark) {
                    documentName = textBuffer.toString()
                    collection.onDocumentName(documentName)
                }

                if (inFolder && folderName == null) {
                    folderName = textBuffer.toString()
                    collection.onDocumentName(folderName)
                }

                // Every name's text lands here, including document and folder names, but it is
                // reset whenever a placemark opens.
                placemarkName = textBuffer.toString()
            } else if (qname == "description") {
                val text = textBuffer.toString()
                AppLog.debugLog("KMLReaderGeneric#endElement#dec: $text")
                this.imagePath = null
                if (inPlacemark) {
                    val prefix = "<img"
                    // Example: for text <img src="a.png">, "<img" is found at 0 and src=" at 5.
                    // That makes src 10 and puts the closing quote at 15, giving "a.png", which is
                    // recorded in collection.names and kept as the waypoint's image path.
                    var pos = text.indexOf(prefix)

                    if (pos != -1) {
                        val prefix2 = "src=\""
                        pos = text.indexOf(prefix2, pos + 1)
                        if (pos != -1) {
                            // 5 is the length of src=", so src indexes the first character of the
                            // value.
                            val src = pos + 5
                            pos = text.indexOf("\"", src + 1)
                            if (pos != -1) {
                                val imgSrc = text.substring(src, pos)
                                collection.names.add(imgSrc)
                                imagePath =imgSrc
                            }
                        }
                    }
                }

                // Text that starts with "<" or ends with ">" is treated as markup and leaves the
                // description unchanged.
                if (!text.startsWith("<") && !text.endsWith(">")) {
                    description = text
                }
            } else if (qname == "when") {
                whens.add(textBuffer.toString())
            } else if (qname == "gx:MultiTrack".lowercase()) {
                inMultiTrack=false
            } else if (qname == "gx:Track".lowercase()) {
                // Each array is used only if it has exactly one entry per point. Example: 3
                // gx:coord, 3 when and 2 speed values give timestamps to every point, while each
                // speed is passed as 0.0 with the speed flag false.
                val numPtMatchesWhen = this.trackPoints.size == this.whens.size
                val numPtsMatchesSpd = this.trackPoints.size == this.speeds.size
                val numPntMatchesAccuracy = this.trackPoints.size == this.accs.size

                var index = 0
                for (gPnt in trackPoints) {
                    var whenObj:Date? = null
                    if (numPtMatchesWhen) {
                        try {
                            // A when that fails to parse leaves that point without a time, but the
                            // track still reports times as present.
                            whenObj = Iso8601Utils.parseIso8601(whens[index])
                        } catch (e: ParseException) {
                            AppLog.logError(e)
                        }
                    }

                    val spd:Double = if (numPtsMatchesSpd) speeds[index] else 0.0
                    val acr:Double = if (numPntMatchesAccuracy) accs[index] else 0.0

                    collection.onPointParsed(
                        gPnt.latitude,
                        gPnt.longitude,
                        true,
                        gPnt.elevation,
                        whenObj,
                        numPtsMatchesSpd,
                        spd,
                        numPntMatchesAccuracy,
                        acr
                    )
                    index++
                }

                val name = if (this.placemarkName != null) this.placemarkName else "Unnamed"
                collection.onTrackStarted(
                    name, description ?: "", numPtMatchesWhen, true, numPtsMatchesSpd, numPntMatchesAccuracy
                )

                // Clearing here keeps the closing Placemark from reporting these points a second
                // time as an untimed track.
                this.trackPoints.clear()
                this.trackCount = trackCount + 1
                inTrack=false
            } else if (qname == "gx:coord") {
                if (this.inTrack) {
                    // gx:coord outside a gx:Track is ignored. Inside one, its text goes to
                    // parseSpaceCoordinates, and a null result is dropped.
                    val point =
                        KmlDocumentWriter.instance.parseSpaceCoordinates(coordBuf.toString())
                    if (point != null) {
                        this.trackPoints.add(point)
                    }
                }
                inGxCoord = false
            } else if (qname != "extendeddata") {
                if (qname == "SimpleData".lowercase()) {
                    val dataName: String? = currentDataName
                    if (dataName != null && !dataName.isBlank()) {
                        // Entries with a missing or blank name are dropped, and a repeated name
                        // keeps the last value.
                        extendedData[dataName] = textBuffer.toString()
                    }
                } else if (qname == "gx:SimpleArrayData".lowercase()) {
                    if (this.inAccuracy) {
                        inAccuracy=false
                    }
                    if (this.inSpeed) {
                        inSpeed=false
                    }
                } else if (qname == "gx:value") {
                    if (this.inAccuracy || this.inSpeed) {
                        try {
                            // A non-numeric value is logged and skipped. This shortens the array,
                            // so it no longer matches the point count and is then ignored for the
                            // whole track.
                            val value = this.textBuffer.toString().toDouble()
                            if (this.inAccuracy) {
                                this.accs.add(value)
                            } else {
                                this.speeds.add(value)
                            }
                        } catch (e: NumberFormatException) {
                            AppLog.logError(e)
                        }
                    }
                } else if (qname == "folder") {
                    this.inFolder = false
                } else if (qname == "kml") {
                    // When points were reported but no track was closed, one track is started for
                    // them, named after the document or, if there is no document name, the last
                    // name seen.
                    if (this.trackCount == 0 && collection.segmentCount > 0) {
                        collection.onTrackStarted(
                            if (documentName != null) documentName else placemarkName,
                            "",
                            false,
                            true,
                            false,
                            false
                        )
                    }
                }
            }

            // Capture stops at every closing tag, so text that follows a nested element inside a
            // captured element is not collected.
            this.capturing = false
        }
    }
}
