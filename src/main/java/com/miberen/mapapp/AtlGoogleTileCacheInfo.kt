/*
 * Builds Google-style tile URLs by appending x, y and zoom query parameters, and optionally the
 * device language, to the inherited baseUrl. The three nested classes each fix a label, cache
 * name, image extension, max zoom and id. All of them are non-cacheable, non-overlay layers
 * without a fallback URL, and they show the same inflated info layout.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Locale

/**
 * Base class for all Google based tile cache infos.
 *
 */
open class AtlGoogleTileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    atlId: String,
    private val appendLangAttr: Boolean
) : AtlTileCacheInfo(
    labelResId,
    localCacheName,
    imgFileExt,
    maxZoomLevel,
    false,
    atlId
) {

    /**
     * Read once when the layer is constructed, so a later change of the default locale does not
     * reach layers that already exist.
     */
    private val language: String = Locale.getDefault().language

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // The base URL must already end where the query parameters start, because x is appended
        // directly; e.g. tx=3, ty=5, zoom 4 gives base + "x=3&y=5&z=4", followed by "&hl=" and the
        // language when appendLangAttr is set.
        val baseUrl = baseUrl ?: return null
        val sb = StringBuilder(baseUrl)
        sb.append("x=$tx&y=$ty&z=$zoomLevel")
        if (appendLangAttr)
            sb.append("&hl=$language")
        return sb.toString()
    }

    override fun createInfoView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.google_tile_cache_info, container, false)
    }

    override val hasInfoView: Boolean
        get() = true

    class GSatTC : AtlGoogleTileCacheInfo(R.string.google_satellite, "gsat", ".jpeg", 19, "gst", false)

    class GTerrTC : AtlGoogleTileCacheInfo(R.string.google_terrain, "gterrain", ".jpg", 15, "gtr", true)

    class GRoadTC : AtlGoogleTileCacheInfo(R.string.google_road, "groad", ".png", 17, "grd", true)
}
