package app.overlay

import com.miberen.mapapp.TileFileInfo

/**
 * Filter providing custom logic to accept or reject tiles.
 */
interface TileFilter {

    /**
     * Accept or reject the [tile].
     * @param tile The tile to process.
     * @return True for accepting the tile, false to reject it.
     */
    fun accept(tile: TileFileInfo): Boolean
}
