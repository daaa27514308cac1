package geocode

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Stand-in for the outside geocoders (Photon and Nominatim), which can't be reached here: a small
 * HTTP server on this machine that answers forward searches and reverse lookups from a short list
 * of places, in each server's JSON form. [GeocoderServers] points the providers at it.
 *
 * Photon: GET /api/?q=..&limit=.. and GET /reverse?lon=..&lat=.. (GeoJSON feature collections).
 * Nominatim: GET /search?q=..&format=json (array) and GET /reverse?format=json&lat=..&lon=.. (object).
 */
class GeocoderStubServer(private val port: Int, private val flavor: Flavor) {

    enum class Flavor { PHOTON, NOMINATIM }

    class Place(
        val name: String, val street: String?, val housenumber: String?, val district: String?,
        val city: String, val country: String, val lat: Double, val lon: Double,
        val osmKey: String, val osmValue: String
    )

    private var server: ServerSocket? = null

    fun start(): GeocoderStubServer {
        val s = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: Exception) { break }
                Thread { serve(client) }.start()
            }
        }, "geocoder-stub-$port").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun serve(socket: Socket) {
        socket.use {
            val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            val requestLine = reader.readLine() ?: return
            // headers are read and dropped
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
            }
            val target = requestLine.split(" ").getOrNull(1) ?: "/"
            val path = target.substringBefore('?')
            val query = parseQuery(target.substringAfter('?', ""))
            val (status, body) = answer(path, query)
            val bytes = body.toByteArray(Charsets.UTF_8)
            val out = it.getOutputStream()
            out.write(("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.flush()
        }
    }

    private fun parseQuery(q: String): Map<String, String> =
        q.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun answer(path: String, q: Map<String, String>): Pair<String, String> {
        return when (flavor) {
            Flavor.PHOTON -> when (path) {
                "/api", "/api/" -> "200 OK" to photonCollection(search(q["q"], q["limit"]?.toIntOrNull() ?: 10))
                "/reverse" -> "200 OK" to photonCollection(listOfNotNull(nearest(q)))
                else -> "404 Not Found" to "{}"
            }
            Flavor.NOMINATIM -> when (path) {
                "/search" -> "200 OK" to JSONArray(search(q["q"], q["limit"]?.toIntOrNull() ?: 10).map { nominatimPlace(it) }).toString()
                "/reverse" -> nearest(q)?.let { "200 OK" to nominatimPlace(it).toString() }
                    ?: ("200 OK" to JSONObject().put("error", "Unable to geocode").toString())
                else -> "404 Not Found" to "{}"
            }
        }
    }

    private fun search(term: String?, limit: Int): List<Place> {
        // A place matches only when every lowercased word of q appears as a substring in its name,
        // street, city and country, unlike the real services' ranked fuzzy search. A missing or
        // blank q gives an empty list.
        val words = term?.lowercase()?.split(' ', ',')?.filter { it.isNotBlank() } ?: return emptyList()
        if (words.isEmpty()) return emptyList()
        return PLACES.filter { p ->
            val text = listOfNotNull(p.name, p.street, p.city, p.country).joinToString(" ").lowercase()
            words.all { text.contains(it) }
        }.take(limit)
    }

    private fun nearest(q: Map<String, String>): Place? {
        val lat = q["lat"]?.toDoubleOrNull() ?: return null
        val lon = q["lon"]?.toDoubleOrNull() ?: return null
        // Reverse lookup gives at most one result, the nearest entry of PLACES.
        val p = PLACES.minByOrNull { distance(lat, lon, it.lat, it.lon) } ?: return null
        // nothing known farther away than 5 km
        return if (distance(lat, lon, p.lat, p.lon) <= 5000.0) p else null
    }

    private fun distance(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double {
        val dy = (lat1 - lat0) * 111_320.0
        val dx = (lon1 - lon0) * 111_320.0 * cos(Math.toRadians((lat0 + lat1) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private fun photonCollection(places: List<Place>): String {
        val features = JSONArray()
        for (p in places) {
            val props = JSONObject()
                .put("name", p.name).put("city", p.city).put("country", p.country)
                .put("osm_key", p.osmKey).put("osm_value", p.osmValue)
            p.street?.let { props.put("street", it) }
            p.housenumber?.let { props.put("housenumber", it) }
            p.district?.let { props.put("district", it) }
            features.put(JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.lon).put(p.lat)))
                .put("properties", props))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    private fun nominatimPlace(p: Place): JSONObject {
        val address = JSONObject().put("city", p.city).put("country", p.country)
        p.street?.let { address.put("road", it) }
        p.housenumber?.let { address.put("house_number", it) }
        p.district?.let { address.put("suburb", it) }
        val display = listOfNotNull(p.name, listOfNotNull(p.street, p.housenumber).joinToString(" ").ifBlank { null },
            p.district, p.city, p.country).joinToString(", ")
        return JSONObject().put("display_name", display)
            .put("lat", p.lat.toString()).put("lon", p.lon.toString())
            .put("class", p.osmKey).put("type", p.osmValue).put("address", address)
    }

    companion object {
        val PLACES = listOf(
            Place("Parque Central", "Avenida 2", null, "Catedral", "San José", "Costa Rica", 9.9335, -84.0787, "leisure", "park"),
            Place("Teatro Nacional", "Avenida 2", "1", "Catedral", "San José", "Costa Rica", 9.9335, -84.0770, "amenity", "theatre"),
            Place("Catedral de León", "Calle Central", null, null, "León", "Nicaragua", 12.4345, -86.8780, "amenity", "place_of_worship"),
            Place("Parque Central de Granada", "Calle La Calzada", null, null, "Granada", "Nicaragua", 11.9299, -85.9560, "leisure", "park"),
            Place("Palacio Nacional", "Avenida 6", null, "Zona 1", "Guatemala City", "Guatemala", 14.6427, -90.5133, "tourism", "attraction"),
            Place("Mercado Central", "Calle 8", null, "Centro", "Tegucigalpa", "Honduras", 14.1050, -87.2040, "amenity", "marketplace"),
            Place("Plaza Libertad", "Calle Delgado", null, "Centro Histórico", "San Salvador", "El Salvador", 13.6977, -89.1914, "place", "square"),
            Place("Casco Viejo", "Avenida A", null, "San Felipe", "Panama City", "Panama", 8.9524, -79.5345, "place", "quarter"),
            Place("Belize City Swing Bridge", "Queen Street", null, null, "Belize City", "Belize", 17.4960, -88.1885, "man_made", "bridge")
        )

        /** Starts the Photon and Nominatim stand-ins on the ports [GeocoderServers] names. */
        fun startBoth(): List<GeocoderStubServer> = listOf(
            GeocoderStubServer(portOf(GeocoderServers.photonBaseUrl), Flavor.PHOTON).start(),
            GeocoderStubServer(portOf(GeocoderServers.nominatimBaseUrl), Flavor.NOMINATIM).start()
        )

        private fun portOf(url: String) = url.substringAfterLast(':').trimEnd('/').toInt()
    }
}
