/*
 * Shows a stored offline tile download on a preview map and lets the user delete it. onCreateView
 * reads the download id from the arguments, loads its record and map layer, and configures the
 * child preview fragment with the area, track or route plus a text description. If any of these
 * steps fails, the preview falls back to the default config. The task client is built in onResume
 * and unbound in onPause, and the delete button hands the task to that client. Zoom changes
 * reported by the preview show a warning whenever the zoom leaves the download's range.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.geo.GeoMath
import app.geo.ViewAnimations
import app.layers.BulkDownloadStore
import app.layers.RouteStore
import app.layers.TrackRepository
import app.lrt.DeleteBulkDownloadTask
import app.lrt.LongRunningTaskClient
import kotlin.math.min

/**
 * Fragment to show and eventually delete an offline area.
 */
class DeleteDownloadFragment : Fragment(), TileMapPreviewFragment.ZoomListener, LongRunningTaskClient.ConnectionCallback  {

    companion object {}

    /**
     * The child map fragment from the layout, assigned in onCreateView before any other use.
     */
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    /**
     * Set only when the id argument matches a stored download; while it is null, the button click
     * and zoom changes do nothing.
     */
    private var bulkDownloadInfo: BulkDownloadStore.BulkDownloadInfo? = null

    /**
     * Rebuilt in every onResume; while it is null, startDeleteTask runs nothing.
     */
    private var client: LongRunningTaskClient? = null

    private lateinit var tvWarning: TextView

    private lateinit var errorContainer: View
    private lateinit var tvError: TextView
    private lateinit var btResolveError: Button

    private fun showError(msg: String) {
        tvError.text = msg
        errorContainer.visibility = View.VISIBLE
    }

    /**
     * The range is inclusive: with fromZoom 10 and toZoom 14, zoom 9 or 15 shows the warning, and
     * 10 through 14 fades it out.
     */
    override fun onZoomChanged(newZoom: Int) {
        val bdi = bulkDownloadInfo ?: return
        val ctx = requireContext()
        if (newZoom > bdi.toZoom || newZoom < bdi.fromZoom) {
            tvWarning.text = "${getString(R.string.zoom_out_of_range)} !"
            ViewAnimations.showWithAnimation(ctx, tvWarning)
        } else {
            ViewAnimations.fadeOut(ctx, tvWarning)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_delete_download, container, false)

        mapPreviewFrag = childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
        mapPreviewFrag.setToggleVisible(false)

        val ctx = requireContext()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val sizePoint = Point()
        wm.defaultDisplay.getSize(sizePoint)
        // The shorter screen side is used for both map width and height, so on a 1080 x 1920
        // screen the box is fitted into a 1080 px square.
        val mapViewSize = min(sizePoint.x, sizePoint.y)

        val tvTileDescription = v.findViewById(R.id.tv_tile_description) as TextView
        val tvMinMax = v.findViewById(R.id.tv_min_max) as TextView

        tvWarning = v.findViewById(R.id.tv_warning)

        errorContainer = v.findViewById(R.id.container_error)
        tvError = v.findViewById(R.id.tv_error)
        btResolveError = v.findViewById(R.id.bt_delete)
        // The click starts a delete only once a download record has been loaded.
        btResolveError.setOnClickListener {
            bulkDownloadInfo?.let {
                startDeleteTask(it)
            }
        }

        var hasValidArgs = false
        val args = arguments
        // The labeled run block lets a missing record leave early with return@argsBlock while the
        // fallback check below still runs.
        if (args != null && args.containsKey("_id")) run argsBlock@{
            val id = args.getLong("_id")
            val store = BulkDownloadStore.getInstance(ctx)
            // If the id matches no stored download, the view is still returned and the default map
            // config is applied below.
            val bdi: BulkDownloadStore.BulkDownloadInfo = store.getDownload(id) ?: return@argsBlock

            bulkDownloadInfo = bdi

            val mapLayer = store.findMapLayer(ctx, bdi)

            // A missing layer shows the error panel and leaves hasValidArgs false, so the default
            // map config is applied.
            if (mapLayer == null) {
                btResolveError.setText(R.string.resolve_error)
                showError("${getString(R.string.layer_not_found)}\n${getString(R.string.layer_not_found_hint)}")
            } else {
                val bb = bdi.bbox!!
                val center = bb.getCenter()

                // The zoom is computed so the download's box fits the square view, with the
                // download's baseScale and toZoom passed to GeoMath.zoomForBox.
                val zoom = GeoMath.zoomForBox(bb, mapViewSize, mapViewSize, bdi.baseScale, bdi.toZoom)
                val mapCfg = TileMapPreviewFragment.MapInitConfig(mapLayer, center.latitude, center.longitude, zoom, true, true, true).apply {
                    showZoomAnimation = false
                }
                mapPreviewFrag.applyConfig(ctx, mapCfg)

                // The description starts with the download's name, or is empty when it has none.
                val tvd = StringBuilder(bdi.name ?: "")

                // Any other type adds only the name. track_min and route_min append a newline, the
                // localized type label, a space and the item's name.
                when (bdi.type) {
                    "bbox" -> mapPreviewFrag.fitBBoxWithMask(bb)
                    "track_min" -> {
                        val tm = TrackRepository.TrackManagerFactory.get(ctx)
                        val track = tm.loadTrack(bdi.itemId)
                        // loadTrack must return a track for the stored itemId, or the non-null
                        // assertion throws.
                        mapPreviewFrag.showTrack(track!!, false)
                        tvd.append("\n")
                        tvd.append(getString(R.string.track))
                        if (track.trackInfo != null) {
                            tvd.append(" ")
                            tvd.append(track.trackInfo?.name ?: "")
                        }
                    }
                    "route_min" -> {
                        // The route is drawn asynchronously, while its name is read directly from
                        // RouteStore and must be found.
                        mapPreviewFrag.showRouteAsync(bdi.itemId, true)
                        val route = RouteStore.getInstance(ctx).getRouteInfo(bdi.itemId)
                        tvd.append("\n")
                        tvd.append(getString(R.string.route))
                        tvd.append(" ")
                        tvd.append(route!!.name)
                    }
                }

                tvTileDescription.text = tvd.toString()

                tvMinMax.text = "${getString(R.string.zoom_levels)} ${bdi.fromZoom} - ${bdi.toZoom}"

                (activity as AppCompatActivity).supportActionBar?.subtitle = mapLayer.getLabel(ctx)

                hasValidArgs = true
            }
        }
        if (!hasValidArgs) {
            // The default config is applied when arguments or the id are missing, the download was
            // not found, or the layer was not found.
            mapPreviewFrag.applyDefaultConfig(requireActivity())
        }
        return v
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the client built in onResume, so each pause releases the client of the
        // last resume.
        client?.unbind()
    }

    override fun onResume() {
        super.onResume()

        val act = requireActivity()

        client = LongRunningTaskClient(act, null, this)
    }

    override fun onConnected() {
        // do nothing
    }

    /**
     * Runs the delete as a long-running task with a dialog through the current client.
     */
    private fun startDeleteTask(bdi: BulkDownloadStore.BulkDownloadInfo) {
        val act = requireActivity()
        val task = DeleteBulkDownloadTask(act, bdi, null)
        client?.runWithDialog(act, parentFragmentManager, task, true)
    }
}
