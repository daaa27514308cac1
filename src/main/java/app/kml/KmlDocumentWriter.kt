/*
 * Builds KML markup, either as strings or written straight to a Writer, parses KML coordinate text
 * into GeoPoint objects, and zips a finished KML file into a KMZ archive. The style builders
 * assemble XmlWriter tag helpers into Style blocks, and the red and green icon styles share
 * buildIconStyle. Each ExtendedData writer wraps a run of writeDataField calls in one open and
 * close pair. Because writeDataField skips blank values, a Data element appears only for fields
 * that have content. Both coordinate parsers fill a GeoPoint through parseCoordinatesInto,
 * differing only in the separator.
 */
package app.kml

import android.content.Context
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.XmlWriter
import app.track.Marker
import app.track.Route2
import app.track.Waypoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Helper for writing KML documents.
 */
object KmlDocumentWriter {
    /**
     * Returns the object itself, for callers that use an instance accessor.
     */
    val instance get() = this

    /**
     * One shared Measure() drives all distance, accuracy and altitude formatting here, so the
     * output units never depend on caller settings.
     */
    private val defaultUnits = Measure()

    /**
     * Parallel to namespaceUris: the prefix at index i pairs with the URI at the same index.
     */
    val namespacePrefixes = arrayOf("xmlns", "xmlns:gx")

    val namespaceUris = arrayOf("http://earth.google.com/kml/2.2", "http://www.google.com/kml/ext/2.2")

    /**
     * Create a kmz-archive from a KML doc.
     */
    fun writeKmz(doc: File, kmzFile: File, deleteDoc: Boolean = true) {
        val fos = FileOutputStream(kmzFile)
        // use closes the zip stream and with it fos. The source doc is deleted only after
        // addFileToZip returns, so a failed add throws before the file is removed.
        ZipOutputStream(fos).use { out ->
            FileUtils.addFileToZip(out, doc)
            if (deleteDoc) {
                doc.delete()
            }
        }
    }

    fun buildSimpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        return (XmlWriter.startTag(
            "gx:SimpleArrayField", arrayOf("name", "type"), arrayOf(nameVal, typeVal)
        )
                + XmlWriter.element("displayName", displayName)
                + XmlWriter.closeTag("gx:SimpleArrayField"))
    }

    /**
     * The hot spot is given in pixels from the icon's corner, and scale is fixed at 1.
     */
    fun buildIconStyle(styleId: String, hrefVal: String, hotX: Int, hotY: Int): String = (XmlWriter.openTagWithAttribute("Style", "id", styleId)
                + XmlWriter.openTag("IconStyle")
                + XmlWriter.floatElement("scale", 1f)
                + XmlWriter.openTag("Icon")
                + XmlWriter.element("href", hrefVal)
                + XmlWriter.closeTag("Icon")
                + XmlWriter.emptyElement(
            "hotSpot",
            arrayOf("x", "y", "xunits", "yunits"),
            arrayOf(hotX.toString(), hotY.toString(), "pixels", "pixels")
        )
                + XmlWriter.closeTag("IconStyle")
                + XmlWriter.closeTag("Style") + "\n")

    /**
     * The red and green styles differ only in the icon href; both anchor at pixel (32, 1).
     */
    fun buildRedCircleStyle(styleId: String): String = buildIconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1)

    fun buildGreenCircleStyle(styleId: String): String = buildIconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1)

    fun buildTrackStyle(
        styleId: String = "track",
        color: Int = 0xccFFAA55.toInt(),
        lineWidth: Float = 5f,
        withGEAnimIconStyle: Boolean = false
    ): String {
        // Locale.US symbols force a dot as the decimal separator, and the pattern keeps at most
        // one fraction digit, so 5f gives "5" and 2.5f gives "2.5".
        val nfsUS: NumberFormat = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))
        val sb = StringBuilder()
        sb.append(XmlWriter.openTagWithAttribute("Style", "id", styleId))
        sb.append(XmlWriter.openTag("LineStyle"))
        // The color int becomes lowercase hex, so the default 0xccFFAA55 is written as "ccffaa55".
        sb.append(XmlWriter.element("color", Integer.toHexString(color)))
        sb.append(XmlWriter.element("width", nfsUS.format(lineWidth.toDouble())))
        sb.append(XmlWriter.closeTag("LineStyle"))

        // The directional track icon is added only when requested; otherwise the style carries a
        // LineStyle alone.
        if (withGEAnimIconStyle) {
            sb.append(XmlWriter.openTag("IconStyle"))
            sb.append(XmlWriter.floatElement("scale", 1f))
            sb.append(XmlWriter.openTag("Icon"))
            sb.append(XmlWriter.element("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
            sb.append(XmlWriter.closeTag("Icon"))
            sb.append(XmlWriter.closeTag("IconStyle"))
        }

        sb.append(XmlWriter.closeTag("Style"))

        return sb.toString()
    }

    /**
     * Parse a coordinates string from a KML document into the existing object.
     */
    private fun parseCoordinatesInto(coordString: String, reuse: GeoPoint, sep: String = ","): Boolean {
        // A blank string returns false without touching reuse.
        if (coordString.isBlank()) {
            return false
        }

        try {
            // Longitude comes first, so "8.5,47.3,420" sets longitude 8.5, latitude 47.3 and
            // elevation 420.
            val tk = coordString.split(sep)
            // With fewer than two tokens, reuse is left unchanged, yet the method still returns
            // true.
            if (tk.size >= 2) {
                reuse.longitude = tk[0].toDouble()
                reuse.latitude = tk[1].toDouble()
            }

            if (tk.size >= 3) {
                // A bad elevation token is logged and ignored, keeping the latitude and longitude
                // already set.
                try {
                    reuse.elevation = tk[2].toDouble()
                } catch (e: NumberFormatException) {
                    AppLog.e(e)
                }

            }
            return true

        } catch (e: Exception) {
            AppLog.e(e)
            return false
        }
    }

    private fun parseSpaceCoordinatesInto(coordString: String, reuse: GeoPoint) = parseCoordinatesInto(coordString, reuse, " ")

    /**
     * Parse a coordinate string to a GeoPoint.
     *
     * @param coordString The string representation from a KML doc.
     * @return A parsed GeoPoint object or null if the given string was blank.
     */
    fun parseCoordinates(coordString: String): GeoPoint? {
        // The parse result is ignored, so unparsable non-blank text still returns a GeoPoint
        // holding its default field values.
        if (coordString.isBlank()) {
            return null
        }

        val result = GeoPoint()
        parseCoordinatesInto(coordString, result)
        return result
    }

    /**
     * Same as parseCoordinates but splits on spaces, as in "8.5 47.3 420".
     */
    fun parseSpaceCoordinates(coordString: String): GeoPoint? {
        if (coordString.isBlank()) {
            return null
        }

        val result = GeoPoint()
        parseSpaceCoordinatesInto(coordString, result)
        return result
    }

    @Throws(IOException::class)
    fun writeDataField(bw: Writer, dataName: String, value: String?) {
        // Null, empty or whitespace-only values write nothing; other values are trimmed, then
        // escaped before writing.
        if (value.isNullOrBlank()) return

        bw.write(XmlWriter.openTagWithAttribute("Data", "name", dataName))
        bw.write(XmlWriter.element("value", XmlWriter.escape(value.trim())))
        bw.write(XmlWriter.closeTag("Data"))
    }

    @Throws(IOException::class)
    fun writeExtendedActivityData(ctx: Context, bw: Writer, marker: Marker?) {
        // A null marker writes nothing at all, not even an empty ExtendedData element.
        if (marker == null) {
            return
        }
        // A DateFormatter is built from ctx on each call, so dates follow that context's
        // formatting.
        val df = DateFormatter(ctx)
        bw.write(XmlWriter.openTag("ExtendedData"))
        writeDataField(bw, "Activity", marker.label)
        writeDataField(bw, "Date", df.formatDate(marker.time))
        writeDataField(bw, "Time", df.formatTime(marker.time))
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeExtendedTrackData(ctx: Context, bw: Writer, route: Route2?) {
        if (route == null) {
            return
        }
        val df = DateFormatter(ctx)
        bw.write(XmlWriter.openTag("ExtendedData"))
        writeDataField(bw, "Activity", route.activity)
        writeDataField(bw, "Date", df.formatDate(route.time))
        writeDataField(bw, "Time", df.formatTime(route.time))
        // Duration is formatted as text, and distance is converted with defaultUnits before being
        // labelled through ctx.
        writeDataField(bw, "Duration", UnitFormatter.formatDurationText(route.duration))
        writeDataField(bw, "Distance", UnitFormatter.formatDistanceInUnit(route.distance, defaultUnits).formatWithValue(ctx))
        bw.write(XmlWriter.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeExtendedWayPointData(ctx: Context, bw: Writer, wayPoint: Waypoint) {
        // Unlike the activity and track writers, this one has no null guard and always emits an
        // ExtendedData element.
        val df = DateFormatter(ctx)
        bw.write(XmlWriter.openTag("ExtendedData"))

        wayPoint.location.let {
            val time = it.time
            writeDataField(bw, "Date", df.formatDate(time))
            writeDataField(bw, "Time", df.formatTime(time))

            // Accuracy is written only when the location reports one, and Altitude only when
            // wayPoint.isValid is true.
            if (it.hasAccuracy()) writeDataField(bw, "Accuracy", UnitFormatter.formatPlusMinus(it.accuracy, defaultUnits).formatWithValue(ctx))

            if (wayPoint.isValid) writeDataField(bw, "Altitude", UnitFormatter.formatAltitude(wayPoint.altitude.toDouble(), defaultUnits).formatWithValue(ctx))
        }

        bw.write(XmlWriter.closeTag("ExtendedData"))
    }
}
