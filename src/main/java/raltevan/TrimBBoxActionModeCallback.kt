/*
 * Runs the action mode for adjusting a crop rectangle over the map to pick an area to download.
 * Creating the mode takes crop overlay 15 from the overlay manager, seeds it from savedState, and
 * builds the menu. It also switches off feature 8 when that feature is on and the heading is
 * non-zero. The cache-map item packs layer ids, zoom, scale, box and crop rectangle into an intent
 * for CacheMapSpecifyZoomActivity. Destroying the mode removes overlay 15 and re-enables feature 8
 * only if this mode turned it off.
 */
package raltevan

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.MapLayerToggleDialogCallback
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ScreenTileMapView2
import app.overlay.CropOverlay

/**
 * Action mode callback for trimming (or cropping) a bounding box to select an area of the map for download.
 *
 */
class TrimBBoxActionModeCallback(
    private val tileMapActivity: BaseMapActivity, private val savedState: RectF?
) : ActionMode.Callback {

    /**
     * Resolved once at construction; when null, onCreateActionMode returns false and the mode does
     * not start.
     */
    private val overlayManager: OverlayManager? =
        MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(tileMapActivity)
    private val mapView: ScreenTileMapView2 = tileMapActivity.mapView
    /**
     * True only if this mode switched feature 8 off, so onDestroyActionMode restores it only then
     * and otherwise leaves it as found.
     */
    private var rotationDisabledByMode = false
    /**
     * Assigned in onCreateActionMode; the cache-map and reset handlers rely on it.
     */
    private lateinit var trimBBoxOverlay: CropOverlay

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MM_TRIM_BBOX_SAVE -> {
                tileMapActivity.getMapEventHandler()?.finishTrimBox()
                return true
            }

            MM_TRIM_BBOX_CFG_START_ACTIVITY -> {
                // Without an overlay manager, the click is reported as not handled.
                val manager = overlayManager ?: return false

                val bbox = (manager.getOverlay(15) as? CropOverlay)?.getBoundingBox()
                val layer = mapView.tiledMapLayer

                // If the box or the tiled layer is missing, nothing is started, but the click
                // still counts as handled.
                if (bbox != null && layer != null) {
                    val intent =
                        Intent(tileMapActivity, CacheMapSpecifyZoomActivity::class.java)
                    val layerId = layer.id
                    intent.putExtra("tcId", layerId)
                    // The overlay id is put in the intent only when a tiled overlay exists.
                    val ovrlId = mapView.tiledOverlay?.id
                    if (ovrlId != null) {
                        intent.putExtra("overlayId", ovrlId)
                    }
                    intent.putExtra("zoomStart", mapView.zoomLevel)
                    intent.putExtra("bboxString", bbox.toCsv())
                    intent.putExtra("baseScale", mapView.baseScale)
                    intent.putExtra("trimBBoxState", trimBBoxOverlay.getCropRect())

                    // The trim mode is finished before the download activity starts.
                    tileMapActivity.getMapEventHandler()?.finishTrimBox()
                    tileMapActivity.startActivity(intent)
                }
                return true
            }

            MM_TRIM_BBOX_INIT -> {
                val r = tileMapActivity.resources

                val trimBoxOffset = r.getDimension(R.dimen.trim_box_offset)
                val zoomControlReserve = r.getDimension(R.dimen.zoom_control_reserve)

                // Example: with an offset of 16 and a reserve of 48, both in pixels from
                // getDimension, the rect gets left 64 and 16 on the other three sides.
                trimBBoxOverlay.setCropRect(
                    left = trimBoxOffset + zoomControlReserve,
                    top = trimBoxOffset,
                    right = trimBoxOffset,
                    bottom = trimBoxOffset
                )
                // Redraws so the reset rectangle appears at once.
                mapView.redrawWithOverlays()


                return true
            }
        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val manager = overlayManager ?: return false

        trimBBoxOverlay = manager.getOverlay(15) as CropOverlay

        if (savedState != null) {
            trimBBoxOverlay.setInitialRect(savedState)
        }

        menu.add(0, MM_TRIM_BBOX_CFG_START_ACTIVITY, 0, R.string.cache_map)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MM_TRIM_BBOX_INIT, 0, R.string.reset_trim_box)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Turn off map rotation while trimming if the map is currently rotated.
        rotationDisabledByMode =
            mapView.isFeatureEnabled(8) && mapView.heading != 0.toFloat()
        // Example: feature 8 on with heading 30 gets disabled; with heading 0 or the feature
        // already off, nothing changes and the flag stays false.
        if (rotationDisabledByMode) {
            mapView.setFeatureEnabled(8, false)
            tileMapActivity.updateNorthUpButton()
        }
        tileMapActivity.showToolbarHint()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Removing overlay 15 and redrawing takes the crop rectangle off the map.
        overlayManager?.removeOverlay(15)

        tileMapActivity.invalidateOptionsMenu()
        mapView.redrawWithOverlays()

        // Clears the mode reference held by the map event handler.
        tileMapActivity.getMapEventHandler()?.setTrimBoxActionMode(null)

        if (rotationDisabledByMode) {
            mapView.setFeatureEnabled(8, true)
            tileMapActivity.updateNorthUpButton()
        }
        tileMapActivity.applyToolbarInsets()
    }

    /**
     * Returning false means the menu built in onCreateActionMode is left unchanged.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    companion object {
        private const val MM_TRIM_BBOX_SAVE = 101
        private const val MM_TRIM_BBOX_CFG_START_ACTIVITY = 102
        private const val MM_TRIM_BBOX_INIT = 103
    }
}
