/*
 * Lets the user pick a bulk-downloadable layer and a highest zoom level, estimates how many tiles
 * and bytes a download along a track or route would need, and then starts an OfflineMapTask.
 * onCreateDialog reads arguments and preferences, builds the view and starts a background task
 * that loads the path points into a PathTileWalker. Each estimate then runs on a background
 * thread, with the seek bar and Start button disabled until it finishes. The task client exists
 * from onResume to onPause.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.StatFs
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.geo.UnitFormatter
import app.layers.LayerManager
import app.lrt.LongRunningTaskClient
import kotlin.math.min

class TileDownloadDialog : DialogFragment(), SeekBar.OnSeekBarChangeListener {
    private lateinit var spinner: Spinner
    private lateinit var sbStop: SeekBar
    private lateinit var tvZoomStop: TextView
    private lateinit var tvInfo: TextView

    private var minZoom = 0
    private var maxZoom = 0
    /**
     * Map scale from preferences, default 1, passed both to PathTileWalker and to the download
     * task.
     */
    private var scale = 0f

    /* Type of track/route target. */
    private var type = 0
    /**
     * Read from the "trackOrRouteId" argument; it is 0 when the argument is absent.
     */
    private var trackOrRouteId = 0L

    private var downloadManager: LongRunningTaskClient? = null

    /**
     * Built in the first background task of onCreateDialog. Every estimate needs it, so
     * estimateTiles is first called only after it is set.
     */
    private var stats: PathTileWalker? = null

    /**
     * Filesystem block size in bytes of the cache root directory, used to size estimated tiles in
     * whole blocks.
     */
    private var blockSize = 0
    private var layer: TiledMapLayer? = null
    private var sizeEstimate = 0L
    private var positiveButton: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let { args ->
            type = args.getInt("type", -1)
            trackOrRouteId = args.getLong("trackOrRouteId")
        }

        val appCtx = requireContext().applicationContext
        val cacheRootDir = AppUtils.getCacheRootDir(appCtx)
        blockSize = StatFs(cacheRootDir.absolutePath).blockSize

        /* Get default zoom level as a start for the maxZoom slider. */
        val pm = PreferenceManager.getDefaultSharedPreferences(appCtx.applicationContext)
        val defaultLayerId = pm.getLong("map.layer.id", -1L)
        val defaultZoom = pm.getInt("map.zoom", -1)
        scale = pm.getFloat("map.scale", 1f)

        val layerManager = LayerManager.getInstance(appCtx)
        val layerInfo = layerManager.getLayerInfo(defaultLayerId)
        layer = layerManager.getLayer(appCtx, defaultLayerId)

        minZoom = layer!!.minZoomLevel
        // Start value for the slider is the saved map zoom, capped one below the layer's maximum.
        // For example, a layer maximum of 18 with saved zoom 15 gives 15, and saved zoom 20 gives
        // 17. The saved zoom falls back to -1.
        maxZoom = min(layerInfo!!.maxZoom - 1, defaultZoom)

        // Only base layers (overlay 0) that are not hidden and allow bulk download are offered.
        val layers = layerManager.queryLayerInfos(
            "overlay=? AND hidden!=? AND bulkdownload=?",
            arrayOf("0", "1", "1")
        )

        val myActivity = requireActivity()
        val builder = AlertDialog.Builder(myActivity)

        builder.setTitle(R.string.tile_download)

        val inflater = myActivity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_tile_download, null)
        sbStop = view.findViewById(R.id.seekbar_stop_zoom)
        sbStop.setOnSeekBarChangeListener(this)
        tvZoomStop = view.findViewById(R.id.tv_zoom_stop)
        tvInfo = view.findViewById(R.id.tv_info)

        spinner = view.findViewById(R.id.spinner)
        spinner.adapter = ArrayAdapter(appCtx, android.R.layout.simple_spinner_item, layers)
        // indexOfFirst yields -1 when the default layer is not among the offered layers.
        spinner.setSelection(layers.indexOfFirst { it.id == layerInfo.id })

        sbStop.max = layerInfo.maxZoom - 1
        // Slider progress is zoom minus one, so progress p stands for zoom p+1, and the maximum
        // progress maps to the layer's maximum zoom.
        sbStop.progress = maxZoom - 1
        tvZoomStop.text = "$minZoom - $maxZoom"

        builder.setView(view)

        builder.setPositiveButton(R.string.start) { _, _ ->
            val tmpLayerId = (spinner.selectedItem as LayerManager.LayerInfo).id
            val bulkDownloadTask =
                OfflineMapTask(activity!!, type, tmpLayerId, minZoom, maxZoom, scale, trackOrRouteId)
            downloadManager!!.runWithDialog(activity!!, fragmentManager!!, bulkDownloadTask, false)
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        // Builds the walker off the main thread, then runs the first estimate from onPostExecute
        // on the main thread.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean {
                val points = OfflineMapTask.loadPoints(activity!!, type, trackOrRouteId)
                stats = PathTileWalker(points, layer!!.tileSize, scale)
                sizeEstimate = stats!!.countTiles(minZoom, maxZoom)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                estimateTiles(minZoom, maxZoom)
            }
        }.execute()


        return builder.create()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume: a new client is created on every resume and unbound on every pause.
        downloadManager?.unbind()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onResume() {
        super.onResume()
        downloadManager = LongRunningTaskClient(activity!!)
    }

    override fun onStart() {
        super.onStart()
        val dlg = dialog as AlertDialog
        positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        // Start stays disabled until an estimate has finished. The button only exists once the
        // dialog is shown, which is why this is done in onStart and not in onCreateDialog.
        positiveButton?.isEnabled = false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress
        when (seekBar) {
            // Accepts a new top zoom only when it is at least two above minZoom. With minZoom 3,
            // progress 4 gives maxZoom 5, while progress 3 snaps the slider back to the previous
            // maxZoom.
            sbStop -> if (progress > minZoom) {
                maxZoom = progress + 1
                tvZoomStop.text = maxZoom.toString()

                estimateTiles(minZoom, maxZoom)
            } else {
                seekBar.progress = maxZoom - 1
            }
        }
    }

    /**
     * Estimate number of tiles to be downloaded.
     */
    @SuppressLint("StaticFieldLeak")
    private fun estimateTiles(minZoom: Int, maxZoom: Int) {
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                tvInfo.setText(R.string.calculating)
                // The slider and Start stay locked until onPostExecute re-enables them with the
                // new result.
                sbStop.isEnabled = false
                positiveButton?.isEnabled = false
            }

            override fun doInBackground(vararg params: Void): String? {
                // Counts from the layer's own minimum zoom up to the chosen maximum.
                val countTiles = stats!!.countTiles(layer!!.minZoomLevel, maxZoom)

                // Each tile is charged its average size in whole blocks plus one block. With
                // integer sizes, an average of 10000 bytes and 4096-byte blocks gives (2+1)*4096 =
                // 12288 bytes per tile, times the tile count.
                val maxSize = (layer!!.averageTileSize / blockSize + 1) * countTiles * blockSize
                return "$countTiles tiles (~${UnitFormatter.formatBytesText(context!!, maxSize)})"
            }

            override fun onPostExecute(result: String) {
                tvInfo.text = result
                sbStop.isEnabled = true
                positiveButton?.isEnabled = true
            }
        }.execute()
    }

    companion object
}
