package app.geo

import app.wms.AxisOrder
import app.wms.WmsCapabilities
import com.miberen.mapapp.TileMath
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import app.track.BoundingBox
import app.track.SrsBounds

/**
 * This utility class will create a WMS-typical 'bbox' String and offers helpers for
 * WMS related values.
 */
class WmsBboxFormatter {
    companion object {
        private val sharedHelper = TileMath()

        fun parseSrid(wmsCRSTypeString: String): Int {
            // Matching is by substring on the trimmed lowercase text, so "EPSG:3857" and
            // "urn:ogc:def:crs:EPSG::3857" both give 3857.
            val srsString = wmsCRSTypeString.trim().lowercase()
            return when {
                // 3857 is tested before 4326, so text containing both yields 3857.
                srsString.contains("3857") -> 3857
                srsString.contains("4326") -> 4326
                srsString.contains("900913") -> 900913
                else -> {
                    if (srsString.contains("epsg:")) {
                        // Everything after the last ':' is parsed, e.g. "epsg:25832" gives
                        // 25832; a non-numeric rest gives -1.
                        val number = srsString.substringAfterLast(':')
                        try {
                            Integer.parseInt(number)
                        } catch (e: NumberFormatException) {
                            -1
                        }

                    } else -1
                }
            }
        }

        fun getGetMapUrl(capsInfo: WmsCapabilities): String? {
            // A non-blank mapGetHref is returned as is; otherwise baseUrl, if present, is returned
            // with any query part stripped.
            val mapGetHref = capsInfo.capability?.mapGetHref
            return when {
                mapGetHref != null && !mapGetHref.isBlank() -> mapGetHref
                else -> {
                    val capsUrl = capsInfo.baseUrl ?: return null

                    stripQuery(capsUrl)
                }
            }
        }

        fun getImageExtension(wmsImageFormat: String?): String? {
            if (wmsImageFormat == null) {
                return null
            }

            val format = wmsImageFormat.trim().lowercase()

            return when {
                // png is tested first, so a format naming both yields ".png"; unknown formats give
                // null.
                format.contains("png") -> ".png"
                format.contains("jpg") || format.contains("jpeg") -> ".jpg"
                else -> null
            }
        }

        fun joinLayerNames(layers: List<WmsCapabilities.Capability.Layer>): String {
            // Nameless layers are skipped; names are trimmed before joining.
            return layers.mapNotNull { it.name?.trim() }.joinToString(",")
        }

        /**
         * Splits the given comma separated layer names.
         */
        fun splitLayers(layers: String): Array<out String> {
            // No trimming or filtering: "a,,b" gives three items and "" gives one empty item.
            return layers.split(",").toTypedArray()
        }

        /**
         * Strips off the query part of the given service URL.
         *
         * @param serviceUrl the service URL that might have a query part attached.
         * @return the service URL with the optional query part stripped.
         */
        fun stripQuery(serviceUrl: String): String {
            // Cuts at the first '?', e.g. "a/wms?x=1" becomes "a/wms".
            val qIdx = serviceUrl.indexOf('?')
            return if (qIdx != -1) {
                serviceUrl.substring(0, qIdx)
            } else {
                serviceUrl
            }
        }
    }

    private val coordsHelper = BoundingBox()
    /**
     * US symbols force '.' as the decimal separator on any device locale; at most nine fraction
     * digits and no trailing zeros, so 7.50 gives "7.5" and 1.0 gives "1".
     */
    private val decimalFormat = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))

    /**
     * Joins the given list to a string seperated by the given seperator.
     *
     * @param coords the array to join.
     * @param sep the separator to use. Default is ",".
     * @return the joined array as a string.
     */
    fun joinCoords(coords: DoubleArray, sep: String = ","): String {
        val sb = StringBuilder()
        val lastIdx = coords.size - 1
        for ((i, d) in coords.withIndex()) {
            val res = decimalFormat.format(d)
            sb.append(res)

            // No trailing separator; an empty array gives "".
            if (i < lastIdx)
                sb.append(sep)
        }
        return sb.toString()
    }

    /**
     * Build a WMS-compatible BBOX string from a given input bbox.
     *
     * @param projBBox the input bbox in the projections coordinate values
     * @return a WMS-compatible BBOX string.
     */
    fun formatBbox(projBBox: SrsBounds, axisOrder: AxisOrder): String {
        return when (axisOrder) {
            // For YX axis order each coordinate pair is swapped, giving
            // lowerY,lowerX,upperY,upperX.
            AxisOrder.YX -> joinCoords(doubleArrayOf(projBBox.lowerY, projBBox.lowerX, projBBox.upperY, projBBox.upperX))
            else -> joinCoords(doubleArrayOf(projBBox.lowerX, projBBox.lowerY, projBBox.upperX, projBBox.upperY))
        }
    }
}
