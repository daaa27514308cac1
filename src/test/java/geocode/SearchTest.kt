/*
 * Runs the app's search repository against stub geocoder servers, the device Geocoder and a
 * coordinate plugin, and checks the results each provider returns. Before each test the shadow
 * connectivity manager reports Wi-Fi on the active network and the stub servers start; after each
 * test they stop. The search helper merges every provider group into one flat result list. One
 * test also opens the result list activity and follows a result to its tag dialog, and another
 * calls the reverse geocoding helpers and waits for both answers on the main looper.
 */
package geocode

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.layers.SearchRepository
import app.track.BoundingBox
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.SearchResultFragmentActivity2
import com.miberen.mapapp.geodata.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.miberen.mapapp.MapAppSpecificsLoader
import plugin.CoordinatePlugin
import java.util.Locale

/**
 * The device's geocoding service as it answers the blocking lookup the app makes (Robolectric's own
 * ShadowGeocoder only answers the listener form of getFromLocationName, not the one it runs through).
 */
@Implements(Geocoder::class)
class DeviceGeocoder {
    /**
     * Answers the form of getFromLocationName that takes a bounding box and a listener, calling
     * the listener at once with stored places whose feature name starts with the term, capped at
     * max.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, llLat: Double, llLon: Double, urLat: Double, urLon: Double,
                                      listener: Geocoder.GeocodeListener) {
        listener.onGeocode(places.filter { it.featureName.startsWith(name) }.take(max))
    }

    companion object {
        /**
         * Filled by the test before it searches; the shadow reads it on every lookup.
         */
        val places = ArrayList<Address>()
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var servers: List<GeocoderStubServer>

    @Before
    fun startGeocoders() {
        // online over Wi-Fi, so the search also asks the outside geocoders
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marking the active network as Wi-Fi is what lets the search reach the outside providers.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // startBoth returns a list of running stubs, which stopGeocoders stops one by one after
        // each test.
        servers = GeocoderStubServer.startBoth()
    }

    @After
    fun stopGeocoders() {
        servers.forEach { it.stop() }
    }

    /**
     * Searches the whole world box; location is only needed for terms measured from the user, such
     * as bearing and distance, and each provider's results are flattened into one list.
     */
    private fun search(term: String, location: Location? = null) =
        SearchRepository.get(ctx).search(ctx, term, BoundingBox.world(), location).flatMap { it.results }

    @Test
    fun searchesPlacesCoordinatesAndBearingsAcrossTheProviders() {
        val places = search("Parque Central")
        // On failure the message lists the providers that answered.
        assertTrue(places.map { it.provider }.toString(), places.any { it.provider == "photon.komoot.io" && it.name.startsWith("Parque Central") })
        assertTrue(places.any { it.provider == "OSM Nominatim" && it.description == "leisure, park" })

        // The first number is read as latitude and the second as longitude, so -84.0787 must come
        // back as the longitude.
        val coords = search("9.9335 -84.0787").single { it.provider == "Coordinate Lat/Lon" }
        assertEquals(-84.0787, coords.longitude, 1e-9)
        assertEquals("1", coords.label)
        // Formats a point as MGRS and searches it back; the result must land within 0.001° of the
        // starting latitude.
        val mgrs = search(app.geo.MgrsConverter().format(9.9335, -84.0787)).single { it.provider == "MGRS" }
        assertEquals(9.9335, mgrs.latitude, 0.001)
        // two digits a side: the kilometre square by the Eiffel Tower
        val square = search("31UDQ4811").single { it.provider == "MGRS" }
        assertEquals(48.850, square.latitude, 0.01)
        assertEquals(2.291, square.longitude, 0.01)
        // "bearing distance" from where the user is: 1000 m north
        val here = Location("gps").apply { latitude = 9.9; longitude = -84.0 }
        // 1000 m due north is about 0.009° of latitude at roughly 111 km per degree, so 9.9
        // becomes about 9.909.
        val north = search("0 1000", here).first { it.category == "Coordinate" && it.provider == "GEOAPP" }
        assertEquals(9.909, north.latitude, 0.001)
        // the terms that found something are offered again
        val sug = SearchRepository.get(ctx).suggest(ctx, "Parq")
        // suggest returns a cursor; the prefix "Parq" must give back the full term searched
        // earlier, in the "term" column.
        assertTrue(sug.moveToFirst())
        assertEquals("Parque Central", sug.getString(sug.getColumnIndex("term")))
    }

    @Test
    fun aResultsTagsOpenFromTheResultListAndAreDrawn() {
        // Adds two tags, leisure and name, to each result of this search before the result list
        // opens.
        search("Parque Central").forEach { it.extras += mapOf("leisure" to "park", "name" to it.name) }
        val act = Robolectric.buildActivity(SearchResultFragmentActivity2::class.java, Intent().putExtra("title", "Parque Central")).setup().get()
        val lv = act.findViewById<ViewGroup>(android.R.id.list)
        // Waits until the list shows more than one row before looking for a visible tvMore view to
        // press.
        idleUntil { lv.childCount > 1 }
        (0 until lv.childCount).mapNotNull { lv.getChildAt(it).findViewById<View>(R.id.tvMore) }.first { it.isShown }.performClick()
        idleUntil { act.supportFragmentManager.findFragmentByTag("dialog") != null }
        val rv = act.supportFragmentManager.findFragmentByTag("dialog")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Two rows, one for each tag added above.
        idleUntil { rv.childCount == 2 }
        // both tags are drawn
        assertEquals(2, (0 until rv.childCount).count { rv.getChildAt(it).run { isShown && width > 0 && height > 0 } })
    }

    @Test
    fun reverseGeocodesThroughPhotonAndNominatim() {
        var photon: String? = null
        var nominatim: String? = null
        ReverseGeocodingHelper.reverseGeocodePhoton(ctx, 9.9336, -84.0771) { photon = it }
        ReverseGeocodingHelper.reverseGeocodeNominatim(ctx, 9.9336, -84.0771) { nominatim = it }
        // The callbacks are posted to the main looper, so it is idled every 20 ms until both
        // strings arrive or 10 seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while ((photon == null || nominatim == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Photon's answer lacks the place name that Nominatim's answer starts with.
        assertEquals("Avenida 2 1, Catedral, San José, Costa Rica", photon)
        assertEquals("Teatro Nacional, Avenida 2 1, Catedral, San José, Costa Rica", nominatim)
    }

    @Test
    @Config(shadows = [DeviceGeocoder::class])
    fun searchesThroughTheDevicesGeocoder() {
        DeviceGeocoder.places += Address(Locale.US).apply {
            featureName = "Volcán Irazú"; setAddressLine(0, "Volcán Irazú, Cartago, Costa Rica"); latitude = 9.979; longitude = -83.852
        }
        // The device geocoder's results come under the "Google Geocoder" provider, named from the
        // address's first line.
        val hit = search("Volcán Irazú").single { it.provider == "Google Geocoder" }
        assertEquals("Volcán Irazú, Cartago, Costa Rica", hit.name)
        assertEquals(-83.852, hit.longitude, 1e-9)
    }

    @Test
    fun searchesThroughARegisteredCoordinatePlugin() {
        // a plugin reading its own grid notation "GRID lat/lon" in hundredths of a degree
        val plugin = object : CoordinatePlugin {
            override fun isDisabled() = false
            override fun isAvailable() = true
            override fun getLabel(ctx: Context) = "Grid"
            override fun parse(term: String, latLon: DoubleArray): Boolean {
                val m = Regex("GRID (-?\\d+)/(-?\\d+)").matchEntire(term) ?: return false
                latLon[0] = m.groupValues[1].toDouble() / 100
                latLon[1] = m.groupValues[2].toDouble() / 100
                return true
            }
        }
        val registry = MapAppSpecificsLoader.getSpecifics(ctx).getTileCache(ctx)
        registry.register(plugin)
        // the repository gathers the plugins when it opens
        SearchRepository.reset()
        try {
            val hit = search("GRID 993/-8407").single { it.provider == "Grid" }
            assertEquals(9.93, hit.latitude, 1e-9)
            assertEquals(-84.07, hit.longitude, 1e-9)
            assertEquals("Coordinate", hit.category)
        } finally {
            // Closing the registry and resetting again keeps the plugin out of later searches.
            registry.close()
            SearchRepository.reset()
        }
    }
}
