/*
 * Shows a WMS layer's title and abstract in a legend view, taking them from the capabilities
 * document when online and from a per-layer string cache otherwise. createView binds the views and
 * starts a coroutine. That coroutine calls fetchInfoFromCaps, which either reads the cache or
 * fetches the capabilities, finds the layer and writes it back to the cache. The result fills the
 * text views and decides whether the details button, which opens a dialog for the same URL and
 * layer, is shown.
 */
package app.wms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.AppLog
import app.geo.HtmlText
import app.geo.Md5Hasher
import app.geo.NetworkUtils
import app.geo.optStringOrNull
import com.miberen.mapapp.TileOverlayInfo
import com.miberen.mapapp.StringResourceCache
import org.json.JSONObject
import com.miberen.mapapp.R

/**
 * A `MapLegend` showing a WMS layer's title and (optional) abstract
 * fetched from the WMS capabilities resource.
 *
 * The text values received are cached.
 * If a request to the caps endpoint fails a fallback to the cached values is done.
 *
 * @see StringResourceCache
 */
class WMSCapsFetchingMapLegend(
    private val capsUrl: String,
    private val layerId: String,
) : TileOverlayInfo.ViewItem() {

    /**
     * Only fromJson sets fromCache to true, and toJson does not write it, so a freshly fetched
     * value is never marked as cached.
     */
    data class WMSLayerInfo(val title: String?, val abstract: String?, val fromCache: Boolean = false) {
        companion object {
            fun fromJson(cachedString: String): WMSLayerInfo {
                val json = JSONObject(cachedString)
                return WMSLayerInfo(json.optStringOrNull("title"), json.optStringOrNull("abstract"), fromCache = true)
            }
        }

        fun toJson(): String {
            val json = JSONObject()
            json.put("title", title)
            json.put("abstract", abstract)

            return json.toString()
        }
    }

    /**
     * The URL's MD5 hex plus "#" and the layer id gives each layer of one service its own entry,
     * for example "<hash>#roads" and "<hash>#rivers".
     */
    private val cacheKey = "${Md5Hasher.md5Hex(capsUrl)}#$layerId"
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var btDetails: Button

    /**
     * The three views must be assigned before fetchInfoAsync runs, because its coroutine writes to
     * these lateinit fields.
     */
    override fun createView(ctx: Context, inflater: LayoutInflater, parent: ViewGroup?): View {
        val root = inflater.inflate(R.layout.wms_caps_fetching_map_legend, parent, false)

        tvTitle = root.findViewById(R.id.tv_title)
        tvAbstract = root.findViewById(R.id.tv_abstract)
        btDetails = root.findViewById(R.id.bt_details)
        btDetails.setOnClickListener { v -> onDetailsClick(ctx, v) }

        fetchInfoAsync(ctx)

        return root
    }

    private fun fetchInfoAsync(context: Context) {
        scope.launch {
            val info = fetchInfoFromCaps(context)

            withContext(Dispatchers.Main) {
                // A null result leaves the views as inflated from the layout.
                info?.let { info ->
                    HtmlText.set(tvTitle, info.title)
                    HtmlText.set(tvAbstract, info.abstract)
                    // Cached data appears only when offline or after a failed fetch, so the
                    // details dialog, which needs the network, is hidden then.
                    btDetails.visibility = if (info.fromCache) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * The fetch itself runs on the IO dispatcher, and the result is handled back on the caller's
     * dispatcher.
     */
    private suspend fun fetchInfoFromCaps(context: Context): WMSLayerInfo? {
        if (!NetworkUtils.isOnline(context)) {
            return loadFromCache(context)
        }
            try {
        val result = withContext(Dispatchers.IO) {
            CapabilitiesReader().fetchCapabilities(capsUrl)
        }
                val layer = result?.capability?.findLayer(layerId)
                // A reachable service without this layer yields null without falling back to the
                // cache, and nothing is saved.
                layer ?: return null

                val info = WMSLayerInfo(layer.title, layer.abstractText)
                saveToCache(context, info)

                return info
            } catch (e: Exception) {
                AppLog.logError(e)
                // Any exception from fetching or parsing is logged and treated like being offline.
                return loadFromCache(context)
            }
    }

    private fun loadFromCache(context: Context): WMSLayerInfo? {
        val cached = StringResourceCache.getInstance(context).getValue(cacheKey) ?: return null

        return WMSLayerInfo.fromJson(cached)
    }

    /**
     * This checks the network again at click time, and does nothing if the item has no activity.
     */
    private fun onDetailsClick(ctx: Context, v: View) {
        if (NetworkUtils.isOnline(ctx)) {
            activity?.let {
                WmsCapsInfoDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("capsUrl", capsUrl)
                        putSerializable("layerId", layerId)
                        putBoolean("hideNames", true)
                    }
                }.show(it.supportFragmentManager, "dialog")
            }
        } else {
            Toast.makeText(ctx, R.string.no_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each successful fetch overwrites the earlier entry for this key.
     */
    private fun saveToCache(context: Context, info: WMSLayerInfo) {
        StringResourceCache.getInstance(context).putValue(cacheKey, info.toJson())
    }
}
