/*
 * In onCreate, loads the stored download record named by the "_id" argument. In onCreateView,
 * finds the record's layer, centres the embedded preview map on the area at its first zoom level
 * with the area masked, and starts a count. onZoomChanged walks every tile of the box at one zoom
 * level on the IO dispatcher, checks for each tile's file under the layer's cache path, and shows
 * the stored count, the total and a percentage. If the record, its box or its layer is missing,
 * only the "not found" text is set and the map is not initialised.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.geo.TileWalker
import app.layers.BulkDownloadStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows how much of an offline area (argument "_id") is stored: the area on the map and, for the
 * map's zoom level, how many of the area's tiles are in the tile cache.
 */
class CacheCoverageFragment : Fragment() {

    /**
     * Null when the argument is missing or no record matches; onZoomChanged then returns at once.
     */
    private var info: BulkDownloadStore.BulkDownloadInfo? = null

    private lateinit var tvCoverage: TextView
    private lateinit var mapFragment: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 marks a missing "_id" argument, and no lookup is made for it.
        val id = arguments?.getLong("_id", -1L) ?: -1L
        if (id != -1L) {
            info = BulkDownloadStore.get(requireContext()).getDownload(id)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_cache_coverage, container, false)
        tvCoverage = v.findViewById(R.id.tv_coverage)
        // The cast fails at run time if the layout's preview fragment is of another type.
        mapFragment = childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment

        val ctx = requireContext()
        val bdi = info
        val bbox = bdi?.bbox
        val layer = bdi?.let { BulkDownloadStore.get(ctx).findMapLayer(ctx, it) }
        if (bdi == null || bbox == null || layer == null) {
            tvCoverage.setText(R.string.layer_not_found)
            return v
        }

        // The title falls back to tcName when the record has no name.
        activity?.title = bdi.name ?: bdi.tcName
        val center = bbox.getCenter()
        mapFragment.initMap(ctx, TileMapPreviewFragment.MapInitConfig(layer, center.latitude, center.longitude, bdi.fromZoom, false, true, true))
        mapFragment.showMaskedBBox(bbox)
        // The first count uses fromZoom, the same level the map starts at.
        onZoomChanged(bdi.fromZoom)
        return v
    }

    /**
     * Counts the area's tiles at the given zoom level and how many of them are stored.
     */
    fun onZoomChanged(zoomLevel: Int) {
        val bdi = info ?: return
        val bbox = bdi.bbox ?: return
        val cachePath = bdi.tcCachePath ?: return
        // Skipped when the fragment is not attached, since viewLifecycleOwner and getString below
        // need an attached fragment.
        if (!isAdded) return

        // Launched in the view's lifecycle, so the result is dropped if the view goes away. The
        // visitor's isCancelled returns false, so the walk itself runs to its end.
        viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.IO) {
                var total = 0L
                var stored = 0L
                TileWalker().forEachTile(bbox, zoomLevel, zoomLevel, object : TileWalker.TileVisitor {
                    override fun onTile(x: Long, y: Long, zoom: Int) {
                        total++
                        // Stored tiles lie at <cache>/<zoom>/<x>/<y><ext>[<suffix>].
                        val name = "$zoom/$x/$y${bdi.fileExt ?: ""}${bdi.fileSfx ?: ""}"
                        if (File(cachePath, name).exists()) stored++
                    }

                    override fun onZoomLevel(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

                    override fun onFinish() {}

                    override fun isCancelled(): Boolean = false
                })
                Pair(stored, total)
            }
            val (stored, total) = counts
            // Integer division truncates, so 7 of 9 tiles shows 77. With no tiles the percentage
            // is 0 instead of a division by zero.
            val percent = if (total > 0) stored * 100 / total else 0
            tvCoverage.text = getString(R.string.cache_coverage_at_zoom, zoomLevel, stored, total, percent)
        }
    }
}
