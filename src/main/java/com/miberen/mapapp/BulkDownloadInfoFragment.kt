/*
 * Displays one stored bulk tile download: its layer name, date, zoom range, bounding box,
 * progress, size and cache path, plus a map preview set up from the box. onCreate resolves the
 * record from the blk_id argument before onCreateView reads it. The same record drives the menu:
 * the coverage action is always present, and the restart action is visible only while the download
 * is incomplete. If no record is found, the view stays unfilled and menu taps fall through to the
 * superclass.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.track.GeoPoint
import app.layers.BulkDownloadStore
import app.layers.BulkDownloadStore.BulkDownloadInfo
import app.geo.DateFormatter
import app.geo.UnitFormatter

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Shows details of one particular [BulkDownloadInfo] instance.
 *
 */
class BulkDownloadInfoFragment : Fragment() {

    companion object {}

    private val percentFormat = NumberFormat.getPercentInstance()
    /**
     * US symbols keep the decimal separator a dot in every locale, with up to three fraction
     * digits; for example, 48.137154 becomes 48.137.
     */
    private val coordFormat = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))

    private var info: BulkDownloadInfo? = null

    /**
     * Resolve the selected bulk download entry and enable toolbar actions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // -1 marks a missing arguments bundle, in which case info stays null.
        val blkId = arguments?.getLong("blk_id") ?: -1L
        if (blkId != -1L) {
            info = BulkDownloadStore.get(requireContext()).getDownload(blkId)
        }
    }

    /** Add optional actions for coverage visualization and restart workflows. */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(0, 1, 0, R.string.cache_coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, R.string.restart_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    /**
     * Render the selected bulk download details and map preview.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.frag_bulk_download_info, container, false)

        val info = this.info
        if (info != null) {

            val ctx = requireContext()

            activity?.title = info.tcName

            view.findViewById<TextView>(R.id.tv_tc_name).text = info.tcName
            view.findViewById<TextView>(R.id.tv_date).text = DateFormatter(ctx).formatDate(info.timestamp)
            view.findViewById<TextView>(R.id.tv_name3).text = info.name

            val tvTileCache = view.findViewById<TextView>(R.id.tv_tile_cache)
            view.findViewById<TextView>(R.id.tv_zoom_range).text = "${info.fromZoom} - ${info.toZoom}"

            val corner = GeoPoint()
            // One GeoPoint is filled with the north-west corner and formatted, then overwritten
            // with the south-east corner; with no bbox it keeps its initial values.
            info.bbox?.getNorthWest(corner)

            var s =
                "N ${coordFormat.format(corner.latitude)}, W ${coordFormat.format(corner.longitude)}\n"

            info.bbox?.getSouthEast(corner)
            s += "S ${coordFormat.format(corner.latitude)}, E ${coordFormat.format(corner.longitude)}"

            view.findViewById<TextView>(R.id.tv_bbox).text = s

            // Already existing files count as done: 30 downloaded plus 20 existing out of 200
            // gives 0.25, shown as "50 / 200 (25%)" in the locale's percent format.
            val proz =
                (info.filesDownloaded + info.filesExisting).toDouble() / info.filesOverall.toDouble()
            val progressInfo =
                "${(info.filesDownloaded + info.filesExisting)} / ${info.filesOverall} (${percentFormat.format(proz)})"
            view.findViewById<TextView>(R.id.tv_progress).text = progressInfo

            view.findViewById<TextView>(R.id.tv_size).text =
                UnitFormatter.formatBytesText(ctx, info.sizeBytes)

            view.findViewById<TextView>(R.id.tv_cache_path).text = info.tcCachePath

            // The layout must host a TileMapPreviewFragment under this id, otherwise the non-null
            // cast throws.
            val mapFragment =
                childFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
            mapFragment.setToggleVisible(false)
            val point = GeoPoint()
            info.bbox?.getCenter(point)
            val mapLayer = BulkDownloadStore.get(ctx).findMapLayer(
                ctx,
                info
            )
            // Without a matching map layer, the cache-status line is hidden and the preview is
            // left unconfigured.
            if (mapLayer != null) {
                tvTileCache.text = getString(if (mapLayer.isCacheEnabled) R.string.tile_cache_enabled else R.string.tile_cache_disabled)
                // The preview starts at the box center at the lowest downloaded zoom, and
                // fitBBoxWithMask is then applied with the box.
                mapFragment.applyConfig(
                    ctx, TileMapPreviewFragment.MapInitConfig(
                        mapLayer, point.latitude, point.longitude, info.fromZoom, true
                    ).apply {
                        mapMovable = true
                        zoomOnDoubleTap = true
                    }
                )
                info.bbox?.also {
                    mapFragment.fitBBoxWithMask(it)
                }
            } else {
                tvTileCache.visibility = View.GONE
            }
        }
        return view
    }

    /** Launch follow-up actions for coverage maps or interrupted downloads. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The return inside the inline also-lambda leaves the method directly, so the final super
        // call is reached only when info is null.
        info?.also { info ->
            return when (item.itemId) {
                1 -> {
                    startActivity(Intent(activity, CacheCoverageFragmentActivity::class.java).apply {
                        // Each action passes the record id under its own extra key: _id here,
                        // toRestart_blDlInfoId for the restart.
                        putExtra("_id", info.id)
                    })
                    true
                }

                2 -> {
                    startActivity(
                        Intent(activity, BulkDownloadProgressFragmentActivity::class.java).apply {
                            putExtra("toRestart_blDlInfoId", info.id)
                        })
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Hide the restart action when the bulk download already completed. */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Visible only when a record exists and isComplete is false; a null info hides the restart
        // item.
        menu.findItem(2).isVisible = info?.isComplete?.not() == true
    }
}
