/*
 * Runs the map's add-waypoint action mode. Creating the mode builds the menu and a title view for
 * the coordinates. It also adds a floating save button and starts a CoordinateUpdater that keeps
 * the title text current. Saving, from the menu or the button, builds a Waypoint at the crosshair
 * or the map center, reverse geocodes it on Wi-Fi, then opens EditWaypointDialog and finishes the
 * mode. onCreateActionMode must run first because it assigns the lateinit views.
 * onDestroyActionMode stops the updater, removes overlay 1 and the button, and clears the mode
 * reference in the map event handler.
 */
package raltevan

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.MapLayerToggleDialogCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.layers.WaypointStore
import app.dialog.CoordinateFormatsListFragment
import app.dialog.EditWaypointDialog
import geocode.PhotonReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.CrosshairOverlay
import org.json.JSONException
import org.json.JSONObject
import app.track.GeoPoint
import app.track.Waypoint
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.NetworkUtils
import app.geo.ScreenUtils
import app.geo.TextFetcher
import app.geo.ViewAnimations

/**
 * Action mode callback for adding waypoints.
 *
 */
class AddWaypointActionModeCallback(private val mapActivity: BaseMapActivity) :
    ActionMode.Callback {

    /**
     * Set in onCreateActionMode only when overlay 1 is found; createWaypoint reads its center when
     * it is initialized and otherwise falls back to the map center.
     */
    private var addWaypointOverlay: CrosshairOverlay? = null
    /**
     * Created and started in onCreateActionMode, then stopped and nulled in onDestroyActionMode;
     * while null, updateCoordProvider only refreshes the unit label.
     */
    private var addWaypointHandler: CoordinateUpdater? = null

    private val ctx = mapActivity.applicationContext
    private val resources = ctx.resources
    private val layoutInflater = mapActivity.layoutInflater
    private val mapView: MapView = mapActivity.mapView
    /**
     * Both lateinit views are assigned in onCreateActionMode; loadCoordProvider and
     * onDestroyActionMode use them, so neither may run before the mode has been created.
     */
    private lateinit var tvType: TextView
    private lateinit var saveBT: FloatingActionButton
    private val buttonContainer: RelativeLayout = mapActivity.rootView
    /**
     * Supplies generated names through nextFolderName, used for every new waypoint and again when
     * geocoding leaves the name blank.
     */
    private val waypointRepository = WaypointStore.getInstance(ctx)

    /**
     * Reverse geocodes the position of the waypoint to fill in its name and address,
     * then shows the save dialog.
     */
    private fun doGeocodeAsync(waypoint: Waypoint) {
        // The progress UI is shown before the coroutine starts and is hidden on the main thread
        // after the request, whatever its outcome.
        mapActivity.showProgressFragment(ctx.getString(R.string.progress_geocoding))
        CoroutineScope(Dispatchers.Main).launch {

            val reverseGeocoder = PhotonReverseGeocoder()
            // Only building the URL and the network fetch run on the IO dispatcher; the coroutine
            // resumes on Main for JSON parsing and UI work.
            val requestResult = withContext(Dispatchers.IO) {
                val url = reverseGeocoder.buildUrl(
                    waypoint.location.latitude,
                    waypoint.location.longitude
                )
                TextFetcher()
                    .fetch(url, 1000, 1500)
            }
            val jsonResult = requestResult.result
            // A null result or an activity that is no longer alive skips parsing, so the waypoint
            // keeps the generated name from saveWaypoint.
            if (jsonResult != null && DeviceUtils.isActivityAlive(mapActivity)) {
                try {
                    val rootObj = JSONObject(jsonResult)
                    val name = reverseGeocoder.getNameOrStreet(rootObj)
                    val address = reverseGeocoder.parseAddress(rootObj)
                    // A null name keeps the current name, while the description is always
                    // overwritten with the parsed address.
                    if (name != null) {
                        waypoint.name = name
                    }
                    waypoint.description = address
                } catch (e: JSONException) {
                    AppLog.logError(e)
                }

                // A blank name coming from the geocoder is replaced by a freshly generated one
                // before the dialog opens.
                if (waypoint.name.isBlank()) {
                    waypoint.name = waypointRepository.nextFolderName(ctx.getString(R.string.waypoint))
                }
            }

            // Runs on every path, so the save dialog opens even when the fetch or parsing failed.
            mapActivity.hideProgressFragment()
            showSaveDialog(waypoint)
        }
    }

    /**
     * Load the user selected format for the display of coordinates.
     */
    private fun loadCoordProvider(): CoordFormatter {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val provider = CoordFormatFactory.fromPreferences(ctx, prefs)

        // Side effect: writes the format's unit into the title view, which needs tvType to be
        // assigned already.
        tvType.setText(provider.getCoordinateUnit(ctx))

        return provider
    }

    /**
     * Util method to create the new waypoint.
     */
    private fun createWaypoint(name: String): Waypoint {
        // Filled in place by one of the two branches below.
        val mp = GeoPoint(0.0, 0.0)
        val addWpOvrl = addWaypointOverlay // local copy, so the mutable property can be smart cast
        if (addWpOvrl != null && addWpOvrl.isInitialized) {
            // Uses the crosshair's screen center when the overlay is ready, the same point
            // CoordinateUpdater shows, so the saved position matches the displayed text.
            val pt = addWpOvrl.getCenter(null)
            mapView.screenToMapPoint(pt.x.toFloat(), pt.y.toFloat(), mp)
        } else {
            mapView.getMapCenter(mp)
        }

        // Stamps the waypoint with the current wall-clock time and the map's zoom level at the
        // moment of saving.
        return Waypoint(
            name, mp.latitude, mp.longitude, System.currentTimeMillis(), mapView.zoomLevel
        )
    }

    /**
     * User clicked on the location text-view.
     *
     * Show a dialog to let the user select a different coordinate format.
     */
    private fun onLocationViewClicked(view: View) {
        // Passes the current map center to the format picker under the key "gpoint".
        val mapCenter = mapView.getMapCenter()
        val dialog = CoordinateFormatsListFragment()
        val args = Bundle()
        args.putParcelable("gpoint", mapCenter)
        dialog.arguments = args
        DialogHelper.showInActivity(mapActivity, dialog)
    }

    /**
     * Save the waypoint.
     */
    private fun onSaveClicked(view: View) {
        saveWaypoint()
    }

    /**
     * Show the Save-As dialog.
     */
    private fun showSaveDialog(waypoint: Waypoint) {
        val dialog = EditWaypointDialog()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        args.putParcelable("wp_parc", waypoint)
        dialog.arguments = args
        DialogHelper.showInActivity(mapActivity, dialog)
        // Finishing the mode here calls onDestroyActionMode, which removes the save button and the
        // overlay while the dialog stays open.
        mapActivity.getMapEventHandler()?.getAddWaypointActionMode()?.finish()
    }

    /**
     * Saves the new waypoint
     *
     * 1.: Uses reverse geocoding to get additional information about the waypoint
     * and shows the save-dialog to maybe refine the information or change the folder.
     *
     * 2.: Only shows the save-dialog.
     */
    private fun saveWaypoint() {
        // When promptTrialIfNeeded returns true, no waypoint is created.
        if (AppUtils.promptTrialIfNeeded(mapActivity)) return

        val newWaypt = createWaypoint(
            waypointRepository.nextFolderName(ctx.getString(R.string.waypoint))
        )

        // Geocoding runs only on Wi-Fi; otherwise the dialog opens straight away with the
        // generated name.
        if (NetworkUtils.isWifiConnected(ctx)) doGeocodeAsync(newWaypt)
        else showSaveDialog(newWaypt)
    }

    /**
     * Reloads the format from preferences, which updates the unit label, and hands it to the
     * running updater so the coordinate text is redrawn.
     */
    fun updateCoordProvider() {
        addWaypointHandler?.updateCoordProvider(loadCoordProvider())
    }

    /**
     * Returns true for handled items; an unknown item, or MAM_HELP when its class cannot be
     * loaded, returns false.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            MAM_SAVE -> {
                saveWaypoint()
                return true
            }

            MAM_SAVE_AND_OPEN -> {
                // Opens the full add-waypoint screen at the map center rather than the crosshair
                // point, then ends this mode.
                val pt = mapView.getMapCenter()
                mapActivity.openAddWaypoint(pt.latitude, pt.longitude)
                mapActivity.getMapEventHandler()?.getAddWaypointActionMode()?.finish()
                return true
            }

            MAM_HELP -> {
                try {
                    // The help activity class name comes from a string resource and is loaded by
                    // reflection; a ClassNotFoundException is logged and control falls through to
                    // return false.
                    val clazz = Class.forName(ctx.getString(R.string.help_activity_class))
                    mapActivity.startActivity(Intent(ctx, clazz))
                    return true
                } catch (e: ClassNotFoundException) {
                    AppLog.logError(e)
                }
            }
        }

        return false
    }

    /**
     * Returning true lets the action mode start.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val menuItem = menu.add(0, MAM_SAVE, 0, R.string.add_waypoint)
            .setIcon(R.drawable.jk_tb_save_vector)
        // Show the save action in the action bar when forced by resources or on large screens.
        val resForceMenuIcon = resources.getBoolean(R.bool.force_menu_icon_flag)
        val resEnlargeMenuIcon = resources.getBoolean(R.bool.enlarge_menu_icon_flag)
        val sizeClass = ScreenUtils.getScreenSizeClass(ctx)
        // Example: on a normal-size screen with both resource flags false, the save item goes to
        // the overflow menu; either flag true, or a large or xlarge screen, keeps it in the bar.
        val showSaveAsAction = resForceMenuIcon
                || resEnlargeMenuIcon
                || sizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE
                || sizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE
        if (showSaveAsAction) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu.add(0, MAM_SAVE_AND_OPEN, 0, R.string.open_add_waypoint).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MAM_HELP, 0, R.string.help)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Custom title view
        val customView = layoutInflater.inflate(R.layout.mm_add_waypoint, null)
        val coordTV = customView.findViewById<TextView>(R.id.text1)
        tvType = customView.findViewById(R.id.tv_type)
        mode.customView = customView
        // A tap anywhere on the title view opens the coordinate format picker.
        customView.setOnClickListener { v -> this@AddWaypointActionModeCallback.onLocationViewClicked(v) }

        // Inflated with the root layout as parent so RelativeLayout params are produced, but
        // attached explicitly afterwards with bottom-right alignment.
        saveBT = (layoutInflater.inflate(R.layout.float_save_button, buttonContainer, false)
                as FloatingActionButton)
        val fabPrms = saveBT.layoutParams as RelativeLayout.LayoutParams
        fabPrms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        fabPrms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        buttonContainer.addView(saveBT, fabPrms)
        ViewAnimations.showWithAnimation(mapActivity, saveBT)
        saveBT.setOnClickListener { v -> this@AddWaypointActionModeCallback.onSaveClicked(v) }

        // Must come after tvType is assigned, since loading the format writes the unit label.
        val coordProvider = loadCoordProvider()

        val mgr = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(mapActivity)
        // Keep a reference for updates
        val overlay = mgr?.getOverlay(1) as CrosshairOverlay?

        mapActivity.showToolbarHint()
        mapActivity.notifyByVibration()
        mapActivity.updateNorthUpButton()
        mapActivity.refreshLocationMenuItem()
        mapActivity.hideDatafieldsTemporarily()

        // Without the crosshair overlay no updater runs, so the coordinate text stays unset and
        // saves use the map center.
        if (overlay != null) {
            addWaypointHandler =
                CoordinateUpdater(mapView, overlay, coordProvider, coordTV)
            addWaypointHandler?.start()
            addWaypointOverlay = overlay
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Stopping the updater removes its pending message, which ends the 250 ms refresh loop.
        addWaypointHandler?.stop()
        addWaypointHandler = null
        val mgr = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(mapActivity)
        mgr?.removeOverlay(1)

        mapActivity.applyToolbarInsets()
        mapActivity.startTrackingListener()
        mapActivity.showLayerOverlay()
        mapActivity.hideDatafieldIfNeeded()

        // Assumes saveBT was set in onCreateActionMode.
        ViewAnimations.removeWithSlide(ctx, buttonContainer, saveBT)

        // remove the reference in the action controller.
        mapActivity.getMapEventHandler()?.setAddWaypointActionMode(null)
    }

    /**
     * Returning false tells the framework the menu is unchanged; all items are added in
     * onCreateActionMode.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    /**
     * Item ids shared by menu creation and click dispatch.
     */
    companion object {
        private const val MAM_SAVE = 101
        private const val MAM_SAVE_AND_OPEN = 102
        private const val MAM_HELP = 103
    }
}
