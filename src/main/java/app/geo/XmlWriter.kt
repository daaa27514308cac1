package app.geo

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.regex.Pattern

/**
 * Helper functions for writing XML documents.
 */
object XmlWriter {

    /**
     * Create a closing tag.
     */
    fun closeTag(nn: String): String {
        return "</$nn>\n"
    }


    /**
     * Handle common characters requiring special treatment; returns an empty string if
     * the given string is null.
     *
     * @param s the string to escape.
     */
    fun escape(s: String?): String {
        if (s == null) return ""

        var result = s

        // The ampersand has to be replaced first; otherwise the & of "&lt;" and "&gt;" would be
        // escaped again to "&amp;lt;". Double quotes are left unchanged.
        if (result.indexOf('&') != -1)
            result = result.replace("&", "&amp;")

        if (result.indexOf('<') != -1)
            result = result.replace("<", "&lt;")

        if (result.indexOf('>') != -1)
            result = result.replace(">", "&gt;")

        return result
    }

    /**
     * Try to detect an encoding value from the very first XML tag.
     */
    fun detectEncoding(inStream: InputStream): String {
        // Captures a double-quoted value of letters, digits, spaces and hyphens. Single-quoted
        // values never match, so they fall back to utf-8.
        val pattern = Pattern.compile("\"([A-Za-z0-9 -]+)\"")
        // Returning from inside use() closes the reader and with it inStream.
        BufferedReader(InputStreamReader(inStream)).use { br ->
            br.lineSequence().forEach { line ->
                if (line.indexOf("<?xml") != -1) {
                    val i = line.indexOf("encoding=")
                    if (i != -1) {
                        pattern.matcher(line)
                        val matcher = pattern.matcher(line)
                        // Searching from "encoding=" skips the version value: for <?xml
                        // version="1.0" encoding="UTF-8"?> this gives "UTF-8".
                        if (matcher.find(i)) {
                            return matcher.group(1)
                        }
                    }
                }
            }
        }

        // Reached when no line with "<?xml" carries a matching encoding value.
        return "utf-8"
    }

    /**
     * Try to detect an encoding value from the very first XML tag.
     */
    @Throws(IOException::class)
    fun detectEncodingFromUrl(url: URL): String {
        // The opened stream is closed by detectEncoding().
        return detectEncoding(url.openStream())
    }

    /**
     * Create an XML element (e.g. <foo>bar</foo>).
     *
     * @param nn the node name.
     * @param nodeVal the node value.
     */
    fun element(nn: String, nodeVal: String?): String {
        // A null or blank value produces no element at all; the trimmed value is not escaped.
        if (nodeVal == null || nodeVal.trim().isEmpty()) return ""

        return "<$nn>${nodeVal.trim()}</$nn>\n"
    }

    /**
     * Create an XML element with a floating point value (e.g. <foo>47.123</foo>).
     *
     * @param nn the node name.
     * @param nodeVal the node value.
     */
    fun floatElement(nn: String, nodeVal: Float): String = element(nn, nodeVal.toString())

    /**
     * Create a closed tag (e.g. <foo name="" />.
     */
    fun emptyElement(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildTag(nn, attrName, attrVal, true)
    }


    private fun buildTag(nn: String, attrName: Array<String>, attrVal: Array<String>, endIt: Boolean): String {
        // Names and values are paired by index.
        if (attrName.size != attrVal.size) {
            throw IllegalArgumentException("attribute names and values must have the same length.")
        }

        val sb = StringBuilder()
        sb.append("<").append(nn)

        attrName.indices.forEach {
            // Attribute values are inserted as given, without escaping.
            sb.append(" ").append(attrName[it]).append("=\"").append(attrVal[it]).append("\"")
        }

        // With endIt the result is self-closing, e.g. <foo a="1" />.
        if (endIt)
            sb.append(" /")

        sb.append(">\n")


        return sb.toString()
    }

    /**
     * Create an opening tag (e.g. <foo>).
     */
    fun openTag(nn: String): String {
        // No line break, unlike openTagLine().
        return "<$nn>"
    }

    /**
     * Create an opening tag followed by a line break (e.g. <foo>).
     */
    fun openTagLine(nn: String): String {
        return "<$nn>\n"
    }

    fun openTagWithAttribute(nn: String, attrName: String, attrVal: String): String {
        return "<$nn $attrName=\"$attrVal\">\n"
    }

    /**
     * Create a opening tag.
     */
    fun startTag(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildTag(nn, attrName, attrVal, false)
    }
}
