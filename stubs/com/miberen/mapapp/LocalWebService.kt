// Stand-in for the app's own web service (reached through MiberenWebUtils), which can't be had
// here: a small HTTP service on this machine (127.0.0.1, a free port) that answers the requests
// the app makes: layer parameters (5), the tile server index (10), the WMS server index (11),
// altitudes by point (0) and along a path (1), the waypoint link (3), the layer report (8), path
// interpolation and the tiles it names, a Mapsforge map file for each link ending in .map (made
// here: one forest area in Nicaragua), and the sync target (sync/itemCreate|itemModify|itemDelete/<session>),
// which gives each created item the next global id. Point the app at it by storing [baseUrl] under
// MiberenWebUtils.KEY_SERVICE_BASE_URL in the default preferences.
package com.miberen.mapapp

import app.geo.PolylineCodec
import app.track.GeoPoint
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.mapsforge.core.util.MercatorProjection
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LocalWebService : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The service's address, e.g. http://127.0.0.1:41234 */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** The path and query of each request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val nextGlobalId = java.util.concurrent.atomic.AtomicLong(1000)

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val query = params(ex.requestURI.rawQuery)
            val rawBody = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
            val body = if (path.startsWith("sync/")) emptyMap() else params(rawBody)
            requests.add(ex.requestURI.toString())
            when {
                path.startsWith("sync/") -> {
                    val item = JSONObject(rawBody.ifEmpty { "{}" })
                    val globalId = if (path.startsWith("sync/itemCreate/")) nextGlobalId.incrementAndGet() else item.optLong("global_id", -1)
                    send(ex, 201, "application/json", JSONObject().put("global_id", globalId).put("errors", JSONArray()).toString().toByteArray())
                }
                path.endsWith(".map") -> send(ex, 200, "application/octet-stream", forestMap())
                path.startsWith("tiles/") -> send(ex, 200, "image/png", tilePng())
                path == "0" -> sendJson(ex, JSONObject().put("result", JSONArray().put(pointHeight(query))))
                path == "1" -> sendJson(ex, JSONObject().put("result", pathAltitudes(body["latLonCoords"])))
                path == "3" -> sendJson(ex, JSONObject().put("result", JSONArray().put(
                    JSONObject().put("name", query["name"]?.firstOrNull()).put("lat", query["lat"]?.firstOrNull()).put("lon", query["lon"]?.firstOrNull()))))
                path == "5" -> sendJson(ex, JSONObject().put("result", JSONArray().apply {
                    query["ld"].orEmpty().forEach { ld -> put(JSONObject().put("ld", ld).put("tsUrl", "$baseUrl/tiles/$ld/")) }
                }))
                path == "8" -> sendJson(ex, JSONObject().put("result", JSONArray()))
                path == "10" -> sendJson(ex, JSONObject().put("result", JSONArray().put(
                    JSONObject().put("name", "Local tiles").put("baseUrl", "$baseUrl/tiles/local/").put("cachingAllowed", true)
                        .put("imgExt", ".png").put("urlScheme", "zyx").put("minz", 0).put("maxz", 18))))
                path == "11" -> sendJson(ex, JSONObject().put("wmsindex", JSONArray().put(
                    JSONObject().put("gcurl", "$baseUrl/wms?SERVICE=WMS&REQUEST=GetCapabilities").put("title", "Local WMS")
                        .put("region", "World").put("crs", "EPSG:4326").put("bbox", "-180,-90,180,90").put("formats", "image/png"))))
                path == "interpolate" -> sendJson(ex, JSONObject().put("result", JSONObject().put("GPoly", interpolate(body["gpoly"]))))
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", (e.message ?: e.javaClass.name).toByteArray())
        }
    }

    private fun params(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8")
            k to v
        }.groupBy({ it.first }, { it.second })
    }

    /** The stand-in terrain: a smooth surface between 0 and 1000 m. */
    private fun height(lat: Double, lon: Double): Double =
        500.0 + 250.0 * sin(Math.toRadians(lat * 7.0)) + 250.0 * cos(Math.toRadians(lon * 11.0))

    private fun pointHeight(query: Map<String, List<String>>): JSONObject {
        val lat = query["lat"]!!.first().toDouble()
        val lon = query["lon"]!!.first().toDouble()
        return JSONObject().put("lat", lat).put("lon", lon).put("height", height(lat, lon))
    }

    private fun pathAltitudes(coords: List<String>?): JSONObject {
        val pts = JSONArray(coords!!.first())
        val alts = JSONArray()
        val dists = JSONArray()
        var length = 0.0; var gain = 0.0; var loss = 0.0
        var minAlt = Double.MAX_VALUE; var maxAlt = -Double.MAX_VALUE
        var prevLat = 0.0; var prevLon = 0.0; var prevAlt = 0.0
        for (i in 0 until pts.length()) {
            val p = pts.getJSONArray(i)
            val lat = p.getDouble(0); val lon = p.getDouble(1)
            val alt = height(lat, lon)
            if (i > 0) {
                length += distance(prevLat, prevLon, lat, lon)
                if (alt > prevAlt) gain += alt - prevAlt else loss += prevAlt - alt
            }
            alts.put(alt); dists.put(length)
            minAlt = minOf(minAlt, alt); maxAlt = maxOf(maxAlt, alt)
            prevLat = lat; prevLon = lon; prevAlt = alt
        }
        return JSONObject().put("alts", alts).put("dists", dists).put("length", length)
            .put("minAlt", minAlt).put("maxAlt", maxAlt).put("gain", gain).put("loss", loss).put("took", 1)
    }

    /** Adds the midpoint between each two points of the encoded path. */
    private fun interpolate(gpoly: List<String>?): String {
        val codec = PolylineCodec()
        val points = codec.decode(gpoly!!.first())
        val result = ArrayList<GeoPoint>()
        for (i in points.indices) {
            if (i > 0) {
                val a = points[i - 1]; val b = points[i]
                result.add(GeoPoint((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2))
            }
            result.add(points[i])
        }
        return codec.encodePolyline(result)
    }

    private fun distance(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double {
        val dLat = Math.toRadians(lat1 - lat0); val dLon = Math.toRadians(lon1 - lon0)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat0)) * cos(Math.toRadians(lat1)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371000.0 * asin(sqrt(a))
    }

    /** A 256 x 256 light grey PNG tile. */
    private fun tilePng(): ByteArray {
        val size = 256
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(0xdd); raw.write(0xdd); raw.write(0xdd) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val zipped = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(int32(data.size)); val t = type.toByteArray(); out.write(t); out.write(data)
            out.write(int32(CRC32().apply { update(t); update(data) }.value.toInt()))
        }
        chunk("IHDR", int32(size) + int32(size) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", zipped.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        /** Big-endian fields and Mapsforge's variable-length numbers and strings. */
        private class MapBytes : ByteArrayOutputStream() {
            fun int(v: Int) = repeat(4) { write(v ushr (24 - 8 * it)) }
            fun long(v: Long) = repeat(8) { write((v ushr (56 - 8 * it)).toInt()) }
            fun short(v: Int) { write(v ushr 8); write(v) }
            fun vu(v: Int) { var x = v; while (x > 0x7f) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x) }
            fun vs(v: Int) { var x = Math.abs(v); while (x > 0x3f) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x or (if (v < 0) 0x40 else 0)) }
            fun str(t: String) { val b = t.toByteArray(); vu(b.size); write(b) }
        }

        /**
         * A Mapsforge map file (format 3) of the zoom-8 tile 68/120: one sub-file for zooms 0 to 20 with
         * a single block, holding one forest area (landuse=forest) a little larger than the tile.
         */
        internal fun forestMap(): ByteArray {
            fun micro(d: Double) = Math.round(d * 1e6).toInt()
            val n = micro(MercatorProjection.tileYToLatitude(120, 8)); val s = micro(MercatorProjection.tileYToLatitude(121, 8))
            val w = micro(MercatorProjection.tileXToLongitude(68, 8)); val e = micro(MercatorProjection.tileXToLongitude(69, 8))
            val way = MapBytes().apply {
                short(0xffff); write(0x51); vu(0); write(0) // all sub-tiles; layer 0, tag 0; no name, single delta
                val h = n - s + 2000; val wd = e - w + 2000
                vu(1); vu(5); vs(1000); vs(-1000) // one block of five nodes, from the block's top-left corner
                for ((dLat, dLon) in listOf(-h to 0, 0 to wd, h to 0, 0 to -wd)) { vs(dLat); vs(dLon) }
            }.toByteArray()
            val block = MapBytes().apply {
                for (z in 0..20) { vu(0); vu(if (z == 0) 1 else 0) } // POIs and ways per zoom level
                vu(0); vu(way.size); write(way)
            }.toByteArray()
            val start = 20 + 4 + 87L
            return MapBytes().apply {
                write("mapsforge binary OSM".toByteArray()); int(87); int(3); long(start + 5 + block.size); long(System.currentTimeMillis())
                int(s + 1000); int(w + 1000); int(n - 1000); int(e - 1000); short(256); str("Mercator"); write(0)
                short(0); short(1); str("landuse=forest")
                write(1); write(8); write(0); write(20); long(start); long(5L + block.size)
                write(ByteArray(4)); write(5) // the index: the block starts after the index's 5 bytes
                write(block)
            }.toByteArray()
        }
    }

    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    private fun sendJson(ex: HttpExchange, json: JSONObject) = send(ex, 200, "application/json", json.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }
}
