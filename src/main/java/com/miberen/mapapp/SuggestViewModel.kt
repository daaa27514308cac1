/*
 * Fetches map search suggestions near a coordinate and publishes them as LiveData. checkListUpdate
 * runs the request and JSON parsing on the IO dispatcher, then sets the flags and the list on the
 * main thread. getSuggestions exposes the list to observers.
 */
package com.miberen.mapapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.geo.GeoMath
import app.geo.TextFetcher
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SuggestViewModel : ViewModel() {

    private val suggestions = MutableLiveData<List<MapSearchResult>>()
    private var loading = false
    private var updated = false
    private val httpClient = TextFetcher()

    fun checkListUpdate(lat: Double, lon: Double) {
        // A fetch that is in flight or already done turns later calls into no-ops.
        if (updated || loading) return

        loading = true
        viewModelScope.launch(Dispatchers.Main) {
            val result = runCatching { withContext(Dispatchers.IO) {
                val result = mutableListOf<MapSearchResult>()
                val url = "https://maps.example/mfi/searchMFM?lat=${GeoMath.formatCoords(lat)}&lon=${GeoMath.formatCoords(lon)}"
                val json = httpClient.fetch(url).result
                // A null body gives an empty list, not a failure.
                json?.let {
                    val resultsJA = JSONObject(it).getJSONArray("results")
                    for (i in 0 until resultsJA.length()) {
                        val jo = resultsJA.getJSONObject(i)
                        // Entries for which fromJson returns null are skipped.
                        MapSearchResult.fromJson(jo)?.let { mapSearchResult ->
                            result.add(mapSearchResult)
                        }
                    }
                }
                result
            } }.getOrElse {
                loading = false
                return@launch
            }
            // An empty result keeps the earlier value but still sets updated, so no further fetch
            // happens.
            if (result.isNotEmpty()) {
                suggestions.value = result
            }
            updated = true
            loading = false
        }
    }

    fun getSuggestions(): MutableLiveData<List<MapSearchResult>> = suggestions
}
