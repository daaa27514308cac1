/*
 * Shows a single waypoint in a bottom sheet. The "featureId" argument is looked up in the waypoint
 * store, and the waypoint's photo thumbnail or icon, name, description, altitude, distance,
 * bearing and coordinates are bound to the inflated views. Buttons open the editor, details or
 * share dialog, or start and stop a go-to. The fragment registers with the store in onCreateView
 * and unregisters in onDestroyView, so store edits rebind the views or close the sheet. The shown
 * waypoint is kept in a field that the button handlers and onTrackingReady read, so those actions
 * do nothing until showWaypoint has found one.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordFormatFactory
import app.geo.DeviceUtils
import app.geo.GeoDistance
import app.geo.LocationFactory
import app.geo.Measure
import app.geo.NetworkUtils
import app.geo.PhotoUtils
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.UnitFormatter
import app.geo.HtmlText.setTextOrHide
import app.dialog.ShareFormatDialog
import app.layers.WaypointStore
import app.overlay.WaypointOverlay
import app.track.Waypoint
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MapLayerToggleDialogCallback
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TrackingServiceUtils
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.WaypointPhotoThumbsProvider as WaypointThumbProvider
import java.io.File

/**
 * Implements ItemActionListener to react to store changes, and ThumbReadyListener to receive a
 * photo thumbnail that is loaded later.
 */
class WaypointInfoFragment : BottomSheetFragment<Long>(), ItemActionListener, WaypointThumbProvider.ThumbReadyListener {

    private lateinit var wpMan: WaypointStore
    private lateinit var mapIcons: IconFactory
    private lateinit var waypointThumbProvider: WaypointThumbProvider
    /**
     * Becomes true once a photo thumbnail is shown in the icon view, either bound at once by
     * bindWaypointViews or delivered later through onThumbReady; while false, tapping the icon
     * opens the editor instead of the photo viewer.
     */
    private var thumbReady: Boolean = false
    /**
     * Last waypoint looked up by showWaypoint, or null when the id was not found; the share, edit
     * and navigation handlers return early while it is null.
     */
    private var waypoint: Waypoint? = null
    private val distanceCalc = GeoDistance()

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btEdit: Button
    private lateinit var btDetails: Button
    private lateinit var btRoute: Button
    private lateinit var btWeather: Button
    private lateinit var btClose: Button

    /**
     * Creates the store, icon and thumbnail helpers before onCreateView, which uses all three; the
     * thumbnail provider gets this fragment as its listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()

        wpMan = WaypointStore.getInstance(ctx)
        mapIcons = IconFactory(ctx)
        waypointThumbProvider = WaypointThumbProvider(ctx, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.bottomsheet_waypoint, container, false)

        containerPeek = v.findViewById(R.id.container_peek)
        ivIcon = v.findViewById(R.id.iv_icon)
        tvName = v.findViewById(R.id.tv_name)
        tvDesc = v.findViewById(R.id.tv_desc)
        tvAlt = v.findViewById(R.id.tv_alt)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)

        coordsContainer = v.findViewById(R.id.container_coords)
        tvCoords = v.findViewById(R.id.tv_coords)
        tvCoordsPlugin = v.findViewById(R.id.tv_coords_plugin)

        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById<Button>(R.id.bt_share).apply {
            setOnClickListener {
                showShareDialog()
            }
        }
        btEdit = v.findViewById<Button>(R.id.bt_edit).apply {
            setOnClickListener {
                openWaypointEditor()
            }
        }
        btDetails = v.findViewById(R.id.bt_details)
        btRoute = v.findViewById(R.id.bt_route)
        btWeather = v.findViewById(R.id.bt_weather)
        v.findViewById<Button>(R.id.bt_settings).setOnClickListener {
            startActivity(Intent(activity, V11MapWaypointsPreferenceActivity::class.java))
        }
        v.findViewById<Button>(R.id.bt_hidden).visibility = View.GONE
        btClose = v.findViewById(R.id.bt_close)

        val app = MapAppSpecificsLoader.getSpecifics(context)
        app.getTileCache(requireContext())

        val ctx = requireContext()
        // A missing argument yields -1, so no waypoint is shown, and an icon tap falls through to
        // openWaypointEditor, which returns because waypoint is still null.
        val fid = arguments?.getLong("featureId") ?: -1L
        ivIcon.setOnClickListener {
            if (fid != -1L && thumbReady) {
                // Only the first photo found for the waypoint is opened; with no photos the tap
                // does nothing.
                val photos = wpMan.findPhotos(fid)
                if (photos.isNotEmpty()) {
                    val photo = photos.first()
                    val f = File(photo.fPath)
                    val uri = PhotoUtils.getFileUri(ctx, f)
                    PhotoUtils.showImageChooser(ctx, uri)
                }
            } else openWaypointEditor()
        }
        if (fid != -1L) {
            showWaypoint(ctx, fid)
        }

        // Registered here and removed in onDestroyView, so store callbacks only reach this
        // fragment while its views exist.
        wpMan.addListener(this)

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        wpMan.removeListener(this)
    }

    /**
     * Binds the views, distance, bearing, coordinates and the details and close handlers only when
     * the id is found; the waypoint field is assigned and expansion is requested in both cases, so
     * an unknown id leaves waypoint null.
     */
    fun showWaypoint(ctx: Context, wpID: Long) {
        val wp = wpMan.findById(wpID)
        if (wp != null) {

            bindWaypointViews(ctx, wp)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            val myLoc = LocationFactory.getCurrentLocation(ctx)
            if (null != myLoc) {
                // Distance runs from the waypoint to the current location, while the bearing runs
                // from the current location to the waypoint, giving the direction to head; without
                // a location fix the distance view is hidden.
                val distance = distanceCalc.distance(wp.location, myLoc)
                tvDistance.text = UnitFormatter.formatDistanceInUnit(distance, null).formatWithValue(ctx)
                tvDistance.visibility = View.VISIBLE

                // "wp.bear" defaults to false, so the bearing appears only after that preference
                // is turned on, whereas "wp.coords" below defaults to true.
                if (prefs.getBoolean("wp.bear", false)) {
                    val bearing = distanceCalc.bearing(myLoc, wp.location)
                    tvBearing.text = StringBuilder(getString(R.string.bearing)).append(": ").append(UnitFormatter.formatBearing(bearing.toFloat(), null).formatWithValue(ctx, Measure.Format.NORMAL)).toString()
                    tvBearing.visibility = View.VISIBLE
                } else {
                    tvBearing.visibility = View.GONE
                }
            } else {
                tvDistance.visibility = View.GONE
            }

            if (prefs.getBoolean("wp.coords", true)) {
                val formatter = CoordFormatFactory.fromPreferences(ctx, prefs)
                tvCoords.text = formatter.formatLocationWithType(ctx, wp.location)
                coordsContainer.visibility = View.VISIBLE
            } else coordsContainer.visibility = View.GONE

            // Set here rather than in onCreateView because the handlers capture this waypoint and
            // wpID.
            btDetails.setOnClickListener {
                val a = activity
                if (a != null) {
                    val intent = Intent(context, WaypointDetailsActivity::class.java)
                    intent.putExtra("wp.id", wp.id)
                    a.startActivity(intent)
                }
                hide()
            }

            btWeather.visibility = View.GONE

            // Removes this waypoint from the map's waypoint overlay and drops the overlay once it
            // holds no waypoints, then redraws and dismisses; on an activity that is not a
            // BaseMapActivity the tap does nothing.
            btClose.setOnClickListener {
                val a = activity
                if (a != null && a is BaseMapActivity) {
                    val dlg = a as MapLayerToggleDialogCallback
                    val lcMan = dlg.getOverlayManager()
                    // layer 2 holds the waypoint overlay
                    val o = lcMan?.getOverlay(2) as WaypointOverlay?
                    if (o != null) {
                        o.removeWaypoint(wpID)
                        if (o.size == 0 && null != lcMan) {
                            lcMan.removeOverlay(2)
                        }
                    }
                    (dlg.getMapView() as ScreenTileMapView2).redrawWithOverlays()
                    dismiss()
                }
            }

            // Repeats the "wp.coords" check made above, so the plugin coordinate text is fetched
            // only when coordinates are shown.
            showCoordsPlugin(ctx, wp)
        }
        this.waypoint = wp

        requestExpand()
    }

    /**
     * Prefers a photo thumbnail: when bindThumb returns true the thumbnail counts as ready;
     * otherwise the symbol for wp.index is used, and the icon view is hidden when there is no
     * symbol or drawable.
     */
    private fun bindWaypointViews(ctx: Context, wp: Waypoint) {
        if (!waypointThumbProvider.bindThumb(wp, ivIcon)) {
            val symbol = mapIcons.getOrCreateSymbol(wp.index)
            if (null != symbol) {
                val icon = ContextCompat.getDrawable(ctx, symbol.drawableId)
                if (null != icon) {
                    ivIcon.setImageDrawable(icon)
                    ivIcon.visibility = View.VISIBLE
                } else ivIcon.visibility = View.GONE
            } else ivIcon.visibility = View.GONE
        } else thumbReady = true

        tvName.text = wp.name
        setTextOrHide(tvDesc, wp.description)

        if (wp.location.hasAltitude()) {
            tvAlt.text = StringBuilder(getString(R.string.altitude)).append(": ").append(UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(ctx))
            tvAlt.visibility = View.VISIBLE
        } else tvAlt.visibility = View.GONE

        // Posted so that it runs after layout, because getPeekHeight needs containerPeek laid out;
        // context is re-read since the fragment may have been detached by then.
        tvName.post {
            val ctx = context
            if (null != ctx) {
                behavior?.setPeekHeight(getPeekHeight(ctx))
            }
        }
    }

    /**
     * The ids are not checked, so any waypoint removal closes the sheet; isAdded keeps a detached
     * fragment from being dismissed.
     */
    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {
        if (type == ItemActionListener.ItemKind.WAYPOINT) {
            if (isAdded) {
                dismiss()
            }
        }
    }

    /**
     * Reacts only when the added ids include the shown waypoint; thumbnails are cleared before
     * rebinding, and the field takes the fresh copy even when no context is available.
     */
    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        if (type == ItemActionListener.ItemKind.WAYPOINT) {
            val wp = waypoint
            if (null != wp && ids.contains(wp.id)) {
                val fresh = wpMan.findById(wp.id)
                if (null != fresh) {
                    val ctx = this@WaypointInfoFragment.context

                    if (null != ctx) {
                        waypointThumbProvider.clearThumbs()
                        bindWaypointViews(ctx, fresh)
                    }

                    waypoint = fresh
                }
            }
        }
    }

    /**
     * Example: once laid out, a 200 px peek container plus the peek_height_extra dimension gives
     * the peek height; before layout the fixed peek_height_default is used.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + this@WaypointInfoFragment.resources.getDimensionPixelSize(R.dimen.peek_height_extra)
        } else {
            this@WaypointInfoFragment.resources.getDimensionPixelSize(R.dimen.peek_height_default)
        }
    }

    /**
     * Clears the focused waypoint on overlay 2 when that overlay exists and redraws whenever an
     * overlay manager is present; onHidden calls it too.
     */
    override fun onBeforeDismiss() {
        val a = activity
        if (null != a && a is BaseMapActivity) {
            val lcMan = (a as MapLayerToggleDialogCallback).getOverlayManager()
            if (null != lcMan) {
                if (lcMan.hasOverlay(2)) {
                    (lcMan.getOverlay(2) as WaypointOverlay).setFocusedWaypoint(null)
                }

                (a as BaseMapActivity).getMapView().redrawWithOverlays()
            }
        }
    }

    private fun showCoordsPlugin(ctx: Context, wp: Waypoint) {
        val prefs =
            PreferenceManager.getDefaultSharedPreferences(ctx)
        if (!prefs.getBoolean("wp.coords", true)) return
        fetchPluginCoordAsync(ctx, wp.geoPoint, tvCoordsPlugin, NetworkUtils.isOnline(ctx))
    }

    /**
     * Resets the map focus before the base class handles hiding.
     */
    override fun onHidden() {
        onBeforeDismiss()
        super.onHidden()
    }

    /**
     * May arrive after the view is gone, so ivIcon is touched only while the fragment is added and
     * the activity is alive; after this, icon taps open the photo.
     */
    override fun onThumbReady(id: Long, bmp: Bitmap) {
        if (isAdded && DeviceUtils.isActivityAlive(activity)) {
            ivIcon.setImageBitmap(bmp)
            thumbReady = true
            AppLog.logMessage("thumbReady")
        }
    }

    /**
     * Passes item type 0 and a one-element id array holding this waypoint to the share format
     * dialog, then hides the sheet.
     */
    private fun showShareDialog() {
        val wp = waypoint ?: return
        val a = requireActivity()

        val frag = ShareFormatDialog()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putLongArray("dbItemIDs", longArrayOf(wp.id))

        frag.arguments = args
        DialogHelper.showInActivity(a, frag)
        hide()
    }

    /**
     * Adds the waypoint to the tracking service as a target, then hides the sheet and refreshes
     * the go-to button through onTrackingReady; with no service, or an activity that is not a
     * BaseMapActivity, only the hide and refresh happen.
     */
    private fun setNavigationTarget() {
        val wp = waypoint ?: return
        val a = requireActivity()
        if (a is BaseMapActivity) {
            val s = a.trackingService
            if (null != s) {
                TrackingServiceUtils.addWaypoint(a, s, wp)
            }
        }
        hide()

        onTrackingReady()
    }

    private fun openWaypointEditor() {
        val wp = waypoint ?: return
        val a = activity
        if (a != null) {
            val intent = Intent(context, EditWaypointActivity::class.java)
            intent.putExtra("wpId", wp.id)
            a.startActivity(intent)
        }
        hide()
    }

    /**
     * Picks stop or start for the go-to button by comparing the service's initialTrackId with the
     * shown waypoint's id; with no tracking service the button is left unchanged and is not
     * enabled here.
     */
    override fun onTrackingReady() {
        val s = trackingService
        if (s != null) {
            val cur = s.initialTrackId
            val wp = waypoint
            if (cur == wp?.id) {
                btGoto.isSelected = true
                btGoto.setText(R.string.stop_goto)
                btGoto.setOnClickListener { stopNavigation() }
            } else {
                btGoto.isSelected = false
                btGoto.setText(R.string.start_goto)
                btGoto.setOnClickListener { setNavigationTarget() }
            }
            btGoto.isEnabled = true
        }
    }

    /**
     * Stops the active go-to when a tracking service exists and dismisses the sheet in either
     * case.
     */
    private fun stopNavigation() {
        val s = trackingService
        s?.stopGoto()
        dismiss()
    }
}
