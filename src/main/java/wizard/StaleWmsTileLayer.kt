package wizard

import android.content.Context
import app.track.BoundingBox
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.TiledMapLayer
import java.io.File

/**
 * A special WMS layer used inside the "Add WMS Layer" wizard.
 */
internal class StaleWmsTileLayer : CustomWMSTiledMapLayer() {

    /**
     * Milliseconds since the epoch. Cached tile files modified before this time are treated as
     * expired.
     */
    var lastUpdate = 0L

    init {
        oobTileAssetName = "tile_oob_miberen_sl_white.png"
        // Set at construction, so tiles cached before this layer existed are fetched again.
        lastUpdate = System.currentTimeMillis()
    }

    // A failed preview tile is not requested again.
    override fun getRetryPolicy(): RetryPolicy = RetryPolicy.NoRetry

    fun updateBbox(bbox: BoundingBox) {
        bounds = bbox
    }

    // Tiles written before the last update count as expired.
    override fun isOutdated(
        ctx: Context,
        f: File
    ): Boolean {
        return f.lastModified() < lastUpdate
    }
}
