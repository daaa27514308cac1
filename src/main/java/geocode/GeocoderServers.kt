package geocode

/**
 * Where the Photon and Nominatim lookups go. Both point at this machine, where the stand-in
 * geocoder (stubs/geocode/GeocoderStubServer) answers on these ports.
 */
object GeocoderServers {

    /** Base address of the Photon server (search: /api, reverse: /reverse). */
    @Volatile
    var photonBaseUrl = "http://127.0.0.1:2322"

    /** Base address of the Nominatim server (search: /search, reverse: /reverse). */
    @Volatile
    var nominatimBaseUrl = "http://127.0.0.1:8088"
}
