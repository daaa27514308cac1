/*
 * Runs the map's measuring mode as a support action mode. It takes the measuring overlay from the
 * overlay manager, shows the running length or area in the mode's custom view, and passes map
 * taps, touches and menu items to that overlay. onCreateActionMode must run first: it sets the
 * measure tool, the label views and the active flag that isHit and onMapTouch check.
 * onDestroyActionMode removes the added views and the overlay and clears that flag. Point changes
 * go through invalidateActionMode, which refreshes the labels and then has onPrepareActionMode
 * recompute the menu. Stored measurements and waypoint lists are read on the IO dispatcher and
 * applied on the main thread.
 */
package raltevan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.view.ActionMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.WaypointSelectDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.GridReference
import app.geo.LocationFactory
import app.geo.ScreenUtils
import app.geo.TrackMenuHelper
import app.geo.UnitFormatter
import app.geo.Measure as UnitValue
import app.geo.UtmConverter
import app.geo.ViewAnimations
import app.geo2.GeoObjectFactory
import app.kml.KmlReader
import app.kml.SaxTrackReader
import app.kml.TrackRecorder
import app.layers.MeasurementDatabase
import app.layers.ShapeStore
import app.layers.WaypointStore
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.PolygonArea
import app.track.Waypoint

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import com.miberen.mapapp.MapView
import com.miberen.mapapp.MeasureCallback
import com.miberen.mapapp.MeasureTool
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StoredMeasurementsFragmentActivity
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity

/**
 * Action mode implementation to handle the measurement use-case.
 */
class MeasureActionModeCallback(
    private val mapActivity: TileMapActivity,
    private val measurementId: Long = -1L,
    private val wpIDs: LongArray? = null
) :
    ActionMode.Callback, MeasureCallback {

    /**
     * Scratch value handed as the last argument to every UnitFormatter call in this class.
     */
    private val unitValue = UnitValue()
    /**
     * Filled by fillResult in updateValueLabels only. buildValueText reads it without refilling,
     * so the dialog suggestions show the values from the last label refresh.
     */
    private val measureState = MeasureTool.MeasureResult()
    /**
     * Both stores are only asked for counts in onPrepareActionMode, to decide whether the
     * stored-measurement and add-waypoint items are shown.
     */
    private val storedMeasurements = MeasurementDatabase.factory.get(mapActivity)
    private val waypointDb = WaypointStore.factory.get(mapActivity)

    /**
     * Set by startActionMode. While it is null, finish and invalidate calls on it do nothing.
     */
    private var actionMode: ActionMode? = null
    /**
     * True from the end of onCreateActionMode until onDestroyActionMode. isHit and onMapTouch
     * ignore input while it is false, but onMapTap does not check it.
     */
    private var active = false

    /**
     * Overlay taken from the overlay manager in onCreateActionMode. It stays null before that or
     * when the manager returns no overlay, so every use goes through a safe call.
     */
    private var measure: MeasureTool? = null
    /**
     * Type-selection panel. It is created only when both corners of the visible map fall into the
     * same UTM zone; otherwise it stays null.
     */
    private var actionView: View? = null
    /**
     * Square view the measure tool draws into. It is created once per mode and set back to null on
     * destroy so the next mode builds a new one.
     */
    private var indicatorView: ImageView? = null

    /**
     * Assigned from the measure_values layout in onCreateActionMode. updateValueLabels would throw
     * if it reached these before that.
     */
    private lateinit var viewSwitcher: ViewSwitcher
    /**
     * Assigned only in the same-zone branch of onCreateActionMode, which is why setType checks
     * isInitialized before touching them.
     */
    private lateinit var rbTypePath: RadioButton
    private lateinit var rbTypeArea: RadioButton
    private lateinit var tvValLength: TextView
    private lateinit var tvValArea: TextView
    private lateinit var tvValPerimeter: TextView

    /**
     * User-chosen units applied on the next label refresh. A null value is passed to the formatter
     * unchanged.
     */
    private var lengthUnit: UnitFormatter.ResultConfig? = null
    private var areaUnit: UnitFormatter.ResultConfig? = null

    /**
     * Set by setType before it checks a radio button in code, so the resulting change callback
     * does not call changeType back on the tool. Each callback clears it again.
     */
    private var suppressTypeChange = false

    /**
     * Opens the unit chooser that matches the current type, distance units for a path and area
     * units for an area, each with its own request number. It does nothing without a measure tool.
     */
    private fun showHelp() {
        val m = measure ?: return
        when (m.type) {
            MeasureTool.MeasureType.PATH -> {
                TrackMenuHelper.showDistanceUnitOptions(mapActivity, 4565)
            }

            MeasureTool.MeasureType.AREA -> {
                TrackMenuHelper.showAreaUnitOptions(mapActivity, 4566)
            }
        }
    }

    /**
     * Labels first, then the menu. onPrepareActionMode reads the tool's point count and undo
     * state, so it must see the updated tool.
     */
    private fun invalidateActionMode() {
        updateValueLabels()
        actionMode?.invalidate()
    }

    /**
     * Only a checked event from the user switches the tool to PATH. An unchecked event, or one
     * caused by setType, just clears the suppress flag.
     */
    private fun onPathChecked(v: ScreenTileMapView2, button: CompoundButton, isChecked: Boolean) {
        if (!suppressTypeChange) {
            if (isChecked) {
                measure?.changeType(v, MeasureTool.MeasureType.PATH)
                invalidateActionMode()
            }
        }
        suppressTypeChange = false
    }

    /**
     * Same flow as onPathChecked, but switches the tool to AREA.
     */
    private fun onAreaChecked(v: ScreenTileMapView2, button: CompoundButton, isChecked: Boolean) {
        if (!suppressTypeChange) {
            if (isChecked) {
                measure?.changeType(v, MeasureTool.MeasureType.AREA)
                invalidateActionMode()
            }
        }
        suppressTypeChange = false
    }

    private fun onIndicatorClick(view: View) {
        showHelp()
    }

    /**
     * Passes this object as the callback, so the activity later calls onCreateActionMode on it.
     */
    fun startActionMode() {
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * Name suggestion for saving: the center of the points' bounding box, written in the
     * coordinate format from the default preferences. Without a measure tool it uses the plain
     * measure string.
     */
    private fun buildWaypointSummary(ctx: Context): String {
        val points = measure?.points
        return if (points != null) {
            val bb = BoundingBox.fromPoints(points)
            CoordFormatFactory.fromDefaultPreferences(ctx).formatPoint(bb.getCenter())
        } else ctx.getString(R.string.measure)
    }

    /**
     * Description suggestion. An empty string is returned when there is no tool. For a path it
     * gives the length; for an area it gives "<area> / <perimeter label>: <length>", all formatted
     * with the current units.
     */
    private fun buildValueText(ctx: Context): String {
        return when (measure?.type ?: return "") {
            MeasureTool.MeasureType.PATH -> {
                UnitFormatter.formatDistanceFine(
                    measureState.length, lengthUnit, unitValue
                ).formatWithValue(ctx)
            }

            MeasureTool.MeasureType.AREA -> {
                val sb = StringBuilder()
                sb.append(
                    UnitFormatter.formatArea(
                        measureState.area, areaUnit, unitValue
                    ).formatWithValue(ctx)
                )
                sb.append(" / ")
                sb.append(mapActivity.getString(R.string.perimeter)).append(": ")
                sb.append(
                    UnitFormatter.formatDistanceFine(
                        measureState.length, lengthUnit, unitValue
                    ).formatWithValue(ctx)
                )
                sb.toString()
            }
        }
    }

    /**
     * Pulls fresh numbers from the tool into measureState and writes them into the label views.
     * Switcher child 0 holds the path length and child 1 holds the area and perimeter. The child
     * is only set when it differs from the one already shown.
     */
    fun updateValueLabels() {
        val m = measure ?: return
        m.fillResult(measureState)
        when (m.type) {
            MeasureTool.MeasureType.PATH -> {
                tvValLength.text = UnitFormatter.formatDistanceFine(
                    measureState.length, lengthUnit, unitValue
                ).formatWithValue(mapActivity)

                if (viewSwitcher.displayedChild != 0) viewSwitcher.displayedChild = 0
            }

            MeasureTool.MeasureType.AREA -> {
                tvValArea.text = UnitFormatter.formatArea(
                    measureState.area, areaUnit, unitValue
                ).formatWithValue(mapActivity)
                val st = StringBuilder()
                st.append(mapActivity.getString(R.string.perimeter)).append(": ")
                st.append(
                    UnitFormatter.formatDistanceFine(
                        measureState.length, lengthUnit, unitValue
                    ).formatWithValue(mapActivity)
                )
                tvValPerimeter.text = st.toString()

                if (viewSwitcher.displayedChild != 1) viewSwitcher.displayedChild = 1
            }
        }
    }

    /**
     * Part of MeasureCallback, giving the tool access to the activity's map view.
     */
    override fun getMapController(): MapView {
        return mapActivity.getMapView()
    }

    /**
     * Called by the tool through MeasureCallback when its type changes. The radio buttons are
     * updated only if the type selector exists, but the labels and menu are always refreshed.
     */
    override fun setType(type: MeasureTool.MeasureType) {
        if (::rbTypePath.isInitialized && ::rbTypeArea.isInitialized) {
            suppressTypeChange = true
            when (type) {
                MeasureTool.MeasureType.PATH -> rbTypePath.isChecked = true
                MeasureTool.MeasureType.AREA -> rbTypeArea.isChecked = true
            }
        }
        invalidateActionMode()
    }

    /**
     * Allows external elements to check if clicks hit the measure only when overlay is
     * activated.
     */
    fun isHit(x: Float, y: Float): Boolean {
        // Gives false while inactive or without a tool; otherwise gives whatever the tool's point
        // selection at this screen position reports.
        return if (!active) false else measure?.selectPointAt(x, y, mapActivity.getMapView()) ?: false
    }

    /**
     * Converts the tap's screen position into a map point and appends it to the measurement. It
     * always returns true, so the tap counts as consumed.
     */
    fun onMapTap(event: MotionEvent): Boolean {
        val gp = GeoPoint()
        mapActivity.mapView.screenToMapPoint(event.x, event.y, gp)
        measure?.addPoint(mapActivity.mapView, gp)
        invalidateActionMode()
        return true
    }

    /**
     * Labels and menu are refreshed only on ACTION_UP, so a drag does not reformat the values on
     * every move event. It returns the tool's handled flag, or false when inactive or without a
     * tool.
     */
    fun onMapTouch(event: MotionEvent): Boolean {
        if (!active) return false
        measure?.handleTouch(event, mapActivity.mapView)?.also { handled ->
            if (handled && event.action == MotionEvent.ACTION_UP) {
                invalidateActionMode()
            }
            return handled
        }
        return false
    }

    /**
     * Builds a new record with id -1, the current time, the tool's type value, the bounding-box
     * center, the current zoom and a copy of the point list. It then shows a toast, ends the mode
     * and opens the stored-measurements screen. Nothing happens without a tool.
     */
    fun saveMeasurement(name: String, desc: String) {
        measure?.let {
            val ctx = mapActivity
            val msrmntDb = MeasurementDatabase.factory.get(ctx)
            val center = BoundingBox.fromPoints(it.points).getCenter()
            val polyArea = PolygonArea(
                -1L,
                name,
                desc,
                System.currentTimeMillis(),
                it.type.value,
                center.latitude,
                center.longitude,
                getMapController().zoomLevel,
                ArrayList<GeoPoint?>(it.points)
            )
            msrmntDb.insertMeasurement(polyArea)
            Toast.makeText(ctx, R.string.measurement_saved, Toast.LENGTH_LONG).show()
            finishActionMode()
            mapActivity.startActivity(
                Intent(
                    mapActivity,
                    StoredMeasurementsFragmentActivity::class.java
                )
            )
        }
    }

    /**
     * Ends the action mode, which leads to onDestroyActionMode and removal of the overlay.
     */
    fun finishActionMode() {
        actionMode?.finish()
    }

    /**
     * If a fragment tagged "stored_measurements" is attached, only that fragment is removed;
     * otherwise the whole measuring mode ends.
     */
    fun dismissStoredFragment() {
        val fm = mapActivity.supportFragmentManager
        val sf = fm.findFragmentByTag("stored_measurements")
        if (sf != null) {
            fm.beginTransaction().remove(sf).commit()
        } else finishActionMode()
    }

    /**
     * Unlike addWaypoint, this also refreshes the menu and moves the map center to the waypoint
     * before redrawing.
     */
    fun centerOnWaypoint(wp: Waypoint) {
        measure?.addPoint(mapActivity.mapView, wp.geoPoint)
        invalidateActionMode()
        val mapView = mapActivity.mapView
        mapView.setMapCenter(wp.geoPoint)
        mapView.redrawWithOverlays()
    }

    /**
     * The ids match those added in onCreateActionMode. Redo and undo refresh the display and
     * return true only when the tool reports success.
     */
    override fun onActionItemClicked(mode: ActionMode, mi: MenuItem): Boolean {
        when (mi.itemId) {
            1 -> {
                return if (measure?.redo() == true) {
                    invalidateActionMode()
                    true
                } else false
            }

            2 -> {
                return if (measure?.undo() == true) {
                    invalidateActionMode()
                    true
                } else false
            }

            3 -> {
                showHelp()
                return true
            }

            // The target activity class is named by a string resource and resolved at runtime. A
            // missing class is only logged, and the click is still consumed.
            4 -> {
                try {
                    val clazz = Class.forName(mapActivity.getString(R.string.options_activity_class))
                    val intent = Intent(mapActivity, clazz)
                    mapActivity.startActivity(intent)
                } catch (e: ClassNotFoundException) {
                    AppLog.logErrorTag(e)
                }

                return true
            }

            5 -> {
                showSuggestionDialog()
                return true
            }

            // The result comes back to the activity under this request number, not to this
            // callback.
            6 -> {
                mapActivity.startActivityForResult(
                    Intent(
                        mapActivity,
                        StoredMeasurementsFragmentActivity::class.java
                    ), 45764
                )
                return true
            }

            // The points are turned into path or polygon objects to match the measurement type and
            // stored as one collection. The measure string is the title and the tool's type name
            // is the description. The shape list opens only when the insert returns an id other
            // than -1.
            10 -> {
                measure?.also {
                    val shape = when (it.type) {
                        MeasureTool.MeasureType.PATH -> GeoObjectFactory.createPathObjects(
                            mapActivity,
                            it.points
                        )

                        MeasureTool.MeasureType.AREA -> GeoObjectFactory.createPolygonObjects(
                            mapActivity,
                            it.points
                        )
                    }
                    val store = ShapeStore.holder.get(mapActivity)
                    val title = mapActivity.getString(R.string.measure)

                    if (store.insertCollection(
                            shape,
                            title,
                            it.getTypeName(mapActivity)
                        ) != -1L
                    ) {
                        mapActivity.startActivity(
                            Intent(
                                mapActivity,
                                ShapeListFragmentActivity::class.java
                            )
                        )
                    }
                }
                return true
            }

            // Reads a bundled KML asset into a TrackRecorder and takes the first segment of the
            // first track. It appends each of those points, then centers and zooms the map to
            // their bounding box.
            11 -> {
                val mapView = mapActivity.mapView
                val kmlReader: SaxTrackReader = KmlReader()
                val tr = TrackRecorder()

                mapActivity.assets.also {
                    val inputStream = it.open("Umriss_BRD.kml")
                    kmlReader.parseStream(mapActivity, tr, inputStream, null)
                }

                val points = tr.tracks.first().segments.first().points
                points?.also {
                    for (p in it) {
                        measure?.addPoint(mapView, GeoPoint(p.latitude, p.longitude))
                    }

                    val tbb = BoundingBox.fromPoints(it)
                    mapView.setMapCenter(tbb.getCenter())
                    val fitZoom = mapView.getZoomLevelToFit(tbb)
                    mapView.setZoomLevelIfSupported(fitZoom)
                    mapView.redrawWithOverlays()

                    invalidateActionMode()
                }
                return true
            }

            // Opens the waypoint picker, passing the current map center under "orderLoc" along
            // with fixed mode and request values.
            12 -> {
                mapActivity.mapView.getMapCenter().also {
                    val df = WaypointSelectDialogFragment()
                    val args = Bundle()
                    args.putInt("mode", 1)
                    args.putInt("reqCode", 2318)
                    args.putParcelable("orderLoc", LocationFactory.toLocation(it))
                    df.arguments = args
                    DialogHelper.showInActivity(mapActivity, df)
                }

            }
        }
        return false
    }

    /**
     * Save dialog with two text fields: the name is prefilled with the center coordinates and the
     * description with the measured values. The dialog's result is tagged with the action number
     * set below.
     */
    private fun showSuggestionDialog() {
        val ctx = mapActivity.applicationContext
        val df = EnterMultiTextDialogFragment()
        val args = Bundle()
        args.putString("title", ctx.getString(R.string.save_measurement))
        args.putStringArray(
            "text.hints",
            arrayOf(
                ctx.getString(R.string.name),
                ctx.getString(R.string.description)
            )
        )
        args.putStringArray(
            "text.sugs",
            arrayOf(
                buildWaypointSummary(ctx),
                buildValueText(ctx)
            )
        )
        args.putInt("action", 34542)
        df.arguments = args
        DialogHelper.showDialog(mapActivity.supportFragmentManager, df)
    }

    /**
     * Screen orientation stays locked for the whole mode and is released in onDestroyActionMode.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        ScreenUtils.setOrientationLock(mapActivity, true)
        val lm = mapActivity.getOverlayManager()
        // Overlay id 26 is the same one that onDestroyActionMode removes.
        measure = lm?.getOverlay(26) as MeasureTool?

        val mapView = mapActivity.mapView
        val inflater = mapActivity.layoutInflater
        val ctv = inflater.inflate(R.layout.measure_values, mapActivity.rootView, false)
        viewSwitcher = ctv.findViewById(R.id.viewswitcher)
        tvValLength = ctv.findViewById(R.id.tv_length)
        tvValArea = ctv.findViewById(R.id.tv_area)
        tvValPerimeter = ctv.findViewById(R.id.tv_perimeter)
        // Zero placeholder for the perimeter until the first updateValueLabels call.
        tvValPerimeter.text = UnitFormatter.formatDistanceFine(
            0.0, null, null
        ).formatWithValue(mapActivity)

        // Converts the top-left and bottom-right screen corners to UTM grid references to find out
        // whether the visible area lies within one zone.
        try {
            val converter = UtmConverter()
            val tileRect = Rect()
            mapView.clipToRect(tileRect)

            // top-left in view => top-left in map in projection-coordinates
            val topLeft = GeoPoint()
            mapView.screenToMapPoint(tileRect.left.toFloat(), tileRect.top.toFloat(), topLeft)
            topLeft.normalize()

            // lower-right in view => lower-right in map in projection-coordinates
            val lowerRight = GeoPoint()
            mapView.screenToMapPoint(
                tileRect.right.toFloat(),
                tileRect.bottom.toFloat(), lowerRight
            )
            lowerRight.normalize()

            val ref1 = GridReference()
            converter.convertGeoPoint(topLeft, ref1)
            val ref2 = GridReference()
            converter.convertGeoPoint(lowerRight, ref2)

            if (ref1.zone == ref2.zone) { // only when showing the same zone, we will be able to show UTM measurements...
                // From here the radio buttons exist, so setType can mirror type changes onto them.
                actionView = inflater.inflate(R.layout.measure_type_selection, mapActivity.rootView, false)
                rbTypePath = actionView!!.findViewById(R.id.bt_type_path)
                rbTypePath.setOnCheckedChangeListener { b, c -> onPathChecked(mapView, b, c) }
                rbTypeArea = actionView!!.findViewById(R.id.bt_type_area)
                rbTypeArea.setOnCheckedChangeListener { b, c -> onAreaChecked(mapView, b, c) }

                // The panel is added to the root at the bottom-left in a hidden state and then
                // handed to ViewAnimations to be shown.
                actionView!!.visibility = View.GONE
                mapActivity.rootView.addView(
                    actionView,
                    RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).also {
                        it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        it.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    })

                ViewAnimations.showWithAnimation(mapActivity, actionView!!)
            }

        } catch (e: Exception) {
            // Any failure during the zone test or the panel setup is only logged. The mode still
            // starts, just without the type selector.
            AppLog.logErrorTag(e)
        }
        // Tapping the value display opens the unit chooser for the current type.
        ctv.setOnClickListener { v -> onIndicatorClick(v) }
        mode.customView = ctv

        val res = mapActivity.resources
        // The indicator is a square one third of the smaller screen dimension; for example, 1080
        // px gives 360 px. It sits at fixed top and left margins.
        if (indicatorView == null) {
            val padding = res.getDimensionPixelSize(R.dimen.spot_view_padding)
            indicatorView = ImageView(mapActivity)
            indicatorView!!.setBackgroundColor(Color.parseColor("#ffcccccd"))
            indicatorView!!.visibility = View.GONE
            indicatorView!!.setPadding(padding, padding, padding, padding)
            val size = (ScreenUtils.getMinScreenSize(mapActivity) / 3.0).toInt()
            val spotViewLP = RelativeLayout.LayoutParams(size, size)
            spotViewLP.addRule(RelativeLayout.ALIGN_LEFT)
            spotViewLP.topMargin = res.getDimensionPixelSize(R.dimen.spot_view_margin_top)
            spotViewLP.leftMargin = res.getDimensionPixelSize(R.dimen.spot_view_margin_left)
            mapActivity.rootView.addView(indicatorView, spotViewLP)
            measure?.updateSpotView(indicatorView!!)
        }

        // Registered after the views exist, so the tool's calls to setType and updateValueLabels
        // can reach them.
        measure?.callback = this

        // Redo and undo are always shown as icons. Their enabled state is set in
        // onPrepareActionMode.
        menu.add(
            Menu.NONE,
            1,
            Menu.NONE,
            R.string.redo
        ).setIcon(R.drawable.ic_redo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(
            Menu.NONE,
            2,
            Menu.NONE,
            R.string.undo
        ).setIcon(R.drawable.ic_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(
            Menu.NONE,
            3,
            Menu.NONE,
            R.string.help
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(
            Menu.NONE,
            4,
            Menu.NONE,
            R.string.options
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Visibility for save, the stored list and add-waypoints is decided in
        // onPrepareActionMode.
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.save_measurement)
        menu.add(Menu.NONE, 6, Menu.NONE, R.string.stored_measurements)

        menu.add(
            Menu.NONE,
            12, Menu.NONE, R.string.add_waypoints
        )
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        mapActivity.showToolbarHint()
        mapActivity.hideDatafieldsTemporarily()

        // Set only after the views and menu are ready, so touches arriving earlier are ignored.
        active = true

        // handle option to allow parametrized creation of this Action-Mode.
        if (measurementId != -1L) {
            // A stored measurement takes priority; when one is given, any waypoint ids are
            // ignored.
            setStoredMeasurement(measurementId)
        } else {
            wpIDs?.also {
                setInitialWaypoints(it)
            }
        }

        return true
    }

    /**
     * Undoes onCreateActionMode: it removes the type panel and indicator, drops overlay 26,
     * restores the toolbar and data fields, unlocks orientation and clears the active flag.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        actionView?.apply {
            ViewAnimations.fadeOut(mapActivity, this)
            mapActivity.rootView.removeView(this)
        }
        indicatorView?.let { mapActivity.rootView.removeView(it) }
        indicatorView = null
        val lm = mapActivity.getOverlayManager()
        lm?.removeOverlay(26)
        mapActivity.applyToolbarInsets()
        mapActivity.hideDatafieldIfNeeded()
        ScreenUtils.setOrientationLock(mapActivity, false)
        active = false
    }

    /**
     * Runs on each invalidate. Example: with one point, save is hidden; with two, it shows. The
     * database counts are queried each time this runs.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val redoItem = menu.findItem(1)
        redoItem.isEnabled = measure?.canRedo() == true
        val undoItem = menu.findItem(2)
        undoItem.isEnabled = measure?.canUndo() == true
        val addWaypointItem = menu.findItem(12)
        addWaypointItem.isVisible = waypointDb.countWaypoints() > 0
        val points = measure?.points
        val count = points?.size ?: 0
        menu.findItem(5).isVisible = count > 1
        menu.findItem(6).isVisible =
            storedMeasurements.countMeasurements() > 0
        return true
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Set up initial waypoints to show them, defined by their IDs
     */
    fun setInitialWaypoints(wpIDs: LongArray) {
        // Loads the waypoints on IO and pairs them with their bounding box. A null result leaves
        // the measurement and the map unchanged.
        val db = WaypointStore.factory.get(mapActivity)

        val scope = CoroutineScope(Dispatchers.Main) // launch in main thread

        scope.launch {
            val data = withContext(Dispatchers.IO) {
                db.loadWaypoints(wpIDs)?.let { wps ->
                    Pair(wps, BoundingBox.fromPoints(wps))
                }
            }

            if (data != null) {
                measure?.also {
                    // The flag is cleared while points are replaced and set again afterwards.
                    // Emptying the undo stack first means undo cannot bring back the points that
                    // were there before.
                    it.isSuppressUpdates = false
                    it.undoStack.clear()
                    it.points.clear()
                    for (wp in data.first) {
                        it.addPoint(mapActivity.mapView, wp.geoPoint)
                    }
                    it.isSuppressUpdates = true
                }

                invalidateActionMode()

                val mapView = mapActivity.mapView
                // The bounding box computed on the IO thread is reused to fit the zoom and center
                // the map.
                val tbb = data.second
                val fitZoom = mapView.getZoomLevelToFit(tbb)
                mapView.setMapCenter(tbb.getCenter())
                mapView.setZoomLevelIfSupported(fitZoom)
                mapView.redrawWithOverlays()
            }
        }
    }

    /** Adds the waypoint's position as the measurement's next point. */
    fun addWaypoint(wp: Waypoint) {
        // Refreshes only the labels, not the menu, so undo and save states stay as they were until
        // the next invalidate.
        measure?.addPoint(mapActivity.mapView, wp.geoPoint)
        updateValueLabels()
    }

    /**
     * Stored only; the new unit shows up on the next label refresh.
     */
    fun setAreaUnit(unit: UnitFormatter.ResultConfig?) {
        areaUnit = unit
    }

    fun setLengthUnit(unit: UnitFormatter.ResultConfig?) {
        lengthUnit = unit
    }

    /**
     * Set up initial stored measurement, defined by its ID
     */
    fun setStoredMeasurement(id: Long) {
        // Loads the record on IO and replaces the tool's points with its non-null polygon entries.
        // Type 0 maps to PATH and any other value to AREA. setType runs only when the type
        // differs, which keeps the radio buttons in step.
        val db = MeasurementDatabase.factory.get(mapActivity)

        val scope = CoroutineScope(Dispatchers.Main) // launch in main thread

        scope.launch {
            val measurement = withContext(Dispatchers.IO) {
                db.getMeasurement(id)
            }

            if (measurement != null) {
                measure?.also {
                    it.isSuppressUpdates = false
                    it.undoStack.clear()
                    it.points.clear()
                    for (wp in measurement.polygon.filterNotNull()) {
                        it.addPoint(mapActivity.mapView, wp)
                    }
                    val type = if (measurement.type == 0) MeasureTool.MeasureType.PATH
                    else MeasureTool.MeasureType.AREA
                    if (type != it.type) {
                        it.type = type
                        setType(type)
                    }
                    it.isSuppressUpdates = true
                }

                invalidateActionMode()

                val mapView = mapActivity.mapView
                // Restores the stored center and zoom rather than fitting the map to the points.
                mapView.setMapCenter(measurement.centerLat, measurement.centerLon)
                mapView.setZoomLevelIfSupported(measurement.zoom)
                mapView.redrawWithOverlays()
            }
        }
    }

    companion object

    /**
     * Parcelable holder for a measure unit returned from the expandable-list dialog. The unit
     * travels as a Serializable.
     */
    class UnitState : ExpandableListViewDialogFragment.ReturnItem {
        val unit: UnitValue.MeasureUnit

        constructor(unit: UnitValue.MeasureUnit) {
            this.unit = unit
        }

        /**
         * Used only by CREATOR; it reads back the single value written by writeToParcel.
         */
        private constructor(parcel: Parcel) {
            unit = parcel.readSerializable() as UnitValue.MeasureUnit
        }

        /**
         * Zero means the parcel contains no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(unit)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as the static field that Android's Parcelable mechanism
             * looks up.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<UnitState> =
                object : Parcelable.Creator<UnitState> {
                    override fun createFromParcel(parcel: Parcel): UnitState {
                        return UnitState(parcel)
                    }

                    // Gives a null-filled array of the requested size, as the Creator contract
                    // expects.
                    override fun newArray(size: Int): Array<UnitState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

}
