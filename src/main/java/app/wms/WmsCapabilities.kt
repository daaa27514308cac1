/*
 * Holds the parsed contents of a WMS capabilities document as mutable holders: service metadata,
 * and a capability with map formats, GetMap hrefs and a root layer whose children form a tree.
 * Layer lookups and CRS filtering look only at the root layer and, for lookups, its direct
 * children. getUsableCrs parses each code with WmsBboxFormatter and keeps those that
 * ProjTransformer accepts. The toString methods nest into multi-line debug text.
 */
package app.wms

import app.geo.WmsBboxFormatter
import app.kml.ValueStore
import app.track.BoundingBox
import app.track.SrsBounds
import com.miberen.mapapp.ProjTransformer

/**
 * The following classes contain the information of a parsed WMS capabilities file.
 */
class WmsCapabilities {

    var baseUrl: String? = null

    var exceptionText: String? = null

    var version: String? = null

    var service: Service2? = null

    var capability: Capability? = null

    /**
     * A section is written only when its part is set; the service section ends with an extra blank
     * line to separate it from the capability section.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        service?.let {
            sb.append("Service:\n")
            sb.append("------------------------\n")
            sb.append(it.toString()).append("\n")
            sb.append("\n")
        }
        capability?.let {
            sb.append("Capabilities:\n")
            sb.append("------------------------\n")
            sb.append(it.toString()).append("\n")
        }
        return sb.toString()
    }

    /**
     * Holds the information of the WMS Capability/Layer
     */
    class Capability {

        class NameTitle(
            var name: String? = null,
            var title: String? = null
        )

        /**
         * Each layer can link up to its parent and down to its children.
         */
        class Layer : ValueStore() {
            var name: String? = null
            var title: String? = null
            var abstractText: String? = null
            val keywords = ArrayList<String>()
            val crsCodes = ArrayList<String>()
            var envelope: SrsBounds? = null
            var latLonBounds: BoundingBox? = null
            var parent: Layer? = null
            val children = ArrayList<Layer>()
            var style: NameTitle? = null

            fun joinCrsCodes(sep: String = ", "): String {
                val l = crsCodes.size
                val sb = StringBuilder()
                crsCodes.forEachIndexed { idx, s ->
                    sb.append(s)
                    // The separator goes only between items, so three CRS codes with the default
                    // give "a, b, c" and an empty list gives "".
                    if (idx < l - 1) sb.append(sep)
                }
                return sb.toString()
            }

            /**
             * Title comes first, with the name in parentheses. For example, title "Roads" and name
             * "roads" give "Roads (roads)". A name alone gives "roads", and neither gives "". An
             * empty title also leaves the builder empty, so the name is then written bare.
             */
            override fun toString(): String {
                val sb = StringBuilder()
                title?.let { sb.append(it) }
                name?.let {
                    if (sb.isNotEmpty()) sb.append(" ($it)") else sb.append(it)
                }
                return sb.toString()
            }
        }

        val mapFormats = ArrayList<String>()
        var mapGetHref: String? = null
        var mapPostHref: String? = null
        var layer: Layer? = null

        /**
         * Keeps mapFormats entries that exactly equal one of supportedImageFormats, in their
         * original order and with any duplicates. A value such as "image/png; mode=8bit" is
         * therefore dropped.
         */
        fun getSupportedMapFormats(): List<String> {
            val result = ArrayList<String>()
            mapFormats.forEach { mf ->
                if (supportedImageFormats.contains(mf)) result.add(mf)
            }
            return result
        }

        /**
         * Checks the root first, then only its direct children, and returns the first layer whose
         * name matches. A match deeper in the tree is not found. The returns inside the inline
         * lambdas exit findLayer itself.
         */
        fun findLayer(layerId: String): Layer? {
            layer?.also { l ->
                if (l.name == layerId) return l
                l.children.forEach {
                    if (it.name == layerId) return it
                }
            }
            return null
        }

        /**
         * Collects the root, then its direct children in order, skipping any whose name is null or
         * blank (for example "  "). Layers at deeper levels are not included.
         */
        fun getNamedLayers(): ArrayList<Layer> {
            val result = ArrayList<Layer>()
            layer?.also { l ->
                l.name?.also { if (!it.isBlank()) result.add(l) }
                l.children.forEach { child ->
                    child.name?.also { if (!it.isBlank()) result.add(child) }
                }
            }
            return result
        }

        /**
         * Only the CRS codes that match to a supported projection ID are usable.
         *
         * @return List of usable CRS codes, or null if there are none.
         */
        fun getUsableCrs(): ArrayList<String>? {
            // Keeps the root layer's CRS codes whose parsed SRID is supported by ProjTransformer,
            // in their original order.
            layer?.also {
                if (it.crsCodes.isNotEmpty()) {
                    val tmp = ArrayList<String>()
                    it.crsCodes.forEach { crsCode ->
                        val srid = WmsBboxFormatter.parseSrid(crsCode)
                        // A Web Mercator SRID is accepted even when ProjTransformer has no proj4
                        // definition for it.
                        if (ProjTransformer.isWebMercator(srid) || ProjTransformer.instance.getProj4Def(srid) != null) {
                            tmp.add(crsCode)
                        }
                    }
                    // Returns null rather than an empty list when no CRS code passes or there are
                    // no CRS codes.
                    if (tmp.size > 0) return tmp
                }
            }
            return null
        }

        /**
         * The newline after the formats is always written, even when there are no formats. Null
         * hrefs appear as "null". The layer prints through Layer.toString, so only the root's
         * title and name show, not its children.
         */
        override fun toString(): String {
            val tmp = StringBuilder()
            if (mapFormats.isNotEmpty()) {
                tmp.append("MapFormats:\t")
                mapFormats.forEach {
                    tmp.append(it + "  ")
                }
            }
            tmp.append("\n")
                .append("getMapGetHref:\t " + mapGetHref + "\n")
                .append("getMapPostHref:\t " + mapPostHref + "\n\n")
                .append("Layer:\n" + layer)
            return tmp.toString()
        }
    }

    class Service2 {
        var name: String? = null
        var title: String? = null
        var abstractText: String? = null
        val keywords = ArrayList<String>()
        var onlineResource: String? = null
        var fees: String? = null
        var contactMail: String? = null
        var accessConstraints: String? = null

        /**
         * Null fields are concatenated into the text and appear as "null". The keywords line is
         * written only when there are keywords, but the newline after it is always added.
         */
        override fun toString(): String {
            val tmp = StringBuilder()
            tmp.append("Name:\t" + name).append("\n")
                .append("Title:\t" + title).append("\n")
                .append("Abstract:\t" + abstractText).append("\n")
            if (keywords.isNotEmpty()) {
                tmp.append("Keywords:\t")
                keywords.forEach {
                    tmp.append("$it ")
                }
            }
            tmp.append("\n")
                .append("OnlineResource:\t" + onlineResource).append("\n")
                .append("Fees:\t" + fees).append("\n")
                .append("ContactMail:\t" + contactMail).append("\n")
                .append("AccessContstraints:\t" + accessConstraints).append("\n")
            return tmp.toString()
        }
    }

    companion object {
        /**
         * List of supported image formats for WMS map requests.
         */
        val supportedImageFormats = listOf("image/png", "image/jpeg", "image/jpg")
    }
}
