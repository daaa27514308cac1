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
import com.miberen.mapapp.ui.AxisMarker
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MultiplyButton
import db.ElevationDataManager
import db.TrackManager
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.TrackLayer
import model.ElevationProfileData
import model.TrackData
import model.TrackInfo
import model.TrackMetrics
import util.ActivityUtils
import util.AnimUtils
import util.DateUtils
import util.DialogUtils
import util.ErrorLogger
import util.FileLocations
import app.geo.NetworkUtils
import util.TrackWalkPoint
import util.UnitConverter
import util.ValueWithUnit
import util.WalkTrack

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
    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var axisViewElevation: ElevationProfileView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView

    private lateinit var axisViewSpeed: AxisView
    private lateinit var axisViewAcc: AxisView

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

    private var walkHandler: Handler? = null

    private var walkPlaying = false
    private var walkExpanded = false
    private var walkLoaded = false
    private var walkPaused = false
    private var walkTimeMillis = 0L

    private var detached = false

    private var trackId = -1L
    private var segmentIndex = -1

    private var trackInfo: TrackInfo? = null
    private var trackSegments: TrackMetrics? = null
    private var trackData: TrackData? = null
    private var elevationData: ElevationProfileData? = null

    private var trackOverlay: TrackLayer.Overlay? = null

    private var speedAxisTool: AxisMarker? = null
    private var elevationAxisTool: AxisMarker? = null
    private var accAxisTool: AxisMarker? = null

    private val viewIndexMap = HashMap<View, Int>()

    private var mapTrack: WalkTrack? = null

    private lateinit var dateUtils: DateUtils
    private val walkPointInfo = TrackWalkPoint()
    private val unitFormatDefault = ValueWithUnit()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // All three codes are handled the same way. A missing "desc" or "activity" extra
            // collapses that row, while a missing "name" leaves the title unchanged.
            1601, 1602, 1603 -> {
                if (resultCode == Activity.RESULT_OK) {
                    intent?.getStringExtra("name")?.also { tvName.text = it }
                    val desc = intent?.getStringExtra("desc")
                    setOptionalText(desc, tvDesc)
                    setOptionalText(intent?.getStringExtra("activity"), tvActivity)
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Rows bound in bindClickIndex are keyed by their parent view. An unknown view falls back
        // to 1603.
        val recType = viewIndexMap[v] ?: 1603

        EditTrackFieldDialogFragment().apply {
            arguments = Bundle().apply {
                putLong("track_id", trackId)
                // Maps the request code of the tapped row to the field index passed to the dialog:
                // 1601 gives 0, 1602 gives 1, 1603 gives 2.
                val fctag = when (recType) {
                    1602 -> 1
                    1603 -> 2
                    else -> 0
                }
                putInt("fcsd", fctag)
            }
            // The request code is used as the target request code, so onActivityResult receives
            // 1601–1603.
            setTargetFragment(this@TrackDetailsFragment, recType)
            DialogUtils.showDialog(this@TrackDetailsFragment, this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        dateUtils = DateUtils(requireContext())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(123, 5, 0, R.string.export)
        menu.add(123, 6, 0, R.string.share)
        menu.add(123, 1, 0, R.string.show_on_map)
        menu.add(123, 8, 0, R.string.fetch_elevation_data)
        menu.add(123, 14, 0, R.string.pdf_export)
        menu.add(123, 4, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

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
        // A single segment shows no name, activity or description rows, and they cannot be edited.
        // The whole track binds each row to its request code.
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
        // Flipper children as used here: 0 while fetching, 1 the profile, 2 no elevation data.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = ll.findViewById(R.id.tv_datasource)
        tvElevationXYScale = ll.findViewById(R.id.tv_xy_scale)

        ll.findViewById<Button>(R.id.bt_fetch_elevation).setOnClickListener {
            fetchElevationData()
        }

        axisViewSpeed = ll.findViewById(R.id.axisview_speed)
        axisViewAcc = ll.findViewById(R.id.axisview_acc)

        val ctx = requireContext()
        mapFrag = childFragmentManager.findFragmentById(R.id.frag_map) as TileMapPreviewFragment
        mapFrag.getDefaultConfig(ctx)?.apply {
            setRestrictToMBTViles(false)
            setLocationTrackingButtonEnabled(true)
            setScreenOnButtonEnabled(true)
            setZoomBtnsEnabled(true)
            mapFrag.applyConfig(ctx, this)
        }

        mapFrag.setTapListener(this)

        root.visibility = View.GONE

        emptyView = ll.findViewById<View>(R.id.empty_view)
        tvWalkTime = ll.findViewById(R.id.tv_distance_walk)
        btCollapseExpandWalk = ll.findViewById(R.id.bt_expand_collapse_walk)
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener {
            toggleWalkContainerExpandStateWithInitCheck()
        }
        btPlayWalk = ll.findViewById(R.id.bt_play_walk)
        // Selected means "not playing", matching updatePlayButton for the initial stopped state.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener {
            togglePlayWalk()
        }

        btSpeedMultiply = ll.findViewById(R.id.bt_play_speed_multiply)
        // Sets the walk speed-up; each handler tick advances 50 ms times this factor.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = ll.findViewById(R.id.container_expand_collapse_walk)
        // walkExpanded is false on creation, so the walk controls start hidden.
        walkContainer.visibility = if (!walkExpanded) View.GONE else View.VISIBLE

        seekbarWalk = ll.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && context != null) {
                    // A drag by the user pauses playback, so a running walk handler stops after
                    // its current step instead of overriding the chosen position.
                    walkPaused = true
                    updatePlayButton()
                    // Seek bar progress counts whole seconds from the track start, so 30 maps to
                    // start time + 30,000 ms. mapTrack is assigned before the walk container
                    // holding this bar is first expanded.
                    val targetTimeMillis = mapTrack!!.getStartTime() + progress * 1000
                    mapTrack?.getPointAt(targetTimeMillis, walkPointInfo)

                    tvWalkTime.text = dateUtils.formatTime(targetTimeMillis)

                    trackOverlay?.getWalkPosition()?.set(walkPointInfo.getPosition())

                    // Holds the formatted distance along the track at the walk point;
                    // showWalkPosition appends the speed after it.
                    val speedStr = UnitConverter.distance(walkPointInfo.getDistance(), unitFormatDefault).format(context!!)
                    showWalkPosition(walkPointInfo, speedStr)
                    // Recenter only when auto-center is on or the walk marker has left the visible
                    // map, so free panning is kept otherwise.
                    if (trackOverlay!!.isAutoCenter() || !trackOverlay!!.isWalkPositionVisible()) {
                        mapFrag.getMapView().setMapCenter(trackOverlay!!.getWalkPosition())
                    }
                    mapFrag.getMapView().redraw()
                    // Axis markers use distance as x, matching the distance-based x axes of the
                    // speed, elevation and accuracy charts.
                    axisLabelsFor(walkPointInfo.getDistance().toFloat(), walkPointInfo)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Started after every view is bound, because the coroutine writes into them.
        loadTrackDetails(trackId)

        return ll
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            5 -> { // export
                ExportDialogFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("export_only", true)
                        putInt("dbItemType", 2)
                        putLongArray("dbItemIDs", longArrayOf(trackId))
                    }
                    DialogUtils.showDialogInActivity(this@TrackDetailsFragment.activity, this)
                    return true
                }
            }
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
                    DialogUtils.showDialog(this@TrackDetailsFragment, this)
                }
                return true
            }
            3 -> { // edit
                startActivity(Intent(activity, EditTrackActivity::class.java).apply {
                    putExtra("trackId", trackId)
                })
                return true
            }

            9 -> { // open currently loaded track in google earth app
                try {
                    // Opens the track in Google Earth only when the app is installed; otherwise
                    // offers to install it.
                    if (AppUtils.isAppInstalled(requireContext(), "com.google.earth")) {
                        TrackManager.openInGoogleEarth(requireActivity(), trackId)
                    } else {
                        InstallGoogleEarthDialogFragment().apply {
                            show(this@TrackDetailsFragment.childFragmentManager, InstallGoogleEarthDialogFragment::class.java.name)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
                return true
            }

            11 -> {
                // The bitmap is rendered on the IO dispatcher. No dialog is shown when there is no
                // profile.
                CoroutineScope(Dispatchers.Main).launch {
                    val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                        elevationData?.createProfileBitmap(requireContext())
                    }
                    if (bitmap != null) {
                        BitmapDialogFragment().apply {
                            arguments = Bundle().apply {
                                putParcelable("bmp", bitmap)
                            }
                            DialogUtils.showDialog(this@TrackDetailsFragment, this)
                        }
                    }
                }
                return true
            }
            12 -> {
                exportTrackPdf(false)
                return true
            }
            14 -> {
                exportTrackPdf(true)
                return true
            }
            21 -> { // delete elevation data
                // On success, the flipper switches to the no-data child, since no profile remains.
                if (ElevationDataManager.getInstance(requireContext()).deleteElevationProfile(trackId, segmentIndex)) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            22 -> { // export elevation data
                val dir = AppUtils.getExportDir(requireContext())
                val writer = ElevationCsvWriter.write(elevationData!!, dir, "elevation.csv")

                ShareFileDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("furi", Uri.fromFile(writer))
                    }
                    DialogUtils.showDialogInActivity(this@TrackDetailsFragment.activity, this)
                }
                return true
            }
            23 -> {
                Intent(activity, ShowItemOnMapActivity::class.java).apply {
                    val mapView = mapFrag.getMapView()
                    val layer = mapView.tiledMapLayer
                    layer?.apply {
                        putExtra("layer_id", getId())
                    }
                    putExtra("map_center", mapView.getMapCenter())
                    putExtra("zoom", mapView.zoomLevel)

                    // Item type 1 opens the whole track. Type 2 opens a single segment and also
                    // passes its index.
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
                    // Reloads only when the track still exists in the database.
                    AppController.get(requireContext()).reload()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Stops pending walk steps. Nulling the handler forces a new one on the next play, and
        // walkPaused keeps the state consistent with the stopped loop.
        walkHandler?.let {
            it.removeMessages(0)
            walkPaused = true
            walkHandler = null
        }
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // All items share group 123, so the whole menu stays hidden until the track info has
        // loaded.
        menu.setGroupVisible(123, trackInfo != null)
        // findItem returns null for items not in the menu, and the update is then skipped.
        menu.findItem(9)?.apply {
            isEnabled = trackInfo?.let { !it.isImported() } ?: false
        }
        menu.findItem(8)?.apply {
            // Fetching elevations requires a saved track, a network connection, and current data
            // whose source is not 2. Without any data it is enabled.
            isEnabled = trackId != -1L && if (NetworkUtils.isOnline(requireContext())) {
                elevationData?.let { it.getDataSource() != 2 } ?: true
            } else {
                false
            }
        }
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        openTrackInNavigator()
        return true
    }

    /**
     * Set the optional [text] into the given [TextView] and collapse the parent/container
     * when it is null or blank.
     */
    private fun setOptionalText(text: String?, textView: TextView) {
        // Unlike setOptionalTextFor, this animates the parent row and can show it again after it
        // was collapsed.
        val parent = textView.parent as ViewGroup
        if (text != null && text.isNotBlank()) {
            textView.text = text
            AnimUtils.expand(context, parent)
        } else {
            AnimUtils.collapse(context, parent)
        }
    }

    /**
     * Set the optional [text] into the given [TextView] and the parent of the [TextView] as visibility "gone"
     * when [text] is [null] or blank.
     */
    private fun setOptionalTextFor(text: String?, textView: TextView) {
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
        if (text != null && text.isNotBlank()) {
            textView.text = text
        } else {
            // The parent is only hidden here, never made visible again.
            parent.visibility = View.GONE
        }
    }

    private fun hideParent(txtV: TextView) {
        val parent = txtV.parent
        if (null != parent && parent is ViewGroup) {
            parent.visibility = View.GONE
        }
    }

    private fun bindClickIndex(txtV: TextView, key: Int) {
        (txtV.parent as View).apply {
            // The tag lets the click target be traced back to its TextView.
            tag = txtV
            setOnClickListener(this@TrackDetailsFragment)
        }
        // The key is the parent, because the click listener sits on the parent row, not on the
        // TextView.
        viewIndexMap[txtV.parent as View] = key
    }

    /**
     * Helper method to create a "stroke" Paint with some basic properties & given attributes.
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

    private fun updateWalkProgress(targetTimeMillis: Long) {
        // Inverse of the seek bar mapping, truncated to whole seconds: 12,750 ms after the start
        // gives progress 12.
        val progress = ((targetTimeMillis - mapTrack!!.getStartTime()) / 1000.0).toInt()
        seekbarWalk.progress = progress
    }

    private fun loadTrackDetails(trackId: Long) {
        root.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
        setTrackDataASync(trackId)
    }

    private fun setTrackDataASync(trackId: Long) {
        val ctx = requireContext()
        val trackManager = TrackManager.getInstance(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            val infoLabel = mapFrag.getInfoLabel()
            infoLabel.setText(R.string.loading)
            infoLabel.visibility = View.VISIBLE

            val (trackInfo, trackData) = withContext(Dispatchers.IO) {
                Pair(trackManager.getTrackInfo(trackId), trackManager.getTrackData(trackId, segmentIndex))
            }
            // If either lookup returns null, nothing is filled in and the map's info label keeps
            // showing the loading text.
            if (trackData == null || trackInfo == null || detached) return@launch

            this@TrackDetailsFragment.trackInfo = trackInfo
            this@TrackDetailsFragment.trackData = trackData
            // The overlay arrives through the callback. The walk code dereferences trackOverlay,
            // so walking depends on this having run.
            mapFrag.showTrack(trackData, true, trackId, segmentIndex) { overlay ->
                trackOverlay = overlay
            }

            val trackMetrics = withContext(Dispatchers.Default) {
                trackData.createMetrics(trackInfo)
            }
            trackSegments = trackMetrics

            activity?.title = StringUtil.concat(getString(R.string.track), " \"", trackInfo.getName(), "\"")
            tvName.text = trackInfo.getName()
            setOptionalTextFor(trackInfo.getActivity(), tvActivity)
            // The description belongs to the whole track, so segments never show it.
            val desc = if (segmentIndex == -1) trackInfo.getDescription() else null
            setOptionalTextFor(desc, tvDesc)
            tvDate.text = dateUtils.formatDate(trackInfo.getTime())

            // Prefer the duration from the metrics. For the whole track, fall back to the stored
            // track duration, otherwise hide the row.
            val duration = when {
                trackMetrics.getDuration() > 0L -> UnitConverter.formatDuration(trackMetrics.getDuration())
                segmentIndex == -1 && trackInfo.getDuration() > 0L -> UnitConverter.formatDuration(trackInfo.getDuration())
                else -> null
            }
            setOptionalTextFor(duration, tvDuration)

            tvDistance.text = UnitConverter.distance(trackMetrics.getDistance(), unitFormatDefault).format(ctx)

            // Shows "points / segments" only for a whole track with more than one segment, for
            // example "1234 / 3".
            val showSegmentCount = segmentIndex == -1 && trackInfo.getSegmentCount() > 1
            if (showSegmentCount) {
                tvPointsLabel.text = StringBuilder(getString(R.string.points)).append("/")
                    .append(getString(R.string.segments)).toString()
            }
            tvPoints.text = if (!showSegmentCount) trackMetrics.getPointCount().toString()
            else "${trackMetrics.getPointCount()} / ${max(1, trackInfo.getSegmentCount())}"

            if (trackInfo.hasTimestamps()) {
                tvStartTime.text = dateUtils.formatTime(trackMetrics.getStartTime())
            } else {
                hideParent(tvStartTime)
            }

            // Max speed is hidden for imported tracks that carry neither recorded nor calculated
            // speed.
            val maxSpeed = if (trackInfo.isImported() && !trackInfo.hasSpeed() && !trackInfo.hasCalculatedSpeed()) null
            else UnitConverter.speed(trackMetrics.getMaxSpeed(), unitFormatDefault).format(ctx)
            setOptionalTextFor(maxSpeed, tvSpeedMax)

            val avgSpeed = if (trackInfo.hasTimestamps()) UnitConverter.speed(trackMetrics.getAvgSpeed(), unitFormatDefault).format(ctx)
            else null
            setOptionalTextFor(avgSpeed, tvSpeedAvg)

            // Charts and elevation stats are built only for more than two points; otherwise the
            // views keep their layout defaults.
            if (trackMetrics.getPointCount() > 2) {
                if (trackInfo.isImported()) {
                    val label = "[" + getString(R.string.not_available) + "]"
                    val labelTextSize = resources.getDimension(R.dimen.axis_label_text_size)
                    if (!trackInfo.hasSpeed() && !trackInfo.hasCalculatedSpeed()) {
                        axisViewSpeed.setViewLabel(label)
                        axisViewSpeed.setViewLabelTextSize(labelTextSize)
                    }
                    if (!trackInfo.hasAccuracy()) {
                        axisViewAcc.setViewLabel(label)
                        axisViewAcc.setViewLabelTextSize(labelTextSize)
                    }
                }

                val res = resources
                // Chart lines are drawn at half the map's track line width.
                val strokeWidth = res.getDimension(R.dimen.track_line_width) / 2f
                val markerSize = res.getDimension(R.dimen.axis_line_width)

                // The speed chart is hidden when there is no speed data of either kind. Otherwise
                // values, segment labels and the marker are prepared off the main thread.
                if ((detached || trackInfo.isImported()) && !trackInfo.hasCalculatedSpeed() && !trackInfo.hasSpeed()) {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        addXAxisLabels(axisViewSpeed, trackMetrics)
                        axisViewSpeed.setValues(trackMetrics.getSpeeds(), createPaint(Color.BLUE, strokeWidth))
                        speedAxisTool = AxisMarker(ctx, markerSize)
                    }
                    axisViewSpeed.invalidate()
                }

                if ((detached || trackInfo.isImported()) && !trackInfo.hasAccuracy()) {
                    (axisViewAcc.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        addXAxisLabels(axisViewAcc, trackMetrics)
                        axisViewAcc.setValues(trackMetrics.getAccuracies(), createPaint(Color.RED, strokeWidth))
                        accAxisTool = AxisMarker(ctx, markerSize)
                    }
                    axisViewAcc.invalidate()
                }

                val profile = withContext(Dispatchers.Default) {
                    loadElevationProfile(trackInfo)
                }
                if (profile != null && profile.hasData()) {
                    // For a segment after the first, the elevation x axis starts at the segment's
                    // start distance, so x values match distances along the whole track.
                    if (segmentIndex > 0) {
                        axisViewElevation.xStartOffset = trackMetrics.getStartDistance().toFloat()
                    }
                    axisViewElevation.setProfile(profile) { marker ->
                        elevationAxisTool = marker
                    }
                    showElevationStats(profile)
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
                elevationData = profile
            }

            if (ActivityUtils.isAlive(activity)) {
                // The walk is time-based, so its button appears only for tracks with timestamps.
                btCollapseExpandWalk.visibility = if (trackInfo.hasTimestamps()) View.VISIBLE else View.GONE
                // Re-evaluates onPrepareOptionsMenu now that trackInfo is set, which makes the
                // menu group visible.
                activity?.invalidateOptionsMenu()
            }
        }
    }

    private fun showWalkPosition(walkPt: TrackWalkPoint, speedStr: String) {
        val ctx = context ?: return
        val trackOverlay = trackOverlay ?: return

        // Label format: "<distance> (<speed>)", plus a second line "Elevation: <value>" when the
        // point has elevation.
        val sb = StringBuilder(speedStr).append(" (")
        sb.append(UnitConverter.speed(walkPt.getSpeed(), unitFormatDefault).format(ctx)).append(")")
        if (walkPt.hasElevation()) {
            sb.append('\n').append(getString(R.string.elevation)).append(": ")
                .append(UnitConverter.elevation(walkPt.getElevation(), unitFormatDefault).format(ctx))
        }
        trackOverlay.setWalkLabel(sb.toString())
    }

    private fun toggleWalk() {
        walkExpanded = !walkExpanded
        updatePlayButton()
        btCollapseExpandWalk.isSelected = walkExpanded
        // Collapsing sets walkPaused so a running walk loop stops, and shows the whole track
        // again.
        if (!walkExpanded) {
            walkPaused = true

            AnimUtils.collapse(activity, walkContainer)
            mapFrag.showTrack(trackData!!, true)
        } else { // center map to walk position
            AnimUtils.expand(activity, walkContainer)

            with(mapFrag.getMapView()) {
                tiledMapLayer?.let {
                    // Expanding zooms to the tiled layer's maximum zoom and centers on the current
                    // walk point.
                    zoomTo(it.getMaxZoomLevel())
                }
                trackOverlay?.let {
                    setMapCenter(it.getWalkPosition())
                }
            }
        }
        trackOverlay?.setWalkMode(walkExpanded)
        mapFrag.getMapView().redraw()
        setAxisMarkersVisible(walkExpanded)
    }

    private fun setAxisMarkersVisible(visible: Boolean) {
        speedAxisTool?.apply {
            setVisible(visible)
            axisViewSpeed.invalidate()
        }
        elevationAxisTool?.apply {
            setVisible(visible)
            axisViewElevation.invalidate()
        }
        accAxisTool?.apply {
            setVisible(visible)
            axisViewAcc.invalidate()
        }
    }

    private fun toggleWalkContainerExpandStateWithInitCheck() {
        val trackSegment = trackSegments ?: return
        val trackInfo = trackInfo ?: return
        val trackPoints = trackSegment.getPoints() ?: return
        // A walk needs at least two points to interpolate between.
        if (trackPoints.size < 2) return
        val ctx = context ?: return

        // The WalkTrack is built only on the first expand. Later toggles reuse it, since
        // walkLoaded stays true.
        if (!walkExpanded && !walkLoaded) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    mapTrack = WalkTrack(ctx, trackPoints, trackInfo)
                }
                mapTrack?.also { track ->
                    tvWalkTime.text = dateUtils.formatTime(track.getStartTime())
                    // Rounded up so the bar can reach the end: a duration of 125,400 ms gives a
                    // max of 126 seconds.
                    seekbarWalk.max = Math.ceil(track.getDuration() / 1000.0).toInt()
                    walkLoaded = true
                    // Scrolls so the map container reaches the top of the scroll view. Its
                    // position is taken relative to the root's top, and nothing is scrolled when
                    // it is already at or above it.
                    if (root is ScrollView) {
                        val rootLoc = IntArray(2)
                        root.getLocationOnScreen(rootLoc)
                        val offset = rootLoc[1]
                        mapContainer.getLocationInWindow(rootLoc)
                        val mapContainerTop = rootLoc[1] - offset
                        if (mapContainerTop > 0) {
                            (root as ScrollView).smoothScrollBy(0, mapContainerTop)
                        }
                    }
                    toggleWalk()
                }
            }
        } else {
            toggleWalk()
        }
    }

    private fun updatePlayButton() {
        // Shows the play state whenever the walk is stopped or paused.
        btPlayWalk.isSelected = !walkPlaying || walkPaused
    }

    /**
     * Update the position in all axes.
     *
     * @param x value for the x axis
     * @param pos the current position data
     */
    private fun axisLabelsFor(x: Float, pos: TrackWalkPoint) {
        val ctx = context ?: return

        speedAxisTool?.apply {
            setValue(x, pos.getSpeed().toFloat(), UnitConverter.speed(pos.getSpeed().toFloat(), unitFormatDefault).format(ctx))
            axisViewSpeed.invalidate()
        }
        elevationAxisTool?.apply {
            setValue(x, pos.getElevation().toFloat(), UnitConverter.elevation(pos.getElevation(), unitFormatDefault).format(ctx))
            axisViewElevation.invalidate()
        }
        accAxisTool?.apply {
            setValue(x, pos.getAccuracy(), UnitConverter.accuracy(pos.getAccuracy(), unitFormatDefault).format(ctx))
            axisViewAcc.invalidate()
        }
    }

    private fun showElevationStats(data: ElevationProfileData?) {
        if (null != data && data.hasData()) {
            val ctx = context
            if (null != ctx) {
                tvAltMinMax.text = StringUtil.concat(
                    UnitConverter.elevation(data.getMinElevation(), unitFormatDefault).format(ctx), " / ",
                    UnitConverter.elevation(data.getMaxElevation(), unitFormatDefault).format(ctx)
                )

                tvAltGain.text = StringUtil.concat(
                    "\u2197", UnitConverter.elevation(
                        data.getAscent(),
                        unitFormatDefault
                    ).format(ctx)
                )
                tvAltLoss.text = StringUtil.concat(
                    "\u2198", UnitConverter.elevation(
                        data.getDescent(),
                        unitFormatDefault
                    ).format(ctx)
                )

                tvAltDataSource.text = getString(R.string.data_source) + ": " + data.getDataSourceName(ctx)
                tvAltDataSource.visibility = View.VISIBLE
                tvElevationXYScale.text = axisViewElevation.xyScaleString
            }
        } else {
            tvAltMinMax.setText(R.string.no_elevation_data)
            hideParent(tvAltMinMax)
            hideParent(tvAltGain)
            hideParent(tvAltLoss)
        }
    }

    private fun loadElevationProfile(trackData: TrackInfo): ElevationProfileData? {
        // A stored profile from ElevationDataManager takes precedence over the track's own
        // elevations.
        val stored = ElevationDataManager.getInstance(requireContext()).getElevationProfile(trackId, segmentIndex)
        if (stored != null) return stored

        val trackSegments = trackSegments
        var profile: ElevationProfileData? = null
        if (trackData.hasElevation() && trackSegments != null) {
            val points = trackSegments.getPoints()
            profile = ElevationProfileData().also {
                // The metrics' elevation values are used only for the whole track or the first
                // segment. For later segments, setData receives null.
                it.setData(points!!, if (segmentIndex < 1) this.trackSegments?.getElevations() else null)
                // Imported tracks get data source 3, recorded ones 1. onPrepareOptionsMenu
                // disables fetching only for source 2.
                it.setDataSource(if (trackData.isImported()) 3 else 1)
            }
        }
        return profile
    }

    private fun exportTrackPdf(showProfileAndSpeed: Boolean) {
        val track = trackInfo ?: return
        val ctx = context ?: return

        // Map controls and the walk button are hidden before the map container is rendered into
        // the PDF. The button comes back only when showProfileAndSpeed is true.
        mapFrag.hideMapControls()
        btCollapseExpandWalk.visibility = View.GONE

        val pdfFolder = FileLocations.getPdfDir(ctx)
        // The millisecond timestamp keeps successive exports from overwriting each other.
        val targetFile = File(pdfFolder, "trackp_${System.currentTimeMillis()}.pdf")

        // The callback opens the report and brings the map overlays and the walk button back.
        PdfExporter().generatePdfAsync(
            ctx,
            PdfExporter.ReportInput(track, trackSegments, elevationData, mapContainer, axisViewElevation, axisViewSpeed),
            targetFile,
            PdfExportCallback(false, this, ctx)
        )
    }

    private fun fetchElevationData() {
        // Does nothing until a track id has been passed in the arguments.
        if (trackId != -1L) {
            // Shows the progress child while the request runs. The callback switches to 1 on data,
            // or to 2 on none.
            viewflipperElevProfile.displayedChild = 0
            val ctx = requireContext()
            val elevationManager = ElevationDataManager.getInstance(ctx)
            elevationManager.fetchElevationProfile(trackId, segmentIndex) { profile ->
                elevationData = profile
                if (profile != null && profile.hasData()) {
                    axisViewElevation.setProfile(profile) { marker ->
                        elevationAxisTool = marker
                    }
                    showElevationStats(profile)
                    viewflipperElevProfile.displayedChild = 1
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
            }
        }
    }

    private fun showDbItemDialog() {
        ExportDialogFragment().apply {
            setArguments(Bundle().apply {
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", longArrayOf(trackId))
            })
            DialogUtils.showDialog(this@TrackDetailsFragment, this)
        }
    }

    private fun openTrackInNavigator() {
        val activity = activity ?: return
        if (segmentIndex == -1) {
            TrackManager.openTrackInNavigator(activity, trackId)
        } else {
            TrackManager.openTrackSegmentInNavigator(activity, trackId, segmentIndex)
        }
    }

    private fun togglePlayWalk() {
        walkPlaying = !walkPlaying
        // A toggle that stops an unpaused walk only pauses and drops pending steps. Every other
        // case (re)starts the walk from the seek bar time.
        if (!walkPlaying && !walkPaused) {
            walkPaused = true
            walkHandler?.removeMessages(0)
        } else {
            val track = mapTrack ?: return
            root.keepScreenOn = true
            // Playback resumes from the seek bar position, so a dragged position becomes the new
            // start.
            walkTimeMillis = track.getStartTime() + seekbarWalk.progress * 1000
            // Starting play within 2 s of the end restarts from the beginning; otherwise the walk
            // would finish after one step.
            if (abs(mapTrack!!.getEndTime() - walkTimeMillis) < 2000L) {
                walkTimeMillis = mapTrack!!.getStartTime()
            }

            if (null == walkHandler) {
                // Created once and reused across toggles. onPause drops it, so the next play
                // creates a fresh one.
                walkHandler = object : Handler() {
                    private fun finishWalk() {
                        removeMessages(0)
                        walkPlaying = false
                        updatePlayButton()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return
                        val speedup = btSpeedMultiply.multiplyFactor

                        // Track time advanced per tick. With the factor of 4 set in onCreateView
                        // this is 200 ms of track time every 20 ms delay, roughly ten times real
                        // time.
                        val timeStep = 50 * speedup

                        track.getPointAt(walkTimeMillis, walkPointInfo)

                        val walkPointTimeFormatted = dateUtils.formatTime(walkPointInfo.getTime())
                        tvWalkTime.text = walkPointTimeFormatted

                        track.getPointAt(walkTimeMillis, walkPointInfo)
                        trackOverlay!!.getWalkPosition().set(walkPointInfo.getPosition())

                        val speedValue = UnitConverter.distance(walkPointInfo.getDistance(), unitFormatDefault)
                        val speedStr = speedValue.format(ctx)
                        showWalkPosition(walkPointInfo, speedStr)

                        updateWalkProgress(walkTimeMillis)
                        mapFrag.getMapView().apply {
                            setMapCenter(trackOverlay!!.getWalkPosition())
                            redraw()
                        }

                        axisLabelsFor(walkPointInfo.getDistance().toFloat(), walkPointInfo)

                        walkTimeMillis += timeStep

                        // When paused, the current step is still drawn and the walk then finishes.
                        // When not paused and past the end, time is clamped to the end time and
                        // the bar is set to its last position first.
                        if (!walkPaused) {
                            if (walkTimeMillis <= mapTrack!!.getEndTime()) {
                                // Reschedules itself every 20 ms until the end time is passed or
                                // walkPaused is set.
                                walkHandler!!.sendEmptyMessageDelayed(0, 20L)
                                return
                            }
                            walkTimeMillis = mapTrack!!.getEndTime()
                            updateWalkProgress(walkTimeMillis)
                        }
                        finishWalk()
                    }
                }
            }
            // Clear the pause flag before the first message; otherwise the handler would finish
            // after a single step.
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
    private fun addXAxisLabels(axisView: AxisView, trackSegment: TrackMetrics) {
        val segments = trackSegment.getSegmentMetrics()
        val segCount = segments.size
        if (segCount > 1) {
            // Starts at 1 because the first segment begins at x = 0 and needs no extra label.
            for (i in 1 until segCount) {
                val segment = segments[i]
                axisView.xAxisExtraLabels.add(segment.getStartDistance().toFloat())
            }
        }
    }

    companion object
}
