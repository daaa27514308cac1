/*
 * Lets the user pick a zoom range and a layer for downloading the tiles of a bounding box, with
 * the layer ids, box, start zoom and scale read from the launching intent. Each time the range
 * settles, a background coroutine counts the box's tiles. The count times the selected layer's
 * average tile size is compared with the free space under the tile cache root, and that decides
 * whether the download button is enabled. The download path goes through a network check whose
 * dialog answer returns via onPositive. The task client and network receiver are created in
 * onResume and released in onPause.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import app.dialog.AlertDialogFragment
import app.track.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.lrt.LongRunningTaskClient
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.NetworkChangeReceiver
import app.geo.TileWalker
import app.geo.UnitFormatter
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Screen to choose the range of zoom levels and the layer for which the area
 * of a bounding box should be downloaded.
 */
class CacheMapSpecifyZoomActivity : BaseActivity(),
    LongRunningTaskClient.ConnectionCallback,
    NetworkChangeReceiver.Listener, AlertDialogFragment.Callback {

    private var blockSize: Long = 0L
    private var usableSpaceBytes: Long = 0L

    /**
     * Recreated on every onResume and unbound in onPause, so it is null until the first resume.
     */
    private var taskClient: LongRunningTaskClient? = null
    private var connectivityMonitor: NetworkChangeReceiver? = null

    /**
     * One counter is shared by all count jobs. Its cancelled flag is cleared before each count and
     * set when the activity is gone once a count ends.
     */
    private val tileCounter: TileWalker = TileWalker()
    /**
     * The latest count coroutine. A new count cancels and joins this one first, so two counts
     * never run on tileCounter at once.
     */
    private var countJob: Job? = null
    /**
     * Only carried through to the area map in openAreaMap.
     */
    private var trimBBox: RectF? = null

    /**
     * Measured once in onCreate and not refreshed on resume. Every space estimate is compared
     * against this value.
     */
    private var freeSpaceBytes: Long = 0L

    /**
     * When true, the low end of the range is fixed at zoomStart and the seek bar moves only its
     * high thumb. When false, both thumbs move.
     */
    private var startAtMapZoom: Boolean = false

    private var downloadAllowed: Boolean = true

    // UI elements

    private lateinit var description: TextView
    private lateinit var seekBar: SegmentsSeekbar
    private lateinit var lavTileCount: InlineLabelAndValueView
    private lateinit var lavSpaceNeeded: InlineLabelAndValueView
    private lateinit var lavFreeSpace: InlineLabelAndValueView
    private lateinit var lavNetwork: InlineLabelAndValueView

    private lateinit var cbOverwrite: CheckBox
    private lateinit var rbBaseLayer: RadioButton
    private lateinit var rbTiledOverlay: RadioButton

    private lateinit var cancelButton: Button
    private lateinit var downloadButton: Button

    private lateinit var mapViewFragment: AnimatedMapViewFragment

    // Data
    private var baseLayer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null
    private var selectedLayer: TiledMapLayer? = null

    /**
     * Without a box, updateUIForToZoomLevel stores zoomEnd and returns before counting, so the
     * labels and button keep their earlier state.
     */
    private var bbox: BoundingBox? = null
    private var baseScale = 0f

    /**
     * zoomStart comes from the intent. zoomEnd is the high end of the range and is rewritten by
     * onResume, onRelease and updateUIForToZoomLevel.
     */
    private var zoomStart = 0
    private var zoomEnd = 0

    private var tileCacheDir: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // Every extra is optional. A missing key leaves its field at its default: null layers,
        // zoom 0, scale 0.
        intent.extras?.also { extras ->
            val lm = LayerManager.getInstance(this)

            if (extras.containsKey("tcId")) {
                val tci = extras.getLong("tcId")
                baseLayer = lm.getLayer(this, tci)
                // Only the base layer's projection is given to the tile counter. Selecting the
                // overlay does not change it.
                baseLayer?.projection?.apply {
                    tileCounter.setProjection(this)
                }
            }
            if (extras.containsKey("overlayId")) {
                val tci = extras.getLong("overlayId")
                overlayLayer = lm.getLayer(this, tci)
            }
            if (extras.containsKey("bboxString")) {
                val bboxStr = extras.getString("bboxString")
                bbox = BoundingBox.FACTORY.parse(bboxStr)
            }
            if (extras.containsKey("zoomStart")) {
                zoomStart = extras.getInt("zoomStart")
            }
            if (extras.containsKey("baseScale")) {
                baseScale = extras.getFloat("baseScale")
            }
            trimBBox = extras.getParcelable("trimBBoxState")
        }

        setContentView(R.layout.cache_map_specify_zoom)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        startAtMapZoom = prefs.getBoolean("cb_cachemap_start_at_mapzoom", true)

        description = findViewById(R.id.blk_desc)
        seekBar = findViewById(R.id.seekbar)
        val touchIndicator = findViewById<SegmentsSeekbarTouchIndicatorView>(R.id.seekbar_indicator)
        touchIndicator.hintText = getString(R.string.seekbar_hint)

        seekBar.inidicatorView = touchIndicator
        seekBar!!.mode = if (startAtMapZoom) SegmentsSeekbar.Mode.High else SegmentsSeekbar.Mode.LowAndHigh
        lavTileCount = findViewById(R.id.lav_tilecount)
        lavSpaceNeeded = findViewById(R.id.lav_space_needed)
        lavFreeSpace = findViewById(R.id.lav_memory)
        lavNetwork = findViewById(R.id.lav_network)

        rbBaseLayer = findViewById(R.id.rbBaseLayer)
        rbBaseLayer.isChecked = true
        rbBaseLayer.text = baseLayer?.getLabel(this) ?: ""

        rbTiledOverlay = findViewById(R.id.rbTiledOverlay)
        // The radio listeners are installed only when an overlay exists. Without one, the overlay
        // radio is hidden and the base layer stays selected.
        overlayLayer?.apply {
            rbTiledOverlay.text = getLabel(this@CacheMapSpecifyZoomActivity)

            // Both listeners do the same steps for their layer: select it, show it on the map,
            // reset the seek bar range, then recount with the current high value.
            rbBaseLayer.setOnCheckedChangeListener { _, isChecked ->    // base is re-selected
                baseLayer?.apply {
                    if (isChecked) {
                        selectedLayer = this
                        mapViewFragment.mapView.setTiledMapLayer(this)

                        updateSeekBarRange(this, startAtMapZoom)
                        seekBar!!.invalidate()
                        // This local shadows the field and holds the effective low end from
                        // getLowZoomLevel.
                        val zoomStart = getLowZoomLevel()
                        updateUIForToZoomLevel(zoomStart, seekBar!!.valueHigh)
                    }
                }
            }

            rbTiledOverlay.setOnCheckedChangeListener { _, isChecked ->   // overlay is re-selected
                if (isChecked) {
                    selectedLayer = this
                    mapViewFragment.mapView.setTiledMapLayer(this)

                    updateSeekBarRange(this, startAtMapZoom)
                    seekBar.invalidate()
                    val zoomStart = getLowZoomLevel()
                    updateUIForToZoomLevel(zoomStart, seekBar.valueHigh)
                }
            }
        } ?: kotlin.run {
            rbTiledOverlay.visibility = View.GONE
        }

        cbOverwrite = findViewById(R.id.cbOverwrite)
        cbOverwrite.visibility = View.GONE

        cancelButton = findViewById(R.id.bt_cancel)
        downloadButton = findViewById(R.id.bt_action)

        // On a fresh start the map fragment is created and added under the tag "map_frag". After
        // recreation, the existing fragment is looked up by that tag instead.
        val mapFrag = if (savedInstanceState == null) {
            AnimatedMapViewFragment().apply {
                arguments = Bundle().apply {
                    baseLayer?.apply {
                        putLong("layerId", id)
                    }

                    // Opens the map one level around zoomStart, clamped to the layer's limits. For
                    // example, zoomStart 12, minZoom 3 and maxZoom 18 give 11 and 13. With no base
                    // layer, the upper bound falls to 0.
                    putDouble("zoomStart", max((baseLayer?.minZoom ?: 0).toDouble(),
                        (zoomStart - 1).toDouble()))
                    putDouble("zoomEnd", min(zoomStart + 1, baseLayer?.maxZoom ?: 0).toDouble())

                    val gp = bbox?.getCenter()
                    if (gp != null) putParcelable("startPos", gp)
                    putFloat("rcradius", this@CacheMapSpecifyZoomActivity.resources.getDimension(R.dimen.rc_radius))
                }

                supportFragmentManager.beginTransaction().add(R.id.map_container, this,
                    "map_frag").commit()
            }
        } else {
            supportFragmentManager.findFragmentByTag("map_frag") as AnimatedMapViewFragment
        }
        mapViewFragment = mapFrag
        bbox?.also { mapFrag.highlightBbox(it) }

        mapFrag.mapLabel = getString(R.string.map_label)

        // Thumb moves only update the text and zoom the map. The tile count runs once, on release,
        // rather than on each step.
        seekBar.seekbarChangeListener = object : SegmentsSeekbar.SeekbarChangeListener {
            override fun onValueLowChanged(newValue: Int) {
                description.text = StringFormatter.toSpanned(getString(R.string.blk_desc_zoom_range, newValue,
                    seekBar.valueHigh))

                mapViewFragment.zoomToLevel(newValue, 1f)
            }

            override fun onRelease() {
                zoomEnd = seekBar.valueHigh
                updateUIForToZoomLevel(getLowZoomLevel(), zoomEnd)
            }

            override fun onValueHighChanged(newValue: Int) {
                // In start-at-map-zoom mode, the low thumb is not used, so the fixed zoomStart is
                // shown.
                val lowValue = if (startAtMapZoom) zoomStart else seekBar.valueLow
                description.text = StringFormatter.toSpanned(getString(R.string.blk_desc_zoom_range, lowValue,
                    newValue))
                mapViewFragment.zoomToLevel(newValue, 1f)
            }
        }

        cancelButton.setOnClickListener { finish() }

        downloadButton.setOnClickListener {
            val sl = selectedLayer
            // A click does nothing while no layer is selected or the selected one is a
            // LocalRenderedTiledMapLayer.
            if (sl != null && sl !is LocalRenderedTiledMapLayer) {
                // A true result starts the download at once. Otherwise the dialog's answer comes
                // back through onPositive with the same request code 54546.
                if (NetworkChangeReceiver.showNetworkDialogIfNeeded(this, -1L, 54546)) {
                    startBulkDownload()
                }
            }
        }

        // The base layer is the first selection. If it is null, this block is skipped, so free
        // space stays 0 and the seek bar range is never set.
        selectedLayer = baseLayer
        selectedLayer?.also { tc ->
            tileCacheDir = StorageHelper.getCacheRootDir(this)
            tileCacheDir?.also { dir ->
                blockSize = FileUtils.getBlockSize(dir)
                usableSpaceBytes = FileUtils.getAvailableBytesAt(dir)
            }

            updateSeekBarRange(tc, startAtMapZoom)

            lavTileCount.setValueText("")
            // The not-null assertion throws if getCacheRootDir returned null.
            freeSpaceBytes = FileUtils.getAvailableBytesAt(tileCacheDir!!)
            lavFreeSpace.setValueText(UnitFormatter.formatBytesText(this, freeSpaceBytes))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the one handled in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_activity_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                try {
                    // The target activity is loaded by the class name stored in a string resource.
                    // If that class is missing, the error is logged and the item is still reported
                    // as handled.
                    val sharedActivityClass =
                        Class.forName(getString(R.string.menu_activity_class))
                    startActivity(Intent(this, sharedActivityClass))
                } catch (e: ClassNotFoundException) {
                    AppLog.logError(e)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the creation in onResume, so neither the service binding nor the receiver
        // outlives the visible screen.
        taskClient?.unbind()
        connectivityMonitor?.unregister()
    }

    override fun onResume() {
        super.onResume()
        taskClient = LongRunningTaskClient(this, null, this)

        connectivityMonitor = NetworkChangeReceiver(this, this)
        lavNetwork.setValueText(connectivityMonitor?.getStatusText(applicationContext))

        // Every resume resets the high end to one level above zoomStart, capped at maxZoom. For
        // example, zoomStart 12 with maxZoom 18 gives 13 and an enabled button. zoomStart 18 gives
        // 18 and a disabled button.
        zoomEnd = min(zoomStart + 1, baseLayer?.maxZoom ?: 0)
        DeviceUtils.setButtonEnabled(downloadButton, zoomEnd > zoomStart)
        seekBar.valueHigh = zoomEnd

        // The count started here later sets the button state again from the space check.
        updateUIForToZoomLevel(getLowZoomLevel(), zoomEnd)
    }

    override fun onConnected() {
        // no-op
    }

    /**
     * Called by the task client when it loses its connection. The network label shows the
     * disconnected text.
     */
    override fun onDisconnected() {
        lavNetwork.setValueText(R.string.disconnected)
    }

    private fun startBulkDownload() {
        // Also reached from onPositive, so the selected layer is checked again here.
        val sl = selectedLayer ?: return

        // Comparing with false makes a missing client take the same branch as an idle service.
        if (taskClient?.isIdle != false) {
            // The download settings travel as one parcel under "toStart_blDlInfo". The low end
            // comes from the same rule the count uses.
            val intent = Intent(this, BulkDownloadProgressFragmentActivity::class.java)
            val dlInfo = BulkDownloadStore.BulkDownloadInfo().apply {
                this.bbox = this@CacheMapSpecifyZoomActivity.bbox
                fromZoom = getLowZoomLevel()
                toZoom = zoomEnd
                baseScale = this@CacheMapSpecifyZoomActivity.baseScale
                tcId = sl.id
            }
            intent.putExtra("toStart_blDlInfo", dlInfo)
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.bulk_download_notice, Toast.LENGTH_SHORT).show()
            // A busy task service means this request is not queued. The user is sent to the cached
            // maps list instead.
            startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
        }
        // The screen closes in both branches.
        finish()
    }

    /**
     * The effective low end is zoomStart in start-at-map-zoom mode, otherwise the low thumb's
     * value.
     */
    private fun getLowZoomLevel() = (if (startAtMapZoom) zoomStart else seekBar.valueLow)

    /**
     * Open the area map, passing on the trim bbox state if there is one.
     */
    private fun openAreaMap() {
        val appContext = applicationContext
        val intent = Intent(appContext, ActivityHelper.getSpecifics(appContext).areaMapClass)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("com.miberen.view.what", "bd_am")
        trimBBox?.also {
            intent.putExtra("trimBBoxState", it)
        }
        startActivity(intent)
    }

    /**
     * Set the data labels according to the start and target zoom level.
     *
     * @param startZoom The start zoom level.
     * @param zoomEnd   The target zoom level; also stored in the zoomEnd field.
     */
    private fun updateUIForToZoomLevel(startZoom: Int, zoomEnd: Int) {
        // zoomEnd is stored before the bbox check, so it is updated even when no count can run.
        this.zoomEnd = zoomEnd
        val bbox = bbox ?: return

        // Clears a cancel left by an earlier count whose activity check failed, so this count can
        // run.
        tileCounter.setCancelled(false)

        // The seek bar and button stay disabled until the count finishes and the space check
        // decides again.
        seekBar.isEnabled = false
        DeviceUtils.setButtonEnabled(downloadButton, false)

        description.text =
            StringFormatter.toSpanned(getString(R.string.blk_desc_zoom_range, startZoom, zoomEnd))

        // The previous job is cancelled at once but joined inside the new coroutine. That keeps
        // the main thread from blocking while still making the counts run one after another.
        val previousJob = countJob
        previousJob?.cancel()
        countJob = CoroutineScope(Dispatchers.Main).launch {
            previousJob?.join()
            // Counting runs on the Default dispatcher. The result is handled back on Main, where
            // the views may be touched.
            val result = withContext(Dispatchers.Default) {
                tileCounter.countTiles(bbox, startZoom, zoomEnd)
            }

            // If the activity died during the count, the views are left alone and the shared
            // counter is flagged as cancelled.
            if (DeviceUtils.isActivityAlive(this@CacheMapSpecifyZoomActivity)) {
                val context = applicationContext
                seekBar.isEnabled = true
                DeviceUtils.setButtonEnabled(downloadButton, true)

                // Uses the default locale's grouping, e.g. 1234567 becomes "1,234,567".
                lavTileCount.setValueText(String.format("%,d", result))
                val targetTc = selectedLayer
                // The estimate is the tile count times the selected layer's tile size, e.g. 1,200
                // tiles × 20,000 bytes = 24,000,000 bytes. Without a selected layer the size is 0, so
                // any range counts as fitting.
                val spaceNeeded = result * (targetTc?.averageTileSize ?: 0L)
                lavSpaceNeeded.setValueText(UnitFormatter.formatBytesText(context, spaceNeeded))

                // An estimate equal to the free space still counts as fitting. The result
                // overrides the enabled state set just above.
                this@CacheMapSpecifyZoomActivity.downloadAllowed = spaceNeeded <= freeSpaceBytes
                lavSpaceNeeded.setWarning(!this@CacheMapSpecifyZoomActivity.downloadAllowed)
                downloadButton.isEnabled = this@CacheMapSpecifyZoomActivity.downloadAllowed

                invalidateOptionsMenu()
            } else {
                tileCounter.setCancelled(true)
            }
        }
    }

    /**
     * Only the network dialog's request code 54546 starts the download. Other dialog answers are
     * ignored.
     */
    override fun onPositive(requestCode: Int, data: Intent?) {
        if (requestCode == 54546) {
            startBulkDownload()
        }
    }

    override fun onNegative(requestCode: Int, data: Intent?) {}

    override fun onNeutral(requestCode: Int) {}

    override fun onDismissed(requestCode: Int) {}

    override fun navigateUp() {
        openAreaMap()
    }

    /**
     * With minZoom 3, maxZoom 18 and zoomStart 12, start-at-map-zoom mode gives a range of 12 to
     * 18. The other mode gives 3 to 18 with both thumbs placed at 12.
     */
    private fun updateSeekBarRange(topLayer: TiledMapLayer, startAtMapZoom: Boolean) {
        if (startAtMapZoom) {
            seekBar.minValue = max(topLayer.minZoom, zoomStart)
        } else {
            seekBar.minValue = topLayer.minZoom
            seekBar.valueLow = zoomStart
            seekBar.valueHigh = zoomStart
        }
        seekBar.maxValue = topLayer.maxZoom
    }

    /**
     * Both connectivity changes refresh the network label from the current monitor.
     */
    override fun onTypeUpgrade() {
        val context = applicationContext ?: return
        lavNetwork.setValueText(connectivityMonitor?.getStatusText(context))
    }

    override fun onTypeDowngrade() {
        val context = applicationContext ?: return
        lavNetwork.setValueText(connectivityMonitor?.getStatusText(context))
    }
}
