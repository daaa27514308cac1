package com.miberen.mapapp

/**
 * A layer whose tile server address is resolved at run time by [TileServerResolver].
 */
interface IAtlTileCacheInfo {

    /** The resolver has set the layer's base URL. */
    fun onTileServerResolved()

    /** Resolving failed; the resolver may have set a fallback URL. */
    fun onTileServerResolveFailed(errMsg: String?)

    fun isResolved(): Boolean
}
