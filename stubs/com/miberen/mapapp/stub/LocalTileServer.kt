// Stand-in for the outside tile and WMS servers, which can't be had here: a small HTTP server on
// this machine (loopback only) that serves generated plain tiles and answers WMS GetCapabilities
// and GetMap requests. Point the layers at it with the tile server setting (TileServerResolver)
// or by giving its address as a layer's base URL.
package com.miberen.mapapp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO

class LocalTileServer(private val tileColor: Int = 0xFF3366CC.toInt()) {

    private var server: HttpServer? = null

    /** The paths of all requests served, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    val port: Int
        get() = server?.address?.port ?: -1

    /** The base address, e.g. "http://127.0.0.1:40123". */
    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    fun start(): LocalTileServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        requests.add(uri.toString())
        val query = (uri.rawQuery ?: "").split('&').mapNotNull {
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i).lowercase() to it.substring(i + 1) else null
        }.toMap()
        try {
            when {
                query["request"].equals("GetCapabilities", true) -> send(ex, 200, "application/vnd.ogc.wms_xml", capabilities().toByteArray())
                // Every GetMap answer is one flat colour in PNG at the asked width and height,
                // whatever layers, bounding box, SRS or format are asked for. A WMS server that
                // follows the standard draws the named layers over that box in that format.
                query["request"].equals("GetMap", true) -> {
                    val w = query["width"]?.toIntOrNull() ?: 256
                    val h = query["height"]?.toIntOrNull() ?: 256
                    send(ex, 200, "image/png", png(w, h))
                }
                uri.path.startsWith("/missing/") -> send(ex, 404, "text/plain", "not found".toByteArray())
                // Every z/x/y path gets the same plain tile, whereas a tile server returns the
                // imagery of that tile.
                TILE.matches(uri.path) -> send(ex, 200, "image/png", png(256, 256))
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A plain tile in the server's colour. */
    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = Color(tileColor, true)
        g.fillRect(0, 0, w, h)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun capabilities(): String = """<?xml version="1.0" encoding="UTF-8"?>
<WMT_MS_Capabilities version="1.1.1" xmlns:xlink="http://www.w3.org/1999/xlink">
  <Service>
    <Name>OGC:WMS</Name>
    <Title>Local test WMS</Title>
    <Abstract>Plain generated tiles</Abstract>
  </Service>
  <Capability>
    <Request>
      <GetCapabilities><Format>application/vnd.ogc.wms_xml</Format>
        <DCPType><HTTP><Get><OnlineResource xlink:type="simple" xlink:href="$baseUrl/wms?"/></Get></HTTP></DCPType>
      </GetCapabilities>
      <GetMap><Format>image/png</Format>
        <DCPType><HTTP><Get><OnlineResource xlink:type="simple" xlink:href="$baseUrl/wms?"/></Get></HTTP></DCPType>
      </GetMap>
    </Request>
    <Layer>
      <Title>Local layers</Title>
      <SRS>EPSG:3857</SRS>
      <SRS>EPSG:4326</SRS>
      <LatLonBoundingBox minx="-180" miny="-85" maxx="180" maxy="85"/>
      <BoundingBox SRS="EPSG:4326" minx="-180" miny="-85" maxx="180" maxy="85"/>
      <Layer queryable="0">
        <Name>plain</Name>
        <Title>Plain tiles</Title>
        <Abstract>One colour</Abstract>
        <LatLonBoundingBox minx="-180" miny="-85" maxx="180" maxy="85"/>
      </Layer>
    </Layer>
  </Capability>
</WMT_MS_Capabilities>
"""

    companion object {
        /** Tile paths: /<anything>/<z>/<x>/<y>[.ext] */
        private val TILE = Regex(".*/\\d+/\\d+/\\d+(\\.\\w+)?")
    }
}
