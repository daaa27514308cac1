package geocode

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.layers.SearchRepository
import app.track.BoundingBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var servers: List<GeocoderStubServer>

    @Before
    fun startGeocoders() {
        // online over Wi-Fi, so the search also asks the outside geocoders
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        servers = GeocoderStubServer.startBoth()
    }

    @After
    fun stopGeocoders() {
        servers.forEach { it.stop() }
    }

    private fun search(term: String, location: Location? = null) =
        SearchRepository.get(ctx).search(ctx, term, BoundingBox.world(), location).flatMap { it.results }

    @Test
    fun searchesPlacesCoordinatesAndBearingsAcrossTheProviders() {
        val places = search("Parque Central")
        assertTrue(places.map { it.provider }.toString(), places.any { it.provider == "photon.komoot.io" && it.name.startsWith("Parque Central") })
        assertTrue(places.any { it.provider == "OSM Nominatim" && it.description == "leisure, park" })

        val coords = search("9.9335 -84.0787").single { it.provider == "Coordinate Lat/Lon" }
        assertEquals(-84.0787, coords.longitude, 1e-9)
        assertEquals("1", coords.label)
        val mgrs = search(app.geo.MgrsConverter().format(9.9335, -84.0787)).single { it.provider == "MGRS" }
        assertEquals(9.9335, mgrs.latitude, 0.001)
        // "bearing distance" from where the user is: 1000 m north
        val here = Location("gps").apply { latitude = 9.9; longitude = -84.0 }
        val north = search("0 1000", here).first { it.category == "Coordinate" && it.provider == "GEOAPP" }
        assertEquals(9.909, north.latitude, 0.001)
        // the terms that found something are offered again
        val sug = SearchRepository.get(ctx).suggest(ctx, "Parq")
        assertTrue(sug.moveToFirst())
        assertEquals("Parque Central", sug.getString(sug.getColumnIndex("term")))
    }

    @Test
    fun reverseGeocodesThroughPhotonAndNominatim() {
        var photon: String? = null
        var nominatim: String? = null
        ReverseGeocodingHelper.reverseGeocodePhoton(ctx, 9.9336, -84.0771) { photon = it }
        ReverseGeocodingHelper.reverseGeocodeNominatim(ctx, 9.9336, -84.0771) { nominatim = it }
        val end = System.currentTimeMillis() + 10_000
        while ((photon == null || nominatim == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Avenida 2 1, Catedral, San José, Costa Rica", photon)
        assertEquals("Teatro Nacional, Avenida 2 1, Catedral, San José, Costa Rica", nominatim)
    }
}
