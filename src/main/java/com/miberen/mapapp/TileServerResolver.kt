package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import app.geo.getMessageOrDefault
import org.json.JSONException
import org.json.JSONObject

/**
 * Resolves the tile server URL of a layer by its layer IDs.
 *
 * @param layer The layer whose tile server URL is resolved.
 * @param atlLayerIds The layer IDs to look up.
 * @param fallbackUrl Fallback url to be used in case the resolving goes wrong.
 */
class TileServerResolver private constructor(
    private val layer: TiledMapLayer,
    private val atlLayerIds: Array<String>, private val fallbackUrl: String?
) {

    /**
     * Taken from the first result entry, or from fallbackUrl when resolving fails. Null until
     * then.
     */
    var resolvedUrl: String? = null
        private set
    var resolvedSuffix: String? = null
        private set

    /**
     * Stays true when resolving fails without a fallback URL, including when the server returns an
     * empty result array.
     */
    var isPending = true
        private set

    private val results = ArrayList<TileServerEntry>()

    constructor(tcInfo: TiledMapLayer, atlLayerId: String, fallbackUrl: String?): this(tcInfo, arrayOf(atlLayerId), fallbackUrl)

    /**
     * With a fallback, the layer switches to that URL and resolving counts as done. The error is
     * still reported, with the fallback code. Without a fallback, the layer is left unchanged.
     */
    private fun reportError(callback: TiledMapLayer.LayerListener, errMsg: String?) {
        val errCode =
            if (fallbackUrl != null) {
                resolvedUrl = fallbackUrl
                layer.setBaseUrl(fallbackUrl)
                isPending = false
                TiledMapLayer.LayerListener.LayerErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK
            } else {
                TiledMapLayer.LayerListener.LayerErrorCode.ERR_UNKNOWN
            }
        callback.onLayerError(layer, errCode, errMsg)
        (layer as? IAtlTileCacheInfo)?.onTileServerResolveFailed(errMsg)
    }

    /**
     * Resolve the tile server.
     */
    fun resolve(ctx: Context, callback: TiledMapLayer.LayerListener): Boolean {
        // A tile server set in the preferences serves every layer below <base>/<layer id>/.
        val localBase = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_TILE_SERVER, null)
        if (!localBase.isNullOrBlank()) {
            val url = localBase.trimEnd('/') + "/" + atlLayerIds[0] + "/"
            resolvedUrl = url
            layer.setBaseUrl(url)
            (layer as? IAtlTileCacheInfo)?.onTileServerResolved()
            isPending = false
            callback.onLayerInitialized(layer, null)
            return true
        }

        // Without consent no request is sent, and a retryable network error is reported.
        if (!MiberenWebUtils.isConsentGiven(ctx)) {
            callback.onLayerError(layer, TiledMapLayer.LayerListener.LayerErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        val reqUrl = MiberenWebUtils.buildLayerParams(ctx, *atlLayerIds)
        MiberenWebUtils.fetchAsyncFromTC(ctx,
            reqUrl,
            {
                try {
                    val resultArray = it.getJSONArray("result")
                    // An empty array is reported as an error, and the fallback applies if set.
                    if (resultArray.length() > 0) {
                        var arrElem: JSONObject
                        var tsUrl: String
                        var suffix: String?
                        for (i in 0 until resultArray.length()) {
                            arrElem = resultArray.getJSONObject(i)
                            tsUrl = arrElem.getString("tsUrl")
                            suffix = if (arrElem.has("suffix")) arrElem.getString("suffix") else null

                            // The first entry becomes the active base URL. All entries, including
                            // the first, are kept in results.
                            if (i == 0) {
                                resolvedUrl = tsUrl
                                layer.setBaseUrl(tsUrl)
                                resolvedSuffix = suffix
                            }

                            results.add(TileServerEntry(arrElem, tsUrl, suffix))
                        }

                        (layer as? IAtlTileCacheInfo)?.onTileServerResolved()
                        isPending = false
                        callback.onLayerInitialized(layer, null)
                    } else {
                        reportError(callback, ctx.getString(R.string.error_occurred))
                    }
                } catch (e: JSONException) {
                    // A parse error part way through keeps the entries added so far. It can also
                    // leave resolvedUrl set from the first entry unless a fallback replaces it.
                    reportError(callback, e.getMessageOrDefault())
                }
            },
            object : ErrorListener {
                override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
                    reportError(callback, msg ?: ctx.getString(R.string.error_occurred))
                }
            })

        // Always true. The outcome arrives only through the callback.
        return true
    }

    companion object {
        /** Preference: base address of a tile server that serves all resolved layers. */
        const val PREF_TILE_SERVER = "tile_server_base_url"
    }

    class TileServerEntry(
        private val result: JSONObject,
        private val baseUrl: String,
        private val urlSuffix: String?
    )
}
