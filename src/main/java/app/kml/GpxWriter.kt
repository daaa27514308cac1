/*
 * Builds the opening text of a GPX document as a string. It holds the XML declaration, a gpx start
 * tag with version, namespace, creator and schema attributes, and the document name. Neither
 * method closes the gpx element, so each caller must append its content and then the closing gpx
 * tag.
 */
package app.kml

import app.geo.XmlWriter

/**
 * The GPX writer.
 *
 */
class GpxWriter(creator: String?) {

    /**
     * A null creator falls back to a fixed default.
     */
    private val creator = creator ?: "TRAILSOFT"

    fun buildGpx10(name: String): String {
        val attrNames = arrayOf("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val attrValues = arrayOf("1.0", "http://www.topografix.com/GPX/1/0", creator,
                "http://www.w3.org/2001/XMLSchema-instance",
                "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd")

        var s = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"
        s += XmlWriter.startTag("gpx", attrNames, attrValues)
        s += XmlWriter.element("name", XmlWriter.escape(name))

        return s
    }

    /**
     * Unlike version 1.0, the name and a link go inside metadata. GpxHandler reports this name as
     * the document name when metadata closes.
     */
    fun buildGpx11(name: String): String {
        val attrNames = arrayOf("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val attrValues = arrayOf("1.1", "http://www.topografix.com/GPX/1/1", creator,
                "http://www.w3.org/2001/XMLSchema-instance",
                "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd")

        var s = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"
        s += XmlWriter.startTag("gpx", attrNames, attrValues)

        s += XmlWriter.openTagLine("metadata")
        s += XmlWriter.element("name", XmlWriter.escape(name))
        s += XmlWriter.openTagWithAttribute("link", "href", "http://www.trailsoft.example")
        s += XmlWriter.element("text", "TRAILSOFT")
        s += XmlWriter.closeTag("link")
        s += XmlWriter.closeTag("metadata")

        return s
    }
}
