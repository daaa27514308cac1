package geocode

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ReverseGeocodingHelper {

    private fun launchReverseGeocode(
        formatter: CoordinateFormatter,
        lat: Double,
        lon: Double,
        cb: (String?) -> Unit
    ) {
        // The lookup runs on the Default dispatcher so the blocking fetch stays off the main
        // thread; the callback always runs on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val address = withContext(Dispatchers.Default) {
                formatter.format(lat, lon)
            }
            // Receives null on any failure because format() catches its own exceptions.
            cb(address)
        }
    }

    /**
     * Query the OSM server for an address based on the given location.
     */
    fun reverseGeocodeNominatim(ctx: Context, lat: Double, lon: Double, cb: (String?) -> Unit) {
        launchReverseGeocode(NominatimReverseGeocoder(ctx), lat, lon, cb)
    }

    /**
     * Query the Photon server for an address based on the given location.
     */
    fun reverseGeocodePhoton(ctx: Context, lat: Double, lon: Double, cb: (String?) -> Unit) {
        launchReverseGeocode(PhotonReverseGeocoder(), lat, lon, cb)
    }
}
