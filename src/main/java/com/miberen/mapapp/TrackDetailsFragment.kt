/*
 * Shows the details of one saved track, or of one of its segments, and replays it as a "walk" over
 * time. onCreateView binds the views and then starts a coroutine that reads the track on the IO
 * dispatcher and computes metrics and charts on the Default dispatcher. Each result is written
 * back to the views on the main thread: statistics text, the map preview, speed, accuracy and
 * elevation charts, and finally the options menu. The first expand of the walk needs that load to
 * have finished. It builds the interpolator (mapTrack) and the map marker. After that, the seek
 * bar or a Handler loop moves the marker and the chart labels, and both share walkPointInfo and
 * the walk* flags. Editing the name, description or activity goes out through a dialog whose
 * result returns through onActivityResult under request codes 1601 to 1603.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.LabelMarker as AxisMarker
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MultiplyButton
import app.layers.ElevationDatabase as ElevationDataManager
import app.layers.TrackRepository as TrackManager
import app.dialog.ImageDialogFragment as BitmapDialogFragment
import app.dialog.AlertDialogFragment as ConfirmDialogFragment
import app.dialog.WaypointEditDialog as EditTrackFieldDialogFragment
import app.dialog.ShareFormatDialog as ExportDialogFragment
import app.dialog.MarketUpdateDialog as InstallGoogleEarthDialogFragment
import app.dialog.ExportResultDialogFragment as ShareFileDialogFragment
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.view.drawToBitmap
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.ViewAnimations
import app.overlay.MarkerOverlay
import app.track.ElevationDataSet as ElevationProfileData
import app.track.Track as TrackData
import app.track.Route2 as TrackInfo
import app.track.MultiSegmentStats as TrackMetrics
import app.geo.DateFormatter as DateUtils
import app.geo.DialogHelper as DialogUtils
import app.geo.NetworkUtils
import app.geo.PathPosition as TrackWalkPoint
import app.geo.UnitFormatter as UnitConverter
import app.geo.Measure as ValueWithUnit
import app.geo.PathInterpolator as WalkTrack

/**
 * Acts as the click listener for the editable name, description and activity rows, and as the tap
 * listener of the embedded map preview.
 */
class TrackDetailsFragment : Fragment(), View.OnClickListener, TileMapPreviewFragment.TapListener {


    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvSpeedMax: TextView
    private lateinit var tvSpeedAvg: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltGain: TextView
    private lateinit var tvAltLoss: TextView
    private lateinit var tvPointsLabel: TextView
    private lateinit var tvPoints: TextView
    /**
     * Child 0 is shown while elevation data is being fetched, child 1 holds the profile, and child
     * 2 is shown when there is no profile or it was deleted.
     */
    internal lateinit var viewflipperElevProfile: ViewFlipper
    internal lateinit var axisViewElevation: ElevationProfileView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView

    internal lateinit var axisViewSpeed: AxisView
    internal lateinit var axisViewAcc: AxisView

    internal lateinit var mapFrag: TileMapPreviewFragment

    private lateinit var root: View
    private lateinit var mapContainer: View
    private var emptyView: View? = null

    internal lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var btSpeedMultiply: MultiplyButton
    private lateinit var walkContainer: View
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkTime: TextView

    /**
     * Created on the first play and set back to null in onPause. Each empty message with what = 0
     * runs one replay step and may post the next one.
     */
    private var walkHandler: Handler? = null

    /**
     * True while the user has the replay switched on. Together with walkPaused it decides the play
     * button state and what the next press does.
     */
    private var walkPlaying = false
    /**
     * True while the walk container is open, which also drives the map marker and the axis label
     * visibility.
     */
    private var walkExpanded = false
    /**
     * Set once the first expand has built mapTrack. Later expands only toggle the container.
     */
    private var walkLoaded = false
    /**
     * Set by a seek, a collapse, a stop or onPause. A running Handler step sees it and ends the
     * replay instead of posting another step.
     */
    private var walkPaused = false
    /**
     * The current replay time in absolute milliseconds, between mapTrack.startTime and
     * mapTrack.endTime. It advances by 50 ms times the speed factor per step.
     */
    private var walkTimeMillis = 0L

    /**
     * Read after loading. When set, loaded data is dropped, and charts without speed or accuracy
     * data are hidden.
     */
    private var detached = false

    /**
     * Cancelled in onDestroyView so the load stops at its next suspension point and no longer
     * writes to views of a destroyed layout.
     */
    private var loadJob: Job? = null

    /**
     * -1 means no track. The elevation fetch and the fetch menu item then do nothing or stay
     * disabled.
     */
    internal var trackId = -1L
    /**
     * -1 means the whole track. Any other value shows a single segment, hides the name, activity
     * and description rows, and changes the elevation, map and animation calls.
     */
    internal var segmentIndex = -1

    private var trackInfo: TrackInfo? = null
    /**
     * Filled after the metrics coroutine. The walk, the elevation profile and the PDF export read
     * it.
     */
    internal var trackSegments: TrackMetrics? = null
    private var trackData: TrackData? = null
    internal var elevationData: ElevationProfileData? = null
        private set

    /**
     * Stays null until the first walk expand adds it. The seek bar listener and the Handler
     * dereference it, so they assume that expand has run.
     */
    internal var walkMarker: MarkerOverlay.Marker? = null

    /**
     * The label markers of the three charts. Each is added once its chart has data, and their
     * labels show only while the walk is expanded.
     */
    internal var speedAxisTool: AxisMarker? = null
    internal var elevationAxisTool: AxisMarker? = null
    internal var accAxisTool: AxisMarker? = null

    /**
     * Maps the clickable parent of each editable row to its request code: 1601 for the name, 1602
     * for the description and 1603 for the activity. onClick resolves the clicked view through it.
     */
    private val viewIndexMap = HashMap<View, Int>()

    /**
     * Built on the first walk expand. positionAt fills walkPointInfo for a given absolute time.
     */
    internal var mapTrack: WalkTrack? = null

    internal lateinit var dateUtils: DateUtils
    /**
     * A single reused holder. Every positionAt call overwrites it, and the marker, text and chart
     * labels are all read from it afterwards.
     */
    internal val walkPointInfo = TrackWalkPoint()
    /**
     * The one format holder passed to every UnitConverter call in this class.
     */
    private val unitFormatDefault = ValueWithUnit()

    /**
     * Results arrive from the field edit dialog started in onClick. setTargetFragment passes that
     * dialog the same code used here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // All three codes update every field present in the result, whichever row was clicked.
            1601, 1602, 1603 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The name is replaced only when the result carries one. The description and
                    // activity go through setOptionalText, which hides their rows with an
                    // animation when the value is blank or missing.
                    intent?.getStringExtra("name")?.also { tvName.text = it }
                    val desc = intent?.getStringExtra("desc")
                    setOptionalText(desc, tvDesc)
                    setOptionalText(intent?.getStringExtra("activity"), tvActivity)
                }
            }
        }
    }

    /**
     * An unknown view falls back to 1603, so it opens the activity editor.
     */
    override fun onClick(v: View) {
        val recType = viewIndexMap[v] ?: 1603

        EditTrackFieldDialogFragment().apply {
            arguments = Bundle().apply {
                putLong("track_id", trackId)
                // The code picks the dialog field constant: 1602 for the description, 1603 for the
                // activity, and anything else, meaning 1601, for the name.
                val fctag = when (recType) {
                    1602 -> EditTrackFieldDialogFragment.FCSD_DESC
                    1603 -> EditTrackFieldDialogFragment.FCSD_ACTIVITY
                    else -> EditTrackFieldDialogFragment.FCSD_NAME
                }
                putInt("fcsd", fctag)
            }
            // Passing recType as the request code lets onActivityResult match the result to the
            // edited field.
            setTargetFragment(this@TrackDetailsFragment, recType)
            DialogUtils.showDialog(this@TrackDetailsFragment.parentFragmentManager, this)
        }
    }

    /**
     * setHasOptionsMenu makes the menu callbacks below run. dateUtils is created here because
     * onCreateView and the load coroutine use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        dateUtils = DateUtils(requireContext())
    }

    /**
     * Every item is in group 123, so onPrepareOptionsMenu can hide the whole menu until trackInfo
     * is loaded. The item ids are the cases of onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(123, 5, 0, R.string.export)
        menu.add(123, 6, 0, R.string.share)
        menu.add(123, 1, 0, R.string.show_on_map)
        menu.add(123, 8, 0, R.string.fetch_elevation_data)
        menu.add(123, 14, 0, R.string.pdf_export)
        menu.add(123, 3, 0, R.string.edit)
        menu.add(123, 23, 0, R.string.track_animation)
        menu.add(123, 4, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * The arguments are read before any view is bound because segmentIndex decides whether the
     * name, activity and description rows are hidden or made clickable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ll = inflater.inflate(R.layout.track_details, container, false)

        arguments?.apply {
            if (containsKey("trackId")) {
                trackId = getLong("trackId")
            }
            if (containsKey("track.segment")) {
                segmentIndex = getInt("track.segment")
            }
        }

        root = ll.findViewById(R.id.root)
        mapContainer = ll.findViewById(R.id.map_container)

        tvName = ll.findViewById(R.id.title)
        // For a segment, the name row is hidden instead of made editable. The activity and
        // description rows below follow the same rule.
        if (segmentIndex != -1) {
            hideParent(tvName)
        } else {
            bindClickIndex(tvName, 1601)
        }

        tvDate = ll.findViewById(R.id.date)
        tvActivity = ll.findViewById(R.id.activity)
        if (segmentIndex != -1) {
            hideParent(tvActivity)
        } else {
            bindClickIndex(tvActivity, 1603)
        }

        tvDesc = ll.findViewById(R.id.desc)
        if (segmentIndex != -1) {
            hideParent(tvDesc)
        } else {
            bindClickIndex(tvDesc, 1602)
        }

        tvDuration = ll.findViewById(R.id.track_duration)
        tvDistance = ll.findViewById(R.id.track_distance)
        tvStartTime = ll.findViewById(R.id.track_start_time)
        tvSpeedMax = ll.findViewById(R.id.track_max_speed)
        tvSpeedAvg = ll.findViewById(R.id.track_speed_avg)
        tvAltMinMax = ll.findViewById(R.id.track_alt_min_max)
        tvAltGain = ll.findViewById(R.id.track_alt_gain)
        tvAltLoss = ll.findViewById(R.id.track_alt_loss)
        tvPointsLabel = ll.findViewById(R.id.track_points_label)
        tvPoints = ll.findViewById(R.id.track_points)
        viewflipperElevProfile = ll.findViewById(R.id.viewflipper_elev_profile)
        axisViewElevation = ll.findViewById(R.id.elev_profile)
        // Starts on the profile child. The load later switches to child 2 when no profile exists.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = ll.findViewById(R.id.tv_datasource)
        tvElevationXYScale = ll.findViewById(R.id.tv_xy_scale)

        // The same elevation fetch as menu item 8.
        ll.findViewById<Button>(R.id.bt_fetch_elevation).setOnClickListener {
            fetchElevationData()
        }

        axisViewSpeed = ll.findViewById(R.id.axisview_speed)
        axisViewAcc = ll.findViewById(R.id.axisview_acc)

        val ctx = requireContext()
        // The preview is a child fragment declared in the layout. initMap runs only when
        // createInitConfig returns a configuration.
        mapFrag = childFragmentManager.findFragmentById(R.id.frag_map) as TileMapPreviewFragment
        mapFrag.createInitConfig(ctx)?.apply {
            showZoomControls = true
            mapFrag.initMap(ctx, this)
        }

        // A confirmed single tap on the preview opens the track in the navigator through
        // onSingleTapConfirmed.
        mapFrag.tapListener = this

        // The content stays hidden until loadTrackDetails, which runs at the end of this method,
        // makes it visible.
        root.visibility = View.GONE

        emptyView = ll.findViewById<View>(R.id.empty_view)
        tvWalkTime = ll.findViewById(R.id.tv_distance_walk)
        btCollapseExpandWalk = ll.findViewById(R.id.bt_expand_collapse_walk)
        // Kept hidden until the load finds that the track has timestamps.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener {
            toggleWalkContainerExpandStateWithInitCheck()
        }
        btPlayWalk = ll.findViewById(R.id.bt_play_walk)
        // Selected means "not playing", which matches updatePlayButton for walkPlaying = false.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener {
            togglePlayWalk()
        }

        btSpeedMultiply = ll.findViewById(R.id.bt_play_speed_multiply)
        // Each replay step covers 50 ms times this factor. With 4, that is 200 ms of track time
        // per step.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = ll.findViewById(R.id.container_expand_collapse_walk)
        // walkExpanded is false for a new view, so the walk controls start collapsed.
        walkContainer.visibility = if (!walkExpanded) View.GONE else View.VISIBLE

        seekbarWalk = ll.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags act here. updateWalkProgress sets the progress from code, so
            // fromUser = false skips those updates.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && context != null) {
                    // Seeking pauses the replay. A running Handler step then ends it, and the next
                    // play press resumes from the seek bar.
                    walkPaused = true
                    updatePlayButton()
                    // Progress counts whole seconds from the track start. For example, progress 90
                    // gives startTime + 90,000 ms.
                    val targetTimeMillis = mapTrack!!.startTime + progress * 1000
                    mapTrack?.positionAt(targetTimeMillis, walkPointInfo)

                    tvWalkTime.text = dateUtils.formatTime(targetTimeMillis)

                    walkMarker?.location?.set(walkPointInfo.position)

                    val distanceStr = UnitConverter.distance(walkPointInfo.pathDistance, unitFormatDefault).formatWithValue(context!!)
                    showWalkPosition(walkPointInfo, distanceStr)
                    // Recenter only when the walk marker is near the edge (highlighted) or has left
                    // the visible map, so free panning is kept otherwise.
                    if (walkMarker!!.isHighlighted || !walkMarker!!.isActive) {
                        mapFrag.getMapView(0).setMapCenter(walkMarker!!.location)
                    }
                    mapFrag.getMapView(0).redraw()
                    // The charts use the path distance of the walk point as their x value.
                    axisLabelsFor(walkPointInfo.pathDistance.toFloat(), walkPointInfo)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Runs last because the load coroutine writes to the views and to mapFrag bound above.
        loadTrackDetails(trackId)

        return ll
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the format dialog in export-only mode for a single track. dbItemType 2 is the
            // same value the share dialog uses.
            5 -> { // export
                ExportDialogFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("export_only", true)
                        putInt("dbItemType", 2)
                        putLongArray("dbItemIDs", longArrayOf(trackId))
                    }
                    DialogUtils.showInActivity(this@TrackDetailsFragment.activity, this)
                    return true
                }
            }
            // Share opens the same format dialog as export, but without "export_only".
            6 -> {
                showDbItemDialog()
                return true
            }
            1 -> {
                openTrackInNavigator()
                return true
            }
            8 -> {
                fetchElevationData()
                return true
            }
            // The confirmation dialog carries action 4. The deletion itself happens wherever that
            // dialog's positive button is handled.
            4 -> { // delete
                val deleteTxt = getString(R.string.delete)
                val msg = getString(R.string.delete_track_msg)
                ConfirmDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", deleteTxt)
                        putString("msg", msg)
                        putString("bt.pos.txt", deleteTxt)
                        putInt("action", 4)
                    }
                    DialogUtils.showDialog(this@TrackDetailsFragment.parentFragmentManager, this)
                }
                return true
            }
            // Opens the edit screen for the whole track, whatever segment is shown.
            3 -> { // edit
                startActivity(Intent(activity, EditTrackActivity::class.java).apply {
                    putExtra("trackId", trackId)
                })
                return true
            }

            9 -> { // open currently loaded track in google earth app
                try {
                    if (AppUtils.isAppInstalled(requireContext(), "com.google.earth")) {
                        TrackManager.exportTrackAsync(requireActivity(), trackId)
                    } else {
                        InstallGoogleEarthDialogFragment().apply {
                            show(this@TrackDetailsFragment.childFragmentManager, InstallGoogleEarthDialogFragment::class.java.name)
                        }
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
                return true
            }

            11 -> {
                // The bitmap is drawn from the profile view. No dialog is shown when there is no
                // profile.
                CoroutineScope(Dispatchers.Main).launch {
                    val bitmap: Bitmap? = elevationData?.let { axisViewElevation.drawToBitmap() }
                    if (bitmap != null) {
                        BitmapDialogFragment().apply {
                            arguments = Bundle().apply {
                                putParcelable("bmp", bitmap)
                            }
                            DialogUtils.showDialog(this@TrackDetailsFragment.parentFragmentManager, this)
                        }
                    }
                }
                return true
            }
            12 -> {
                exportTrackPdf(false)
                return true
            }
            // A PDF export that includes the profile and speed views.
            14 -> {
                exportTrackPdf(true)
                return true
            }
            21 -> { // delete elevation data
                if (ElevationDataManager.getInstance(requireContext()).deleteTrackSegment(trackId, segmentIndex)) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            22 -> { // export elevation data
                val dir = AppUtils.getExportDir(requireContext())
                val csvFile = exportCsv(elevationData!!, dir, "elevation.csv")

                ShareFileDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("furi", Uri.fromFile(csvFile))
                    }
                    DialogUtils.showInActivity(this@TrackDetailsFragment.activity, this)
                }
                return true
            }
            // Opens the track animation on the full map with the preview's tile layer, center and
            // zoom. item_type 1 means the whole track, and item_type 2 means a segment whose index
            // is sent as "segment".
            23 -> {
                Intent(activity, MapActivity::class.java).apply {
                    val mapView = mapFrag.getMapView(0)
                    val layer = mapView.tiledMapLayer
                    layer?.apply {
                        putExtra("layer_id", id)
                    }
                    putExtra("map_center", mapView.getMapCenter())
                    putExtra("zoom", mapView.zoomLevel)

                    if (segmentIndex == -1) {
                        putExtra("item_type", 1)
                    } else {
                        putExtra("item_type", 2)
                        putExtra("segment", segmentIndex)
                    }
                    putExtra("item_id", trackId)
                }.also { intent ->
                    startActivity(intent)
                }
                return true
            }
            24 -> {
                val dbAdapter = TrackManager.getInstance(requireContext())
                dbAdapter.getTrackInfo(trackId)?.apply {
                    loadTrackDetails(trackId)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only acts while a Handler exists. Pending steps are dropped, the walk is marked paused and
     * stopped, and the Handler is released, so the next play creates a new one bound to the
     * current state.
     */
    override fun onPause() {
        walkHandler?.let {
            it.removeMessages(0)
            walkPaused = true
            walkPlaying = false
            walkHandler = null
            root.keepScreenOn = false
            updatePlayButton()
        }
        super.onPause()
    }

    /**
     * Cancelling stops the load coroutine at its next suspension point, before it touches the
     * destroyed views.
     */
    override fun onDestroyView() {
        loadJob?.cancel()
        super.onDestroyView()
    }

    /**
     * The whole group stays hidden until a load has set trackInfo.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.setGroupVisible(123, trackInfo != null)
        menu.findItem(9)?.apply {
            isEnabled = trackInfo?.let { !it.isSaved } ?: false
        }
        // Fetching elevation needs a track id and a network connection. It stays enabled when no
        // profile exists and is disabled only when the profile's source is 2.
        menu.findItem(8)?.apply {
            isEnabled = trackId != -1L && if (NetworkUtils.isOnline(requireContext())) {
                elevationData?.let { it.source != 2 } ?: true
            } else {
                false
            }
        }
    }

    /**
     * Consumes the tap so the preview does not handle it further.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        openTrackInNavigator()
        return true
    }

    /**
     * Set the optional [text] into the given [TextView] and collapse the parent/container
     * when it is null or blank.
     */
    private fun setOptionalText(text: String?, textView: TextView) {
        // Used for dialog results. It animates the row in or out, so a row hidden earlier can come
        // back after an edit.
        val parent = textView.parent as ViewGroup
        if (text != null && text.isNotBlank()) {
            textView.text = text
            ViewAnimations.showWithAnimation(context, parent)
        } else {
            ViewAnimations.hideWithAnimation(context, parent)
        }
    }

    /**
     * Set the optional [text] into the given [TextView] and the parent of the [TextView] as visibility "gone"
     * when [text] is [null] or blank.
     */
    private fun setOptionalTextFor(text: String?, textView: TextView) {
        // Used during the load. Unlike setOptionalText it only hides, so a row that was once set
        // to GONE stays hidden.
        val parent = textView.parent as ViewGroup
        setOptionalTextOrHide(text, textView, parent)
    }

    /**
     * Set the optional [text] into the given [TextView] and the given [parent] as visibility "gone"
     * when [text] is [null] or blank.
     */
    private fun setOptionalTextOrHide(
        text: String?,
        textView: TextView,
        parent: View
    ) {
        // A non-blank value replaces the text but does not change the visibility of parent.
        if (text != null && text.isNotBlank()) {
            textView.text = text
        } else {
            parent.visibility = View.GONE
        }
    }

    /**
     * The parent is hidden only when it is a ViewGroup. A detached view is left as it is.
     */
    private fun hideParent(txtV: TextView) {
        val parent = txtV.parent
        if (null != parent && parent is ViewGroup) {
            parent.visibility = View.GONE
        }
    }

    /**
     * The click target is the row around the text view, not the text view itself. Its tag holds
     * the text view, and viewIndexMap holds the request code onClick looks up.
     */
    private fun bindClickIndex(txtV: TextView, key: Int) {
        (txtV.parent as View).apply {
            tag = txtV
            setOnClickListener(this@TrackDetailsFragment)
        }
        viewIndexMap[txtV.parent as View] = key
    }

    /**
     * Helper method to create a "stroke" Paint with some basic properties & given attributes.
     */
    /**
     * A stroke paint for the speed and accuracy charts, at half the map's track line width and
     * the given opacity (0 to 1).
     */
    internal fun createPaintFor(color: Int, alpha: Float): Paint =
        createPaint(color, resources.getDimension(R.dimen.track_line_width) / 2f).apply {
            // The alpha is scaled to the 0 to 255 range. For example, 0.5f gives 127.
            this.alpha = (alpha * 255).toInt()
        }

    /**
     * Round joins keep the chart lines smooth at sharp turns between points.
     */
    private fun createPaint(color: Int, width: Float): Paint {
        return Paint().apply {
            this.color = color
            strokeWidth = width
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 2.0f
        }
    }

    /**
     * Whole seconds since the track start, truncated. For example, 12,750 ms past the start gives
     * progress 12.
     */
    private fun updateWalkProgress(targetTimeMillis: Long) {
        val progress = ((targetTimeMillis - mapTrack!!.startTime) / 1000.0).toInt()
        seekbarWalk.progress = progress
    }

    /**
     * Shows the content and hides the empty view before the data arrives, so the loading label on
     * the map is visible during the load.
     */
    private fun loadTrackDetails(trackId: Long) {
        root.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
        setTrackDataASync(trackId)
    }

    /**
     * The coroutine runs on the main thread. Only the database read (IO) and the metric and chart
     * work (Default) leave it, and each withContext returns to the main thread before views are
     * touched.
     */
    private fun setTrackDataASync(trackId: Long) {
        val ctx = requireContext()
        val trackManager = TrackManager.getInstance(ctx)
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            // The map's label shows a loading text while the track is read.
            val infoLabel = mapFrag.tvInitLabel
            infoLabel.setText(R.string.loading)
            infoLabel.visibility = View.VISIBLE

            val (trackInfo, trackData) = withContext(Dispatchers.IO) {
                trackInfoCoroutine(trackManager, trackId, this@TrackDetailsFragment)
            }
            // When either part is missing, or the fragment is marked detached, no field or view is
            // updated.
            if (trackData == null || trackInfo == null || detached) return@launch

            this@TrackDetailsFragment.trackInfo = trackInfo
            this@TrackDetailsFragment.trackData = trackData
            // The walk marker is added when the walk is first expanded (WalkExpandStateCoroutine).
            // The walk code dereferences walkMarker, so walking depends on that having run.
            mapFrag.showTrackAsync(trackData, true, trackId, segmentIndex)

            // Metrics for the whole track or the selected segment are computed on the Default
            // dispatcher. Their point list, duration and distances feed the text views, the charts
            // and the walk.
            val trackMetrics = withContext(Dispatchers.Default) {
                sdTrackMetricsCoroutine(trackData, trackInfo)
            }
            trackSegments = trackMetrics

            // The activity title reads like: Track "name".
            activity?.title = StringUtils.concat(getString(R.string.track), " \"", trackInfo.name, "\"")
            tvName.text = trackInfo.name
            setOptionalTextFor(trackInfo.activity, tvActivity)
            // A description is shown only for the whole track, never for a segment.
            val desc = if (segmentIndex == -1) trackInfo.description else null
            setOptionalTextFor(desc, tvDesc)
            tvDate.text = dateUtils.formatDate(trackInfo.time)

            // The duration computed from the points wins. Only the whole track falls back to the
            // stored duration, and with neither the row is hidden.
            val duration = when {
                trackMetrics.duration > 0L -> UnitConverter.formatDurationText(trackMetrics.duration)
                segmentIndex == -1 && trackInfo.duration > 0L -> UnitConverter.formatDurationText(trackInfo.duration)
                else -> null
            }
            setOptionalTextFor(duration, tvDuration)

            tvDistance.text = UnitConverter.distance(trackMetrics.distance, unitFormatDefault).formatWithValue(ctx)

            // Example: 1,500 points over 3 segments shows "1500 / 3" under the label
            // "points/segments". A single segment or a segment view shows only the point count.
            val showSegmentCount = segmentIndex == -1 && trackInfo.segmentCount > 1
            if (showSegmentCount) {
                tvPointsLabel.text = StringBuilder(getString(R.string.points)).append("/")
                    .append(getString(R.string.segments)).toString()
            }
            tvPoints.text = if (!showSegmentCount) trackMetrics.count.toString()
            else "${trackMetrics.count} / ${max(1, trackInfo.segmentCount)}"

            // The track's state flags stand for its data columns: hasTimes has timestamps,
            // hasAltitudes elevations, hasSpeeds speeds, hasCalculatedSpeeds calculated speeds,
            // hasAccuracies accuracies, and isSaved marks an imported track.
            if (trackInfo.hasTimes) {
                tvStartTime.text = dateUtils.formatTime(trackMetrics.startTime)
            } else {
                hideParent(tvStartTime)
            }

            // Max speed is hidden for imported tracks that carry neither recorded nor calculated
            // speed.
            // The metrics keep the maximum speed in accuracy and the average speed in speed.
            val maxSpeed = if (trackInfo.isSaved && !trackInfo.hasSpeeds && !trackInfo.hasCalculatedSpeeds) null
            else UnitConverter.speed(trackMetrics.accuracy, unitFormatDefault).formatWithValue(ctx)
            setOptionalTextFor(maxSpeed, tvSpeedMax)

            val avgSpeed = if (trackInfo.hasTimes) UnitConverter.speed(trackMetrics.speed, unitFormatDefault).formatWithValue(ctx)
            else null
            setOptionalTextFor(avgSpeed, tvSpeedAvg)

            // Charts are built only with more than two points. Otherwise the speed, accuracy and
            // elevation charts stay empty and elevationData is not set.
            if (trackMetrics.count > 2) {
                // For imported tracks, a missing data column is shown as a "[not available]" label
                // on its chart.
                if (trackInfo.isSaved) {
                    val label = "[" + getString(R.string.not_available) + "]"
                    val labelTextSize = resources.getDimension(R.dimen.axis_label_text_size)
                    if (!trackInfo.hasSpeeds && !trackInfo.hasCalculatedSpeeds) {
                        axisViewSpeed.setViewLabel(label)
                        axisViewSpeed.setViewLabelTextSize(labelTextSize)
                    }
                    if (!trackInfo.hasAccuracies) {
                        axisViewAcc.setViewLabel(label)
                        axisViewAcc.setViewLabelTextSize(labelTextSize)
                    }
                }

                val res = resources
                val strokeWidth = res.getDimension(R.dimen.track_line_width) / 2f
                val markerSize = res.getDimension(R.dimen.axis_line_width)

                // The speed chart is hidden when it has no data from any source. Otherwise it is
                // filled on the Default dispatcher and redrawn on the main thread.
                if ((detached || trackInfo.isSaved) && !trackInfo.hasCalculatedSpeeds && !trackInfo.hasSpeeds) {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        // Min and max of the speeds at half opacity, their average opaque; the
                        // segment starts become extra x-axis labels.
                        speedChartCoroutine(this@TrackDetailsFragment, trackMetrics, ctx, 0.5f, 1f)
                        speedAxisTool = axisViewSpeed.addMarker(ctx, 0f, 0f)
                    }
                    axisViewSpeed.invalidate()
                }

                // The same rule applies to the accuracy chart, which depends only on recorded
                // accuracies.
                if ((detached || trackInfo.isSaved) && !trackInfo.hasAccuracies) {
                    (axisViewAcc.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        accChartCoroutine(this@TrackDetailsFragment, trackMetrics, ctx, 0.5f, 1f)
                        accAxisTool = axisViewAcc.addMarker(ctx, 0f, 0f)
                    }
                    axisViewAcc.invalidate()
                }

                // The profile is computed off the main thread. An empty profile counts as no
                // profile.
                val profile = withContext(Dispatchers.Default) {
                    elevationDataCoroutine(this@TrackDetailsFragment, trackInfo)
                }
                if (profile != null && profile.hasData()) {
                    // Offsetting the x axis makes a later segment's profile start at its distance
                    // within the whole track instead of at zero.
                    if (segmentIndex > 0) {
                        // A segment's statistics keep its start distance in speed.
                        axisViewElevation.xStartOffset = trackMetrics.segmentStats.first().speed.toFloat()
                    }
                    axisViewElevation.setDataSet(profile, ElevationChartListener(this@TrackDetailsFragment))
                    elevationAxisTool = axisViewElevation.addMarker(ctx, 0f, 0f)
                    showElevationStats(profile)
                } else {
                    // Without a profile the flipper shows child 2. The statistics rows keep their
                    // layout defaults.
                    viewflipperElevProfile.displayedChild = 2
                }
                // Stored even when null. onPrepareOptionsMenu, the PDF export and the walk read
                // it.
                elevationData = profile
            }

            // Skipped when the activity is gone. The walk is offered only for tracks with
            // timestamps. The menu is rebuilt so onPrepareOptionsMenu sees the loaded trackInfo
            // and elevationData.
            if (DeviceUtils.isActivityAlive(activity)) {
                btCollapseExpandWalk.visibility = if (trackInfo.hasTimes) View.VISIBLE else View.GONE
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * The marker label reads "<distance> (<speed>)", followed by a second line with the elevation
     * when the point has one. Without a context or a marker nothing changes.
     */
    internal fun showWalkPosition(walkPt: TrackWalkPoint, distanceStr: String) {
        val ctx = context ?: return
        val walkMarker = walkMarker ?: return

        val sb = StringBuilder(distanceStr).append(" (")
        sb.append(UnitConverter.speed(walkPt.speed.toDouble(), unitFormatDefault).formatWithValue(ctx)).append(")")
        if (walkPt.hasElevation) {
            sb.append('\n').append(getString(R.string.elevation)).append(": ")
                .append(UnitConverter.altitude(walkPt.elevation, unitFormatDefault).formatWithValue(ctx))
        }
        walkMarker.setText(sb.toString())
    }

    /**
     * Collapsing pauses any replay, hides the container and shows the track again on the preview.
     * Expanding zooms to the deepest level of the tile layer and centers on the marker.
     */
    private fun toggleWalk() {
        walkExpanded = !walkExpanded
        updatePlayButton()
        btCollapseExpandWalk.isSelected = walkExpanded
        if (!walkExpanded) {
            walkPaused = true

            ViewAnimations.hideWithAnimation(activity, walkContainer)
            mapFrag.showTrackAsync(trackData!!, true)
        } else { // center map to walk position
            ViewAnimations.showWithAnimation(activity, walkContainer)

            with(mapFrag.getMapView(0)) {
                tiledMapLayer?.let {
                    zoomTo(it.maxZoomLevel)
                }
                walkMarker?.let {
                    setMapCenter(it.location)
                }
            }
        }
        // The walk marker and its label show only in walk mode.
        walkMarker?.apply {
            isEnabled = walkExpanded
            setLabelVisible(walkExpanded)
        }
        mapFrag.getMapView(0).redraw()
        setAxisMarkersVisible(walkExpanded)
    }

    /**
     * Only the label visibility changes. Each chart that has a marker is redrawn.
     */
    private fun setAxisMarkersVisible(visible: Boolean) {
        speedAxisTool?.apply {
            labelVisible = visible
            axisViewSpeed.invalidate()
        }
        elevationAxisTool?.apply {
            labelVisible = visible
            axisViewElevation.invalidate()
        }
        accAxisTool?.apply {
            labelVisible = visible
            axisViewAcc.invalidate()
        }
    }

    /**
     * Preconditions: the load has finished, the track has at least two points and the fragment is
     * attached. Otherwise the tap is ignored.
     */
    private fun toggleWalkContainerExpandStateWithInitCheck() {
        val trackSegment = trackSegments ?: return
        val trackInfo = trackInfo ?: return
        val trackPoints = trackSegment.trackPoints2
        if (trackPoints.size < 2) return
        val ctx = context ?: return

        // The first expand builds the walk. If that leaves mapTrack null, walkLoaded stays false
        // and nothing toggles, so the next tap tries again.
        if (!walkExpanded && !walkLoaded) {
            CoroutineScope(Dispatchers.Main).launch {
                // Builds the walk interpolator (mapTrack), shows the axis markers, adds the walk
                // marker to the map (walkMarker) and labels it with the start position.
                WalkExpandStateCoroutine(this@TrackDetailsFragment, trackPoints, ctx, trackInfo).run()
                mapTrack?.also { track ->
                    tvWalkTime.text = dateUtils.formatTime(track.startTime)
                    // The seek bar counts whole seconds, rounded up. For example, a duration of
                    // 3,600,500 ms gives a maximum of 3601.
                    seekbarWalk.max = Math.ceil(track.duration / 1000.0).toInt()
                    walkLoaded = true
                    // Both positions are taken in window coordinates. Their difference is the map
                    // container's offset inside the scroll view, and scrolling by it brings the
                    // map to the top.
                    if (root is ScrollView) {
                        val rootLoc = IntArray(2)
                        root.getLocationInWindow(rootLoc)
                        val offset = rootLoc[1]
                        mapContainer.getLocationInWindow(rootLoc)
                        val mapContainerTop = rootLoc[1] - offset
                        if (mapContainerTop > 0) {
                            (root as ScrollView).smoothScrollBy(0, mapContainerTop)
                        }
                    }
                    // Toggles only after the walk data exists, so the expand branch finds the
                    // marker and the axis tools.
                    toggleWalk()
                }
            }
        } else {
            toggleWalk()
        }
    }

    /**
     * Selected, meaning "play" is shown, whenever the replay is off or paused.
     */
    private fun updatePlayButton() {
        btPlayWalk.isSelected = !walkPlaying || walkPaused
    }

    /**
     * Update the position in all axes.
     *
     * @param x value for the x axis
     * @param pos the current position data
     */
    private fun axisLabelsFor(x: Float, pos: TrackWalkPoint) {
        // Each chart with a marker gets a label at x. The elevation chart uses the walk point's
        // elevation as y, and the speed and accuracy charts use its speed value.
        val ctx = context ?: return

        speedAxisTool?.apply {
            showLabel(x, pos.speed, UnitConverter.speed(pos.speed.toDouble(), unitFormatDefault).formatWithValue(ctx))
            axisViewSpeed.invalidate()
        }
        elevationAxisTool?.apply {
            showLabel(x, pos.elevation.toFloat(), UnitConverter.altitude(pos.elevation, unitFormatDefault).formatWithValue(ctx))
            axisViewElevation.invalidate()
        }
        // The interpolated position carries no accuracy of its own: its speed value is the one
        // interpolated from points with accuracy.
        accAxisTool?.apply {
            showLabel(x, pos.speed, UnitConverter.formatAccuracy(pos.speed, unitFormatDefault).formatWithValue(ctx))
            axisViewAcc.invalidate()
        }
    }

    /**
     * Min and max appear as "min / max". Gain is marked with an up arrow and loss with a down
     * arrow, and the scale text comes from the profile view after it has the data.
     */
    private fun showElevationStats(data: ElevationProfileData?) {
        if (null != data && data.hasData()) {
            val ctx = context
            if (null != ctx) {
                tvAltMinMax.text = StringUtils.concat(
                    UnitConverter.altitude(data.minAlt, unitFormatDefault).formatWithValue(ctx), " / ",
                    UnitConverter.altitude(data.maxAlt, unitFormatDefault).formatWithValue(ctx)
                )

                tvAltGain.text = StringUtils.concat(
                    "\u2197", UnitConverter.altitude(
                        data.gain,
                        unitFormatDefault
                    ).formatWithValue(ctx)
                )
                tvAltLoss.text = StringUtils.concat(
                    "\u2198", UnitConverter.altitude(
                        data.loss,
                        unitFormatDefault
                    ).formatWithValue(ctx)
                )

                tvAltDataSource.text = getString(R.string.data_source) + ": " + data.getSourceName(ctx)
                tvAltDataSource.visibility = View.VISIBLE
                tvElevationXYScale.text = axisViewElevation.xyScaleString
            }
        } else {
            // Without data the text is replaced, but the min/max, gain and loss rows are all
            // hidden.
            tvAltMinMax.setText(R.string.no_elevation_data)
            hideParent(tvAltMinMax)
            hideParent(tvAltGain)
            hideParent(tvAltLoss)
        }
    }

    /**
     * A stored profile for this track and segment takes priority. Otherwise one is built from the
     * recorded altitudes, with source 3 for imported tracks and 1 otherwise. The result is null
     * without altitudes or before the metrics are loaded.
     */
    internal fun loadElevationProfile(trackData: TrackInfo): ElevationProfileData? {
        val stored = ElevationDataManager.getInstance(requireContext()).getProfile(trackId, segmentIndex)
        if (stored != null) return stored

        val trackSegments = trackSegments
        var profile: ElevationProfileData? = null
        if (trackData.hasAltitudes && trackSegments != null) {
            val points = trackSegments.trackPoints2
            profile = ElevationProfileData().also {
                // The metrics' precalculated distances are used only for the whole track or the
                // first segment. For later segments, load receives null.
                it.load(points, if (segmentIndex < 1) this.trackSegments?.distances else null)
                it.source = if (trackData.isSaved) 3 else 1
            }
        }
        return profile
    }

    /**
     * Requires loaded track info and a context. The controls and the walk button are hidden first
     * so they do not appear in the captured map and chart views.
     */
    private fun exportTrackPdf(showProfileAndSpeed: Boolean) {
        val track = trackInfo ?: return
        val ctx = context ?: return

        mapFrag.hideControls()
        btCollapseExpandWalk.visibility = View.GONE

        val pdfFolder = AppUtils.getExportDir(ctx)
        // The current time in milliseconds keeps each report's file name distinct.
        val targetFile = File(pdfFolder, "trackp_${System.currentTimeMillis()}.pdf")

        // The callback opens the report and brings the map overlays and the walk button back.
        PdfExporter().generatePdfAsync(
            ctx,
            PdfExporter.ReportInput(track, trackSegments, elevationData, mapContainer, axisViewElevation, axisViewSpeed),
            targetFile,
            PdfExportCallback(false, this, ctx)
        )
    }

    /**
     * Does nothing without a track id. Child 0 stays visible until the callback switches the
     * flipper.
     */
    private fun fetchElevationData() {
        if (trackId != -1L) {
            viewflipperElevProfile.displayedChild = 0
            val ctx = requireContext()
            val elevationManager = ElevationDataManager.getInstance(ctx)
            // The callback stores the profile, shows child 1 and fills the stats through
            // updateElevationViews once the profile view has the data.
            elevationManager.fetchProfileAsync(trackId, segmentIndex, ElevationLoadCallback(elevationManager, this, ctx))
        }
    }

    /**
     * Lets the fetch callback store a newly fetched profile, because the property's setter is
     * private.
     */
    internal fun setElevationData(profile: ElevationProfileData) {
        elevationData = profile
    }

    /**
     * The chart marker is added only once, even after repeated fetches, before the statistics are
     * filled.
     */
    internal fun updateElevationViews(profile: ElevationProfileData) {
        if (elevationAxisTool == null) {
            elevationAxisTool = axisViewElevation.addMarker(requireContext(), 0f, 0f)
        }
        showElevationStats(profile)
    }

    /**
     * The same format dialog as export, without the export-only flag, so sharing is offered as
     * well.
     */
    private fun showDbItemDialog() {
        ExportDialogFragment().apply {
            setArguments(Bundle().apply {
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", longArrayOf(trackId))
            })
            DialogUtils.showDialog(this@TrackDetailsFragment.parentFragmentManager, this)
        }
    }

    /**
     * Needs an attached activity. The whole track or just the selected segment opens in the
     * navigator.
     */
    private fun openTrackInNavigator() {
        val activity = activity ?: return
        if (segmentIndex == -1) {
            TrackManager.showTrack(activity, trackId)
        } else {
            TrackManager.showTrackSegment(activity, trackId, segmentIndex)
        }
    }

    /**
     * A press while playing, and not paused by a seek, stops the replay. Any other press starts or
     * resumes it. A press after a seek pause therefore resumes from the seek bar instead of
     * stopping.
     */
    private fun togglePlayWalk() {
        walkPlaying = !walkPlaying
        if (!walkPlaying && !walkPaused) {
            walkPaused = true
            walkHandler?.removeMessages(0)
            root.keepScreenOn = false
        } else {
            val track = mapTrack ?: return
            root.keepScreenOn = true
            // Playing starts from the seek bar position. Within 2 s of the end it restarts from
            // the beginning. For example, with the bar at endTime minus 1 s, walkTimeMillis
            // becomes startTime.
            walkTimeMillis = track.startTime + seekbarWalk.progress * 1000
            if (abs(mapTrack!!.endTime - walkTimeMillis) < 2000L) {
                walkTimeMillis = mapTrack!!.startTime
            }

            if (null == walkHandler) {
                // Created once and reused until onPause releases it. Each message runs one step on
                // the main thread and, while playing, posts the next one.
                walkHandler = object : Handler() {
                    // Drops queued steps, marks the replay off and lets the screen turn off again.
                    // walkPaused is left as it is.
                    private fun finishWalk() {
                        removeMessages(0)
                        walkPlaying = false
                        updatePlayButton()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return
                        val speedup = btSpeedMultiply.multiplyFactor

                        // The speed factor is read on every step, so changing the multiplier takes
                        // effect during playback. With factor 4, each step covers 200 ms.
                        val timeStep = 50 * speedup

                        track.positionAt(walkTimeMillis, walkPointInfo)

                        val walkPointTimeFormatted = dateUtils.formatTime(walkPointInfo.time)
                        tvWalkTime.text = walkPointTimeFormatted

                        track.positionAt(walkTimeMillis, walkPointInfo)
                        walkMarker!!.location.set(walkPointInfo.position)

                        val distanceValue = UnitConverter.distance(walkPointInfo.pathDistance, unitFormatDefault)
                        val distanceStr = distanceValue.formatWithValue(ctx)
                        showWalkPosition(walkPointInfo, distanceStr)

                        // The seek bar follows the replay. Its listener ignores these updates
                        // because they are not from the user.
                        updateWalkProgress(walkTimeMillis)
                        mapFrag.getMapView(0).apply {
                            setMapCenter(walkMarker!!.location)
                            redraw()
                        }

                        axisLabelsFor(walkPointInfo.pathDistance.toFloat(), walkPointInfo)

                        walkTimeMillis += timeStep

                        // The next step is posted 20 ms later while there is time left. At the
                        // end, the time is clamped to endTime and the seek bar moves to its last
                        // position. A paused replay finishes after the current step.
                        if (!walkPaused) {
                            if (walkTimeMillis <= mapTrack!!.endTime) {
                                walkHandler!!.sendEmptyMessageDelayed(0, 20L)
                                return
                            }
                            walkTimeMillis = mapTrack!!.endTime
                            updateWalkProgress(walkTimeMillis)
                        }
                        finishWalk()
                    }
                }
            }
            // Clearing the pause before sending makes the first step post the following ones.
            walkPaused = false
            walkHandler?.sendEmptyMessage(0)
        }
        updatePlayButton()
    }

    /**
     * Adds the start positions of the track segments (except the first) as extra x-axis labels
     * to the given AxisView.
     *
     * @param axisView the AxisView to manipulate
     * @param trackSegment track metrics containing the segment metrics
     */
    internal fun addXAxisLabels(axisView: AxisView, trackSegment: TrackMetrics) {
        val segments = trackSegment.segmentStats
        val segCount = segments.size
        if (segCount > 1) {
            for (i in 1 until segCount) {
                val segment = segments[i]
                // A segment's statistics keep its start distance in speed.
                axisView.xAxisExtraLabels.add(segment.speed.toFloat())
            }
        }
    }

    companion object
}
