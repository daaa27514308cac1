/*
 * Talks to a JSON web service over HTTP(S). It builds request addresses from numbered templates,
 * fetches responses either synchronously or on coroutines, and posts coordinate data for altitude
 * lookup and path interpolation. Every template address comes from urlTemplate, which uses the
 * base-address preference when it is set and otherwise a ServiceUrlProvider built lazily from an
 * integer resource. Connections go through openConnection2, which opens a plain connection when
 * that resource equals 3 and otherwise uses an SSLContext built from a bundled certificate and
 * cached in the object. Callers get results either as return values, which are null on failure
 * with the error logged, or through the result and error listeners on the main thread.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import app.geo.AppLog
import app.geo.GeoMath
import app.geo.NetworkUtils
import app.geo.PolylineCodec
import app.geo.TextFetcher
import app.geo.getMessageOrDefault
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MiberenWebUtils {

    /**
     * Created lazily on first use. Only checkLayer uses it, and it is shared across calls.
     */
    private val httpClient: TextFetcher by lazy { TextFetcher() }

    /**
     * Used only by interpolatePath, to turn a route into a polyline string.
     */
    private val routeEncoder: PolylineCodec by lazy { PolylineCodec() }

    /**
     * Stays null until obtainUrlProvider first runs, which stores the provider here for later
     * calls.
     */
    private var urlProvider: ServiceUrlProvider? = null

    /**
     * Set by openSslConnection when it first builds a context. Later secure connections reuse it
     * instead of reading the certificate again.
     */
    private var sslContext: SSLContext? = null

    /**
     * Holds either the server response or an error message.
     */
    private class Response(
            private val response: String? = null,
            private val errMsg: String? = null) {
        fun getErrMsg(): String? {
            return errMsg
        }

        fun getResponse(): String? {
            return response
        }
    }

    /**
     * Reads the whole body as text. An IOException becomes a Response carrying the localized
     * connection-error message. Certificate and key-store failures are logged and give null, which
     * fetchAsyncFromTC also reports as a connection error. The connection is disconnected in every
     * case.
     */
    private fun fetchResponse(ctx: Context, urlString: String): Response? {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection2(ctx, urlString)
            return Response(BufferedReader(InputStreamReader(connection.inputStream)).use(BufferedReader::readText))
        } catch (e: IOException) {
            return Response(null, ctx.getString(R.string.connectionError))
        } catch (ex: CertificateException) {
            AppLog.logError(ex)
        } catch (ex: NoSuchAlgorithmException) {
            AppLog.logError(ex)
        } catch (ex: KeyStoreException) {
            AppLog.logError(ex)
        } catch (ex: KeyManagementException) {
            AppLog.logError(ex)
        } finally {
            connection?.disconnect()
        }

        return null
    }

    /**
     * If the [AtlUrlProvider] is null create one.
     */
    private fun obtainUrlProvider(ctx: Context): ServiceUrlProvider {
        // Returns the cached provider when one is set. Otherwise it builds a provider from the
        // integer resource and stores it. The null check runs outside the lock, and the build
        // inside the lock is unconditional.
        return urlProvider ?: synchronized(this) {
            ServiceUrlProvider(ctx.resources.getInteger(LayoutIds.layoutUrlFragmentId)).also { urlProvider = it }
        }
    }

    /**
     * The setting that points the web service at another host (e.g. a service on this machine):
     * its base address, or none for the app's own service.
     */
    const val KEY_SERVICE_BASE_URL = "web_service_base_url"

    private fun serviceBaseUrl(ctx: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_SERVICE_BASE_URL, null)?.takeIf { it.isNotBlank() }?.trimEnd('/')

    /**
     * The address of request [id]: the app's own service, or, when the setting names another
     * service, its base address followed by the id (the layer report, 8, appends its parameters
     * without a separator, so it gets the "?").
     */
    private fun urlTemplate(ctx: Context, id: Int): String {
        val base = serviceBaseUrl(ctx) ?: return obtainUrlProvider(ctx).getUrlTemplate(id)
        return if (id == 8) "$base/$id?" else "$base/$id"
    }

    /**
     * Build the URL based on the given lat. and lon.
     */
    private fun buildLatLonUrl(ctx: Context, latString: String, lonString: String): String {
        // Example: lat "47.1" and lon "8.5" give the template followed by "?lat=47.1&lon=8.5".
        // Both values are appended without URL encoding.
        val sB = StringBuilder(urlTemplate(ctx, 0))
        sB.append("?lat=$latString&lon=$lonString")
        return sB.toString()
    }

    private fun getHttpClientInstance(): TextFetcher {
        return httpClient
    }

    @JvmName("routeEncoderInstance")
    private fun getRouteEncoder(): PolylineCodec {
        return routeEncoder
    }

    /**
     * Opens a plain connection for server type 3, otherwise a connection that trusts the bundled certificate.
     */
    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class,
            NoSuchAlgorithmException::class, CertificateException::class)
    private fun openConnection2(ctx: Context, urlString: String): HttpURLConnection {
        // The same integer resource also picks the template set in obtainUrlProvider, so one value
        // controls both the address and the connection type.
        return if (ctx.resources.getInteger(LayoutIds.layoutUrlFragmentId) == 3) {
            URL(urlString).openConnection() as HttpURLConnection
        } else {
            openSslConnection(ctx, urlString)
        }
    }

    /**
     * Special solution to handle self signed end-points.
     */
    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class,
            NoSuchAlgorithmException::class, CertificateException::class)
    private fun openSslConnection(ctx: Context, urlString: String): HttpURLConnection {
        // On the first call this parses the X.509 certificate in the raw resource and stores it
        // under alias "ca" in an empty key store of the default type. It then builds trust
        // managers from that store and initialises a TLS context, so these connections trust only
        // certificates that chain to that one entry.
        val sslCtx = sslContext ?: let {
            val cf = CertificateFactory.getInstance("X.509")
            val caInput: InputStream = ctx.resources.openRawResource(R.raw.tc2)
            val ca: X509Certificate = caInput.use { cf.generateCertificate(it) as X509Certificate }

            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // load(null, null) initialises an empty store, and the store must be initialised
                // before setCertificateEntry can add to it.
                load(null, null)
                setCertificateEntry("ca", ca)
            }

            val tmf = TrustManagerFactory.getDefaultAlgorithm().let {
                TrustManagerFactory.getInstance(it).apply {
                    init(keyStore)
                }
            }

            SSLContext.getInstance("TLS").apply {
                // Null key managers mean no client certificate is offered, and a null random
                // source leaves the choice to the platform default.
                init(null, tmf.trustManagers, null)
            }.also {
                sslContext = it
            }
        }

        // The cast throws ClassCastException if the address is not https; fetchSync and
        // postRequest log that exception and return null.
        return (URL(urlString).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = sslCtx.socketFactory
        }
    }

    /**
     * Wrap the list of latLonCoords to a parameter string for POST requests.
     */
    @VisibleForTesting
    fun encodeLatLonCoords(points: List<GeoPoint2>): String {
        // Each point becomes a two-element array [latitude, longitude]. Two points give
        // "latLonCoords=[[lat1,lon1],[lat2,lon2]]", and the JSON is not URL-encoded.
        val trkPointArray = JSONArray()
        for (pt in points) {
            val coords = JSONArray()
            coords.put(0, pt.latitude)
            coords.put(1, pt.longitude)
            trkPointArray.put(coords)
        }

        val sB = StringBuilder()
        sB.append("latLonCoords")
        sB.append("=")
        sB.append(trkPointArray.toString())
        return sB.toString()
    }

    /**
     * Reports the given layer url and type to the web service, if enabled.
     */
    fun checkLayer(ctx: Context, url: String, type: String) {
        // When the boolean resource is false, the method returns before any network work.
        if (!ctx.resources.getBoolean(R.bool.checkLayerEnabled)) return

        val pkgName = ctx.applicationContext.packageName

        // Fire-and-forget: each call creates a new IO scope, ignores the fetched text and reports
        // nothing. The block is wrapped in a 1000 ms timeout, and 1000 is also passed twice to
        // fetch.
        CoroutineScope(Dispatchers.IO).launch {
            withTimeout(1000L) {
                // Template 8 ends with "?" (see urlTemplate), so the parameters are appended
                // directly. The url and type are URL-encoded; the package name is not.
                val sB = StringBuilder(urlTemplate(ctx, 8))
                sB.append("url=${URLEncoder.encode(url, "UTF-8")}&type=${URLEncoder.encode(type, "UTF-8")}&app=$pkgName")
                getHttpClientInstance().fetch(sB.toString(), 1000, 1000)
            }
        }
    }

    /**
     * Runs the POST on the calling thread through requestAltitudes. A null response, a parse
     * failure (JSONException) or a count mismatch throws. Otherwise altitude i is written to point
     * i, converted to Float.
     */
    fun applyAltitudes(ctx: Context, points: List<GeoPoint2>) {
        requestAltitudes(ctx, points)?.let { lookupResult ->
            val tcJson = JSONObject(lookupResult).getJSONObject("result")
            tcJson.getJSONArray("alts")?.let { resArr ->
                if (points.size != resArr.length()) {
                    throw IllegalStateException("alt size does not match point size!")
                }

                for (index in 0 until points.size) {
                    points[index].altitude = resArr.getDouble(index).toFloat()
                }
            } ?: throw IllegalStateException("alts are null")

        } ?: throw IllegalStateException("result is null")
    }

    fun fetchAsyncFromTC(ctx: Context, urlString: String, onResultListener: JsonResultListener, onErrorListener: ErrorListener) {
        // Starts on the main dispatcher and switches to IO only for the fetch, so both listeners
        // are called on the main thread.
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            val bgResponse = withContext(Dispatchers.IO) {
                fetchResponse(ctx, urlString)
            }

            // A body that parses and contains "errorMessage" goes to onError with that text. A
            // body without it goes to onJsonResult, and a non-JSON body goes to onError with the
            // exception message.
            bgResponse?.run {
                var errMsg = getErrMsg()

                getResponse()?.run {
                    try {
                        val tcJsonObj = JSONObject(this)
                        if (tcJsonObj.has("errorMessage")) {
                            onErrorListener.onError(ErrorListener.ErrorCode.OTHER, tcJsonObj.getString("errorMessage"))
                        } else {
                            onResultListener.onJsonResult(tcJsonObj)
                        }
                    } catch (e: JSONException) {
                        errMsg = e.getMessageOrDefault()
                        onErrorListener.onError(ErrorListener.ErrorCode.OTHER, errMsg)
                    }
                    // Returning here keeps the errMsg branch below from also reporting after a
                    // body was handled.
                    return@launch
                }

                if (errMsg != null) {
                    onErrorListener.onError(ErrorListener.ErrorCode.OTHER, errMsg)
                }

                return@launch
            }

            // Reached only when fetchResponse returned null, that is after a certificate or
            // key-store failure.
            onErrorListener.onError(ErrorListener.ErrorCode.OTHER, ctx.getString(R.string.connectionError))
        }
    }

    /**
     * Coordinates are formatted by GeoMath.formatCoords and sent to template 0, with the result
     * delivered through the listeners.
     */
    fun fetchAsyncByLatLon(ctx: Context, lat: Double, lon: Double, onResultListener: JsonResultListener, onErrorListener: ErrorListener) {
        val requestUrl = buildLatLonUrlFromCoords(ctx, lat, lon)
        fetchAsyncFromTC(ctx, requestUrl, onResultListener, onErrorListener)
    }

    fun fetchAsyncByPoint(ctx: Context, geoPoint: GeoPoint2, onResultListener: JsonResultListener, onErrorListener: ErrorListener) {
        fetchAsyncByLatLon(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }

    fun fetchSync(ctx: Context, urlString: String): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection2(ctx, urlString)
            // Blocks the calling thread. Every exception is logged and turned into null, so
            // callers cannot tell the kinds of failure apart.
            return BufferedReader(InputStreamReader(connection.inputStream)).use(BufferedReader::readText)
        } catch (ex: Exception) {
            AppLog.logError(ex)
        } finally {
            connection?.disconnect()
        }

        return null
    }

    /**
     * Build a waypoint based URL.
     */
    fun buildWaypointUrl(ctx: Context, wp: Waypoint): String {
        // The waypoint name is URL-encoded, and its coordinates are formatted by GeoMath and added
        // to template 3.
        val startLatLng = wp.location
        val sb = StringBuilder(urlTemplate(ctx, 3))
        sb.append("?name=")
        sb.append(URLEncoder.encode(wp.name, "utf-8"))
        sb.append("&lat=")
        sb.append(GeoMath.formatCoords(startLatLng.latitude))
        sb.append("&lon=")
        sb.append(GeoMath.formatCoords(startLatLng.longitude))

        return sb.toString()
    }

    fun buildLayerParams(ctx: Context, vararg layerIds: String): String {
        // Example: ids "a" and "b" give the template followed by "?ld=a&ld=b", and no ids give the
        // bare template. The ids are not encoded.
        val sb = StringBuilder(urlTemplate(ctx, 5))
        for ((index, ld) in layerIds.withIndex()) {
            sb.append(if (index == 0) "?" else "&")
            sb.append("ld=$ld")
        }
        return sb.toString()
    }

    fun buildLatLonUrlFromCoords(ctx: Context, lat: Double, lon: Double): String {
        val latString = GeoMath.formatCoords(lat)
        val lonString = GeoMath.formatCoords(lon)
        return buildLatLonUrl(ctx, latString, lonString)
    }

    fun getSearchUrl(ctx: Context): String {
        return urlTemplate(ctx, 10)
    }

    fun getLocationUrl(ctx: Context): String {
        return urlTemplate(ctx, 11)
    }

    /**
     * Only asks NetworkUtils.isOnline. No stored consent is read here.
     */
    fun isConsentGiven(ctx: Context): Boolean {
        return NetworkUtils.isOnline(ctx)
    }

    fun hasValidResult(tcResponse: JSONObject?): Boolean {
        // Returns true when "result" exists and is either empty or has a first element without
        // "errorMessage"; only element 0 is checked. getJSONArray throws JSONException when
        // "result" is not an array.
        if (tcResponse == null || !tcResponse.has("result")) return false

        val jsonArr = tcResponse.getJSONArray("result")
        if (jsonArr.length() > 0) {
            jsonArr.getJSONObject(0)?.apply {
                if (has("errorMessage")) return false
            }
        }
        return true
    }

    /**
     * Call the Lookup Alt. webservice to lookup the altitudes.
     */
    fun requestAltitudes(ctx: Context, points: List<GeoPoint2>): String? {
        try {
            // Posts "latLonCoords=[...]" to template 1. Exceptions are logged and give null, and a
            // non-200 status also gives null through postRequest.
            val requestData = encodeLatLonCoords(points)
            return postRequest(ctx, urlTemplate(ctx, 1), requestData)
        } catch (ex: Exception) {
            AppLog.logError(ex)
        }
        return null
    }

    fun interpolatePath(ctx: Context, route: List<GeoPoint>, res: Double): String? {
        try {
            // The route is sent as an encoded polyline, URL-encoded as the "gpoly" form value, with
            // the requested spacing as "res".
            val routeString = getRouteEncoder().encodePolyline(route)
            // res is appended as Kotlin formats a Double; for example, 10.0 gives "res=10.0".
            val data = "gpoly=" + URLEncoder.encode(routeString, "UTF-8") + "&res=" + res
            // When the base-address setting is present, the request goes to "<base>/interpolate";
            // otherwise it goes to a fixed default endpoint.
            return postRequest(ctx, serviceBaseUrl(ctx)?.let { "$it/interpolate" } ?: "https://203.0.113.10:8443/map_web/json/InterpolatePath", data)
        } catch (ex: Exception) {
            AppLog.logError(ex)
        }
        return null
    }

    /**
     * Perform a simple POST call.
     */
    fun postRequest(ctx: Context, url: String, request: String): String? {
        var httpConnection: HttpURLConnection? = null
        try {
            httpConnection = openConnection2(ctx, url)
            // The method and doOutput must be set before outputStream is requested, and doOutput
            // is what allows a body to be written.
            httpConnection.requestMethod = "POST"
            httpConnection.doInput = true
            httpConnection.doOutput = true

            val writer = BufferedWriter(OutputStreamWriter(httpConnection.outputStream, "UTF-8"))
            // Closing the writer closes the output stream and finishes the body. This must happen
            // before responseCode is read, because reading it waits for the response.
            writer.use {
                it.write(request)
                it.flush()
            }

            // Any status other than 200 returns null, and the error body is not read.
            if (httpConnection.responseCode != 200) {
                return null
            }

            return BufferedReader(InputStreamReader(httpConnection.inputStream)).use {
                it.readText()
            }
        } catch (ex: Exception) {
            AppLog.logError(ex)
        } finally {
            httpConnection?.disconnect()
        }

        return null
    }
}
