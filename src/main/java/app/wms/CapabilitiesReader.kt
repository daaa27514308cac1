/*
 * Fetches a WMS GetCapabilities XML document over HTTP and turns it into a WmsCapabilities object
 * using a streaming SAX handler. fetchCapabilities completes the query string, opens the
 * connection, decodes the stream with an encoding derived from the URL, and feeds it to a fresh
 * CapabilitiesHandler. It then stamps the requested URL on the result. The handler keeps boolean
 * flags for which enclosing elements are open, and sends each element's text or attributes to the
 * service section, the GetMap request or the current layer depending on those flags. Text is
 * collected only between a capturing start tag and the next end tag.
 */
package app.wms

import app.geo.AppLog
import app.geo.TextFetcher
import app.geo.WmsBboxFormatter
import app.geo.XmlWriter
import app.track.BoundingBox
import app.track.SrsBounds
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Downloads and parses a WMS server's `GetCapabilities` response (XML).
 */
class CapabilitiesReader {

    /**
     * Appends [param] to [sb], first appending the parameter separator.
     */
    private fun appendParam(sb: StringBuilder, param: String) {
        // The separator is written before every parameter, so repeated calls on one builder
        // produce a chain of key=value pairs.
        TextFetcher.appendQuerySeparator(sb)
        sb.append(param)
    }

    /**
     * Builds a namespace-aware, non-validating SAX parser.
     */
    private fun createParser(): SAXParser {
        val saxFactory = SAXParserFactory.newInstance()
        // The handler switches on localName, which a parser that is not namespace-aware may report
        // as empty, so no element would match.
        saxFactory.setNamespaceAware(true)
        @Suppress("SpellCheckingInspection")
        saxFactory.setValidating(false)
        // A new factory and parser are built on every call, and a ParserConfigurationException
        // from here is the only failure fetchCapabilities turns into null.
        return saxFactory.newSAXParser()
    }

    /**
     * Fetches and parses a WMS GetCapabilities document.
     * If [addMissingParams] is set and the URL has no `Service` parameter,
     * `Service=WMS` and `Request=GetCapabilities` are appended first.
     * Returns the parsed [WmsCapabilities], or null if no parser could be configured.
     */
    fun fetchCapabilities(
        uriString: String,
        addMissingParams: Boolean = true,
    ): WmsCapabilities? {
        try {
            // Only the Service parameter is checked, so a URL that already has Service but lacks
            // Request gets nothing appended; a URL ending in ?map=x gets both Service=WMS and
            // Request=GetCapabilities added after it.
            val finalUrl: String = when {
                addMissingParams -> {
                    val sb = StringBuilder(uriString)
                    // Only append when the Service parameter is absent.
                    if (!TextFetcher.containsParam(uriString, "Service")) {
                        appendParam(sb, "Service=WMS")
                        appendParam(sb, "Request=GetCapabilities")
                    }
                    sb.toString()
                }

                else -> uriString
            }
            // The handler holds all parse state, so each call needs its own; reusing one would mix
            // flags and layers from two documents.
            val handler = CapabilitiesHandler()
            val url = URL(finalUrl)
            // The parser receives characters through a Reader, not bytes, so decoding follows this
            // encoding rather than any encoding declared in the XML prolog.
            val encoding = XmlWriter.detectEncodingFromUrl(url)
            val connection = url.openConnection() as HttpURLConnection
            // disconnect runs in finally, so the connection is released even when parsing throws;
            // exceptions other than ParserConfigurationException are not caught here and reach the
            // caller.
            try {
                InputStreamReader(connection.inputStream, encoding).use { reader ->
                    createParser()
                        .parse(InputSource(reader), handler)
                }
            } finally {
                connection.disconnect()
            }
            val capabilities = handler.capabilities
            // baseUrl records the URL actually requested, including any parameters appended above.
            capabilities.baseUrl = finalUrl
            return capabilities
        } catch (e: ParserConfigurationException) {
            AppLog.logError(e)
            return null
        }
    }

    /**
     * One instance handles exactly one document; fetchCapabilities reads capabilities only after
     * parse has returned.
     */
    private class CapabilitiesHandler : DefaultHandler() {
        val capabilities = WmsCapabilities()
        /**
         * Cleared in startElement whenever a capturing element opens and read in endElement;
         * consumeText does not clear it, so the same text can be read more than once before the
         * next capturing start.
         */
        private val textBuffer = StringBuilder()
        private var inService = false
        private var inCapability = false
        private var inRequest = false
        private var inGetMap = false
        private var inKeywordList = false
        private var inGet = false
        private var inPost = false
        private var inStyle = false
        private var inCrs = false
        private var inAccessConstraints = false
        private var inAbstract = false
        private var inContactEmail = false
        private var inFees = false
        private var inFormat = false

        @Suppress("SpellCheckingInspection")
        private var inGeographicBox = false

        @Suppress("PropertyName")
        private var inWmtException = false
        private var inServiceException = false
        private var inOnlineResource = false
        private var inName = false
        private var inTitle = false

        private var inKeyword = false
        /**
         * True only from a capturing start tag until the next end tag of any element, which resets
         * it, so text that follows a closed nested child is not collected.
         */
        private var capturingText = false
        /**
         * Filled by the four bound child elements and combined when EX_GeographicBoundingBox
         * closes; they are never reset, so a box missing one child reuses the previous box's value
         * for that side.
         */
        private var westLongitude = 0.0
        private var northLatitude = 0.0
        private var eastLongitude = 0.0
        private var southLatitude = 0.0
        /**
         * topLayer is the first layer opened at depth zero, and currentLayer is the layer that
         * receives names, keywords, bounds, scales and styles.
         */
        private var topLayer: WmsCapabilities.Capability.Layer? = null
        private var currentLayer: WmsCapabilities.Capability.Layer? = null
        /**
         * Incremented on each Layer start and decremented on each Layer end; zero means outside
         * any layer, which is how layer-only values such as SRS codes are ignored elsewhere.
         */
        private var layerDepth = 0

        private fun consumeText(): String {
            return textBuffer.toString().trim()
        }

        // External entities and DTDs referenced by the response are not loaded
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may split one element's text across several callbacks, so the buffer accumulates
            // rather than replaces.
            if (capturingText) textBuffer.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            // Child end tags arrive before their parent's, so the four bound values are already
            // stored when EX_GeographicBoundingBox closes; scale denominators are stored with the
            // element name as the key.
            when (localName) {
                "Request" -> inRequest = false

                "Capability" -> inCapability = false

                "Layer" -> --layerDepth

                "GetMap" -> inGetMap = false

                "Get" -> inGet = false

                "Post" -> inPost = false

                "Service" -> inService = false
                "KeywordList" -> {
                    inKeywordList = false
                }

                "Keyword" -> {
                    inKeyword = false
                    // Service takes precedence over layers, and a Keyword outside both is dropped.
                    if (inService) capabilities.service?.keywords?.add(consumeText())
                    else if (layerDepth > 0)
                        currentLayer?.keywords?.add(consumeText())
                }

                "ContactElectronicMailAddress" -> {
                    if (inService) capabilities.service?.contactMail = consumeText()
                    inContactEmail = false
                }

                "Name" -> {
                    // A Name inside a Style within a layer sets the style's name, while the same
                    // tag directly in the layer sets the layer's name; outside both Service and
                    // any layer it is ignored.
                    if (inService) capabilities.service?.name = consumeText()
                    else if (layerDepth > 0) {
                        if (inStyle) currentLayer?.style?.name = consumeText()
                        else currentLayer?.name = consumeText()
                    }
                    inName = false
                }

                "Title" -> {
                    if (inService) capabilities.service?.title = consumeText()
                    else if (layerDepth > 0) {
                        if (inStyle) currentLayer?.style?.title = consumeText()
                        else currentLayer?.title = consumeText()
                    }
                    inTitle = false
                }

                "Abstract" -> {
                    if (inService) {
                        capabilities.service?.abstractText = consumeText()
                    } else if (layerDepth > 0) currentLayer?.abstractText = consumeText()
                    inAbstract = false
                }

                "EX_GeographicBoundingBox" -> {
                    // BoundingBox takes north, east, south and west in that order; west -10, east
                    // 20, south 30 and north 60 give BoundingBox(60, 20, 30, -10).
                    val boundingBox = BoundingBox(
                        northLatitude,
                        eastLongitude,
                        southLatitude,
                        westLongitude
                    )
                    currentLayer?.latLonBounds = boundingBox
                    // The envelope derived here is replaced if a BoundingBox start tag follows
                    // later in the same layer, and vice versa, so document order decides which
                    // envelope is kept.
                    currentLayer?.envelope =
                        SrsBounds().fromBoundingBox(boundingBox)
                    inGeographicBox = false
                }

                "westBoundLongitude" -> if (inGeographicBox) westLongitude = consumeText().toDouble()
                "eastBoundLongitude" -> if (inGeographicBox) eastLongitude = consumeText().toDouble()
                "northBoundLatitude" -> if (inGeographicBox) northLatitude = consumeText().toDouble()
                "southBoundLatitude" -> if (inGeographicBox) southLatitude = consumeText().toDouble()
                "MinScaleDenominator" -> currentLayer?.putParsedDouble(
                    localName, consumeText()
                )

                "MaxScaleDenominator" -> currentLayer?.putParsedDouble(
                    localName, consumeText()
                )

                "AccessConstraints" -> {
                    if (inService) capabilities.service?.accessConstraints = consumeText()
                    inAccessConstraints = false
                }

                "Fees" -> {
                    if (inService) capabilities.service?.fees = consumeText()
                    inFees = false
                }

                "Style" -> inStyle = false

                "OnlineResource" -> inOnlineResource = false
                "SRS", "CRS" -> {
                    // Each SRS or CRS element adds one code, so a layer keeps as many codes as it
                    // lists elements.
                    if (layerDepth > 0) currentLayer?.crsCodes?.add(consumeText())
                    inCrs = false
                }

                "WMTException" -> {
                    // Both exception elements write the same field, so the last one closed wins.
                    capabilities.exceptionText = consumeText()
                    inWmtException = false
                }

                "ServiceException" -> {
                    capabilities.exceptionText = consumeText()
                    inServiceException = false
                }

                "Format" -> {
                    // Format values are kept only under GetMap; formats of other requests are
                    // captured as text but discarded.
                    if (inGetMap) capabilities.capability?.mapFormats?.add(consumeText())
                    inFormat = false
                }
            }
            // Reset after every end tag, including those that never started capturing.
            capturingText = false
        }

        override fun startElement(
            uri: String, localName: String, qName: String, atts: Attributes
        ) {
            when (localName) {
                "WMS_Capabilities", "WMT_MS_Capabilities" -> capabilities.version = atts.getValue("version")
                "Service" -> {
                    // A new Service2 replaces any earlier one, so a second Service section would
                    // discard the first.
                    inService = true; capabilities.service = WmsCapabilities.Service2()
                }

                "Capability" -> {
                    inCapability = true; capabilities.capability =
                        WmsCapabilities.Capability()
                }

                "Request" -> inRequest = true
                "OnlineResource" -> {
                    inOnlineResource = true
                    // Attributes.getValue with a single string looks up the qualified name, so the
                    // attribute is found only when written with the xlink prefix.
                    val resource = atts.getValue("xlink:href")
                    if (inService) capabilities.service?.onlineResource = resource
                    else if (inGetMap) {
                        // Only the Get and Post hrefs of GetMap are stored; OnlineResource under
                        // other requests or inside layers is ignored.
                        if (inGet) capabilities.capability?.mapGetHref = resource
                        else if (inPost) capabilities.capability?.mapPostHref = resource
                    }
                }

                "GetMap" -> inGetMap = true
                "Get" -> inGet = true
                "Post" -> inPost = true
                "KeywordList" -> {
                    inKeywordList = true
                    // Clearing at the start of a KeywordList means a later KeywordList in Service
                    // replaces earlier keywords instead of adding to them.
                    if (inService) capabilities.service?.keywords?.clear()
                }

                "Keyword" -> {
                    inKeyword = true; capturingText = true
                }

                "ContactElectronicMailAddress" -> {
                    inContactEmail = true; capturingText = true
                }

                "Name" -> {
                    inName = true; capturingText = true
                }

                "Title" -> {
                    inTitle = true; capturingText = true
                }

                "Abstract" -> {
                    inAbstract = true; capturingText = true
                }

                "westBoundLongitude", "eastBoundLongitude", "northBoundLatitude", "southBoundLatitude", "MinScaleDenominator", "MaxScaleDenominator" -> capturingText =
                    true

                "EX_GeographicBoundingBox" -> inGeographicBox = true
                "AccessConstraints" -> {
                    inAccessConstraints = true; capturingText = true
                }

                "Fees" -> {
                    inFees = true; capturingText = true
                }

                "ScaleHint" -> {
                    if (layerDepth > 0) {
                        // Both attributes must be present; if min parses but max does not,
                        // ScaleHintMin stays stored, ScaleHint is not set, and the error is
                        // logged, as with min "0.5" and max "x".
                        val scaleHintMin = atts.getValue("min")
                        val scaleHintMax = atts.getValue("max")
                        if (scaleHintMin != null && scaleHintMax != null) {
                            try {
                                currentLayer?.putDouble(
                                    "ScaleHintMin", scaleHintMin.trim()
                                        .toDouble()
                                )
                                currentLayer?.putDouble(
                                    "ScaleHintMax", scaleHintMax.trim()
                                        .toDouble()
                                )
                                currentLayer?.putBoolean("ScaleHint", true)
                            } catch (e: NumberFormatException) {
                                AppLog.logError(e)
                            }
                        }
                    }
                    inWmtException = true
                }

                "BoundingBox" -> if (layerDepth > 0) {
                    val srsName: String
                    // The SRS attribute is preferred, and CRS is read only when SRS is absent.
                    if (atts.getIndex("SRS") != -1) srsName = atts.getValue("SRS")
                    else srsName = atts.getValue("CRS")
                    val srid = WmsBboxFormatter.parseSrid(srsName)
                    // minx, maxx, miny and maxy map to left, right, bottom and top, and SrsBounds
                    // receives them in the order left, top, right, bottom followed by the srid.
                    val left = atts.getValue("minx").toDouble()
                    val right = atts.getValue("maxx").toDouble()
                    val bottom = atts.getValue("miny").toDouble()
                    val top = atts.getValue("maxy").toDouble()
                    currentLayer?.envelope = SrsBounds(
                        left,
                        top, right, bottom, srid
                    )
                }

                "LatLonBoundingBox" -> if (layerDepth > 0) {
                    // minx -10, maxx 20, miny 30 and maxy 60 give BoundingBox(60, 20, 30, -10).
                    val west = atts.getValue("minx").toDouble()
                    val east = atts.getValue("maxx").toDouble()
                    val south = atts.getValue("miny").toDouble()
                    val north = atts.getValue("maxy").toDouble()
                    currentLayer?.latLonBounds = BoundingBox(north, east, south, west)
                }

                "SRS", "CRS" -> {
                    capturingText = true; inCrs = true
                }

                "Layer" -> {
                    // Every nested layer at any depth becomes a direct child of the top layer,
                    // with parent set to it; a layer inside a layer inside the root lands in the
                    // root's children alongside its own parent.
                    if (layerDepth == 0) {
                        topLayer = WmsCapabilities.Capability.Layer()
                        currentLayer = topLayer
                        capabilities.capability?.layer = currentLayer
                    } else {
                        val child = WmsCapabilities.Capability.Layer()
                        child.parent = topLayer
                        capabilities.capability?.layer?.children?.add(child)
                        currentLayer = child
                    }
                    layerDepth++
                }

                "Style" -> {
                    inStyle = true
                    // A new Style replaces the layer's previous one, so only the last style of a
                    // layer is kept.
                    currentLayer?.style = WmsCapabilities.Capability.NameTitle()
                }

                "WMTException" -> inWmtException = true
                "ServiceException" -> inServiceException = true
                "Format" -> {
                    inFormat = true; capturingText = true
                }
            }
            // Clearing only on capturing starts keeps the buffer untouched for non-capturing tags
            // such as GetMap, and gives each captured element a fresh buffer.
            if (capturingText) textBuffer.setLength(0)
        }
    }
}
