/*
 * Shows one stored waypoint, looked up by the "wp.id" intent extra, with its name, description,
 * coordinates, altitude and a map preview, plus a header area that holds the waypoint's photo, an
 * animated map or a progress overlay. All header fragments go into R.id.frag_container, and each
 * show method removes whichever tagged header is on top before adding its own, so one is kept at a
 * time. The waypoint store supplies the data and, through the listener added in onCreate and
 * removed in onDestroy, reports changes that refresh the screen. Picked photos pass through the
 * activity result launcher, are prepared asynchronously behind the progress overlay, then shown
 * and recorded in the store. Menu items and confirmation dialogs return here through
 * onOptionsItemSelected and onPositive, using request codes from the companion object.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import app.dialog.AlertDialogFragment
import app.dialog.CoordinateFormatsListFragment
import app.dialog.EditWaypointDialog
import app.dialog.ItemPickerDialog
import app.dialog.ShareFormatDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.WaypointStore
import app.track.Waypoint
import org.json.JSONObject
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.PhotoUtils
import app.geo.StringUtils
import app.geo.UnitFormatter
import app.geo.navigateTo
import app.geo.openInMapApp

/**
 * Implements the callback interfaces of the fragments, dialogs and store it works with, so each of
 * them can report back to this activity: map fav button, store item changes, picker result, alert
 * buttons, photo readiness and preview taps.
 */
class WaypointDetailsActivity : AppCompatActivity(), AnimatedMapViewFragment.FavButtonListener, ItemActionListener,
    ItemPickerDialog.ResultListener, AlertDialogFragment.Callback, ViewPhotoFragment.Callback,
    TileMapPreviewFragment.TapListener {

    /**
     * Selects the branch in onPhotoReady: true opens ViewPhotoActivity, false hands the Uri to
     * PhotoUtils.showImageChooser; as a val set to true, only the first branch runs.
     */
    private val useViewer = true

    private lateinit var rootView: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var ivBg: ImageView
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout

    /**
     * Store instance from WaypointStore.getInstance, used for lookup, altitude updates, photo
     * records and deletion; this activity is registered as its listener from onCreate until
     * onDestroy.
     */
    private lateinit var wpMan: WaypointStore
    private lateinit var mapIcons: IconFactory

    /**
     * Null when the intent has no "wp.id" or the store finds no such row; most actions then do
     * nothing through waypoint?.let.
     */
    private var waypoint: Waypoint? = null

    /**
     * Set after a fetched altitude has been written, and read by onPrepareOptionsMenu to disable
     * the fetch item; it is not saved, so a recreated activity starts at false again.
     */
    private var altFetched = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; only RESULT_OK results are handled, so a cancelled chooser does
     * nothing.
     */
    private val chooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                handlePickResult(result.data)
            }
        }

    /**
     * Requests the height at the waypoint's position; on a usable answer it updates the in-memory
     * waypoint, writes "alt" and "hasAlt" = 1 for its id to the store, and shows the formatted
     * altitude.
     */
    private fun fetchAltitude(wp: Waypoint) {
        MiberenWebUtils.fetchAsyncByPoint(this, wp, object : JsonResultListener {
            override fun onJsonResult(o: JSONObject) {
                try {
                    // Expects a "result" array whose first object carries "height"; a missing key
                    // or an empty array throws, and the exception is only logged below, leaving
                    // the UI and store unchanged.
                    val result = o.getJSONArray("result").getJSONObject(0)
                    if (result != null && result.has("height")) {
                        val height = result.getDouble("height")
                        // The waypoint keeps the height as a float, while the ContentValues store
                        // the full double.
                        wp.setAltitude(height.toFloat())
                        val cv = ContentValues()
                        cv.put("alt", height)
                        cv.put("hasAlt", 1)
                        wpMan.updateValues(wp.id, cv)
                        tvAlt.text = UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(this@WaypointDetailsActivity)
                        // Child 1 is the fetch-button page shown for waypoints whose isValid is
                        // false; switching to child 0 reveals the new value, and a toast confirms
                        // the save only when child 0 was already showing.
                        if (viewFlipper.displayedChild != 0) {
                            viewFlipper.displayedChild = 0
                        } else {
                            Toast.makeText(this@WaypointDetailsActivity, R.string.saved, Toast.LENGTH_SHORT).show()
                        }
                        altFetched = true
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }

        }, object : ErrorListener {
            // Only shows the message; nothing is written and altFetched stays false, so the menu
            // item stays enabled and the fetch can be retried.
            override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
                Toast.makeText(this@WaypointDetailsActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Checks the header tags in the order map, photo, progress and returns the first one found;
     * callers remove it in the same transaction that adds the next header, so only that one
     * fragment is removed.
     */
    private fun findTopFragment(fm: FragmentManager): Fragment? {
        val map = fm.findFragmentByTag(TAG_FRAGMENT_MAP)
        if (map != null) return map
        val photo = fm.findFragmentByTag(TAG_FRAGMENT_PHOTO)
        if (photo != null) return photo
        return fm.findFragmentByTag("frag_progress")
    }

    /**
     * Looks only at the first photo record; its file is returned only if it exists and has a
     * length above zero, otherwise null, and the caller then falls back to the map. Later records
     * are not checked.
     */
    private fun findPhotoFile(wpPhotoInfos: List<WaypointStore.PhotoRecord>): File? {
        var photoFile: File? = null

        if (wpPhotoInfos.isNotEmpty()) {
            val photoInfo = wpPhotoInfos.first()
            val file = File(photoInfo.fPath)
            if (file.exists() && file.length() > 0) {
                photoFile = file
            }
        }
        return photoFile
    }

    /**
     * -1 is the default onCreate uses when the intent lacks "wp.id", so the store lookup is
     * skipped and null is returned.
     */
    private fun loadWaypoint(id: Long): Waypoint? {
        var result: Waypoint? = null
        if (id != -1L) {
            result = wpMan.findById(id)
        }
        return result
    }

    /**
     * Removes the overlay by tag only; the header it replaced is not restored here, so each caller
     * decides what is shown next.
     */
    private fun removeProgressFragment() {
        val frag = supportFragmentManager.findFragmentByTag("frag_progress")
        if (frag != null) {
            supportFragmentManager.beginTransaction().remove(frag).commit()
        }
    }

    /**
     * Deletes the photo records of the current waypoint from the store and swaps the header back
     * to the map; the menu enables this only while a photo fragment is attached.
     */
    private fun removePhotoAndShowMap() {
        waypoint?.let { wp ->
            wpMan.deletePhotos(wp.id)
            showMapFragment()
        }
    }

    /**
     * Shows the overlay, then lets PhotoUtils prepare the picked content asynchronously; the
     * callback hides the overlay and handles three cases: no result, a result with no message, and
     * a result with a message.
     */
    private fun handlePickResult(intent: Intent?) {
        showProgress()
        AppLog.debugLog("WayPointDetailsActivity: onActivityResult data: $intent")
        PhotoUtils.getPreparedPhotoUriAsync(this, intent, callback = object : PhotoUtils.PreparedPhotoCallback {
            override fun onPrepared(result: Pair<Uri, File>?, msg: String?) {
                AppLog.debugLog("WayPointDetailsActivity: onFinish result: $result")
                hideProgress()
                when {
                    // With no result, the message is shown, or a fixed text when the message is
                    // null as well.
                    result == null -> {
                        Toast.makeText(this@WaypointDetailsActivity, msg ?: "The photo uri is null !", Toast.LENGTH_SHORT)
                            .show()
                    }

                    // A result is used only when no message comes with it: the Uri is displayed
                    // and the File is recorded against the waypoint; a result that carries a
                    // message falls to the else branch and is neither shown nor stored.
                    msg == null -> {
                        showPhoto(result.first)
                        waypoint?.let { wp ->
                            wpMan.addPhoto(wp.id, result.second)
                        }
                    }

                    else -> {
                        Toast.makeText(this@WaypointDetailsActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        }, true)
    }

    private fun showProgress() {
        val f = ProgressDialogFragment()
        val args = Bundle()
        // Semi-transparent black background for the overlay, passed through the "bg_scrim"
        // argument.
        args.putInt("bg_scrim", Color.parseColor("#99000000"))
        f.arguments = args
        val ft = supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        // Removing the current header in the same transaction leaves only the overlay in the
        // container while work is in progress.
        val top = findTopFragment(supportFragmentManager)
        top?.let { ft.remove(top) }
        ft.add(R.id.frag_container, f, "frag_progress").commit()
    }

    private fun hideProgress() {
        removeProgressFragment()
    }

    /**
     * Reuses an attached photo fragment by loading the new Uri into it, so no second one is
     * stacked; otherwise it creates one with the Uri as the "photo_uri" string and replaces the
     * current header. The fragment is returned in both cases, and the callers here ignore it.
     */
    private fun showPhoto(photoUri: Uri): ViewPhotoFragment {
        val f = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_PHOTO)

        if (f != null && f is ViewPhotoFragment) {
            f.loadPhoto(photoUri)
            return f
        }

        val newF = ViewPhotoFragment()
        val args = Bundle()
        args.putString("photo_uri", photoUri.toString())
        newF.arguments = args

        val ft = supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        }

        val top = findTopFragment(supportFragmentManager)
        top?.let { ft.remove(top) }
        ft.add(R.id.frag_container, newF, TAG_FRAGMENT_PHOTO).commit()
        return newF
    }

    /**
     * Always creates a new map fragment. Its zoom animates from 16.01 to 16.45, and its fav button
     * uses the add-photo icon and reports through onFavButtonClick, which opens the photo chooser.
     */
    private fun showMapFragment() {
        val newF = AnimatedMapViewFragment()
        val args = Bundle()
        args.putDouble("zoomStart", 16.01)
        args.putDouble("zoomEnd", 16.45)
        args.putBoolean("fav_bt_show", true)
        args.putInt("fav_bt_res_id", R.drawable.ic_add_photo)

        // Without a loaded waypoint, no "startWp" argument is passed.
        waypoint?.let { wp ->
            args.putParcelable("startWp", wp)
        }
        newF.arguments = args
        newF.extraClickListener = View.OnClickListener { view ->
            openWaypointViewer()
        }
        val ft = supportFragmentManager.beginTransaction()
        val top = findTopFragment(supportFragmentManager)
        top?.let { ft.remove(top) }
        ft.add(R.id.frag_container, newF, TAG_FRAGMENT_MAP).commit()
    }

    /**
     * Builds the viewer intent from the class that MapAppSpecificsLoader supplies and passes this
     * waypoint as a one-element id array under "wps_ids"; without a waypoint nothing is started.
     */
    private fun openWaypointViewer() {
        waypoint?.let { wp ->
            val specifics = MapAppSpecificsLoader.getSpecifics(this)
            val intent = Intent(this, specifics.waypointViewerClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", longArrayOf(wp.id))
            startActivity(intent)
        }
    }

    /**
     * When a permission request uses REQUEST_CODE_PERMISSION, onRequestPermissionsResult calls
     * this again once the first permission is granted.
     */
    private fun launchPhotoChooser() {
        PhotoUtils.launchChooser(this, REQUEST_CODE_PERMISSION, chooserLauncher)
    }

    /**
     * Does nothing for null. If no symbol exists for the waypoint's index, the background is
     * cleared so the old image does not remain; a null or blank description is replaced by the
     * Unnamed string.
     */
    private fun updateWaypointUi(wp: Waypoint?) {
        wp?.let { mwp ->
            val icon = mapIcons.getOrCreateSymbol(mwp.index)
            if (icon != null) {
                ivBg.setImageResource(icon.drawableId)
            } else {
                ivBg.setImageBitmap(null)
            }
            collapsingToolbarLayout.title = mwp.name
            tvName.text = mwp.name
            val desc = mwp.description
            tvDesc.text =
                if (desc != null && !desc.isBlank()) mwp.description else getString(
                    R.string.Unnamed
                )
        }
    }

    /**
     * The request codes match the "action" argument given to the alert dialogs built in
     * onOptionsItemSelected.
     */
    override fun onPositive(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            REQUEST_CODE_PHOTO_DELETE -> {
                removePhotoAndShowMap()
            }

            REQUEST_CODE_WP_DELETE -> {
                waypoint?.let {
                    StringUtils.truncate(it.name, 16, true)
                    // The deletion runs on the IO dispatcher in a scope that is not tied to this
                    // activity, so it can still run after finish() below.
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            wpMan.deleteWaypoint(it.id)
                        }
                    }
                    WaypointListFragment.setNeedsReload(true)
                    finish()
                }
            }
        }
    }

    override fun onNegative(requestCode: Int, intent: Intent?) {
        //intentionally left blank
    }

    override fun onNeutral(requestCode: Int) {
        //intentionally left blank
    }

    override fun onDismissed(requestCode: Int) {
        //intentionally left blank
    }

    /**
     * Reloads and redraws only when the store reports exactly one waypoint id that equals the
     * shown waypoint's id; other kinds, batches and ids are ignored.
     */
    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        if (type == ItemActionListener.ItemKind.WAYPOINT && ids.size == 1 && waypoint != null) {
            if (ids.first() == waypoint!!.id) {
                waypoint = wpMan.findById(ids.first())
                updateWaypointUi(waypoint)
            }
        }
    }

    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {
        //intentionally left blank
    }

    override fun onFavButtonClick() {
        launchPhotoChooser()
    }

    /**
     * The picker's resultCode is mapped to a scale type by PhotoUtils.scaleTypeOf and applied to
     * the photo fragment if one is attached; requestCode and data are not used.
     */
    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val photoFragement = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_PHOTO) as ViewPhotoFragment?
        photoFragement?.let { pf ->
            pf.setScaleType(PhotoUtils.scaleTypeOf(resultCode))
        }
    }

    /**
     * The thumbnail path is passed only if that file exists; the Uri goes through a string
     * template, so a null uri arrives as the text "null".
     */
    override fun onPhotoReady(imgView: ImageView, uri: Uri?, file: File?) {
        if (useViewer) {
            val intent = Intent(this, ViewPhotoActivity::class.java)
            if (file != null && file.exists()) {
                intent.putExtra("thumb_fpath", file.absolutePath)
            }
            val title = waypoint?.name ?: getString(R.string.photo)
            intent.putExtra("title", title)
            intent.putExtra("photo_uri", "$uri")
            startActivity(intent)

        } else {
            uri ?: return
            PhotoUtils.showImageChooser(this, uri)
        }
    }

    /**
     * Any confirmed tap on the preview map opens the waypoint viewer and consumes the event.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        openWaypointViewer()
        return true
    }

    /**
     * Binds the views first, then gets the store and registers as its listener before loading the
     * waypoint; if no waypoint is found, the views keep their layout defaults and no header
     * fragment is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_details)

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)
        val wpId = intent.getLongExtra("wp.id", -1)
        // Shared by the name and description views. It opens the edit dialog for wpId, and a tap
        // on the description also sets "desc_focused"; wpId is captured as read, even when it is
        // -1.
        val onClickListener = View.OnClickListener { v ->
            val f = EditWaypointDialog()
            val args = Bundle()
            args.putLong("wpId", wpId)
            if (v == tvDesc) {
                args.putBoolean("desc_focused", true)
            }
            f.arguments = args
            DialogHelper.showInActivity(this, f)
        }
        rootView = findViewById(R.id.root)
        ivBg = findViewById(R.id.iv_bg)
        tvName = findViewById<TextView>(R.id.tv_name).apply {
            setOnClickListener(onClickListener)
        }
        tvDesc = findViewById<TextView>(R.id.tv_desc).apply {
            setOnClickListener(onClickListener)
        }
        val coords = findViewById<TextView>(R.id.tv_coords)
        tvAlt = findViewById(R.id.tv_alt)
        viewFlipper = findViewById(R.id.viewflipper)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = IconFactory(this)
        wpMan = WaypointStore.getInstance(this)
        wpMan.addListener(this)
        waypoint = loadWaypoint(wpId)

        waypoint?.let { wp ->
            updateWaypointUi(wp)

            val formatter = CoordFormatFactory.fromDefaultPreferences(applicationContext)
            coords.text = formatter.formatLatLonWithType(this, wp.latitude, wp.longitude)
            // Tapping the coordinates opens a list of coordinate formats for the waypoint's geo
            // point.
            coords.setOnClickListener { v ->
                val dlg = CoordinateFormatsListFragment()
                val args = Bundle()
                args.putParcelable("gpoint", wp.geoPoint)
                dlg.arguments = args
                DialogHelper.showInActivity(this@WaypointDetailsActivity, dlg)
            }

            // Headers are added only on first creation; after recreation the FragmentManager
            // restores the attached one, and adding another would stack a second header.
            if (savedInstanceState == null) {
                val wpPhotoInfos = wpMan.findPhotos(wp.id)
                val photoFile = findPhotoFile(wpPhotoInfos)
                if (photoFile != null) {
                    try {
                        val uri = PhotoUtils.getFileUri(this, photoFile)
                        showPhoto(uri)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        showMapFragment()
                    }
                } else {
                    showMapFragment()
                }
            }

            // When isValid is true, the stored altitude is shown; otherwise the flipper switches
            // to child 1, whose button fetches the altitude.
            if (wp.isValid) {
                tvAlt.text = UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(this)
            } else {
                viewFlipper.displayedChild = 1

                val btnFetchAlt = findViewById<Button>(R.id.bt_fetch_alt)
                btnFetchAlt.setOnClickListener { v -> fetchAltitude(wp) }
            }

            // The preview is declared in the layout and found by id, so the cast expects that id
            // to hold a TileMapPreviewFragment. When createInitConfig returns null, the map is not
            // initialised and no tap listener is set, but showWaypoint is still called.
            val tileMapPreviewFragment =
                supportFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
            val config = tileMapPreviewFragment.createInitConfig(this, wp.latitude, wp.longitude, 12)
            if (config != null) {
                config.showZoomControls = true
                config.mapMovable = true
                tileMapPreviewFragment.initMap(this, config)
                tileMapPreviewFragment.tapListener = this
            }
            tileMapPreviewFragment.showWaypoint(wp)
        }
    }

    /**
     * Only the viewer item may appear in the action bar; share as text and save photo sit in a
     * submenu. Enabled states are set each time the menu is shown, in onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val miShowPos =
            menu.add(Menu.NONE, MENU_GOTO_WAYPOINT_ID, Menu.NONE, R.string.wp_show_in_waypoint_viewer).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

        menu.add(Menu.NONE, MENU_ADD_PHOTO_ID, Menu.NONE, getString(R.string.photo) + "\u2026")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, MENU_DELETE_PHOTO_ID, Menu.NONE, R.string.photo_delete)

        menu.add(Menu.NONE, MENU_FETCH_ALTITUDE, Menu.NONE, R.string.fetch_altitude)

        val menuShareSingle = menu.addSubMenu(R.string.share_as_single)
        menuShareSingle.add(Menu.NONE, MENU_SHARE_ID, Menu.NONE, R.string.share_as_text)
        menuShareSingle.add(Menu.NONE, MENU_SAVE_PHOTO_ID, Menu.NONE, R.string.save_photo)

        menu.add(Menu.NONE, MENU_OPEN_ID, Menu.NONE, R.string.wp_show_in_map_app)

        menu.add(Menu.NONE, MENU_NAVIGATE_ID, Menu.NONE, R.string.wp_navigate)

        menu.add(Menu.NONE, MENU_DELETE_WAYPOINT_ID, Menu.NONE, R.string.delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    /**
     * Pairs with addListener in onCreate so the store no longer calls back into a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    /**
     * Every handled id returns true; unknown ids, including the system ones, go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            MENU_GOTO_WAYPOINT_ID -> {
                openWaypointViewer()
                return true
            }

            MENU_ADD_PHOTO_ID -> {
                launchPhotoChooser()
                return true
            }

            MENU_PHOTO_SCALE_TYPE -> {
                val f = ItemPickerDialog()
                val args = Bundle()
                args.putStringArray("slct.arr", PhotoUtils.scaleTypeNames())
                f.arguments = args
                DialogHelper.showInActivity(this, f)
                return true
            }
            MENU_DELETE_PHOTO_ID -> {
                // Both delete items use the same confirmation dialog and differ in title and in
                // the "action" code that onPositive switches on; this one is shown through
                // showOrAdd with false, the waypoint one through showInActivity.
                val f = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", getString(R.string.photo_delete))
                args.putString("msg", getString(R.string.are_you_sure))
                args.putString("bt.pos.txt", getString(R.string.delete))
                args.putInt("action", REQUEST_CODE_PHOTO_DELETE)
                f.arguments = args
                DialogHelper.showOrAdd(supportFragmentManager, f, false)
                return true
            }

            MENU_SHARE_ID -> {
                waypoint?.let { wp ->
                    val f = ShareFormatDialog()
                    val args = Bundle()
                    // Item type 0 together with a one-element id array selects this waypoint for
                    // the share dialog.
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", longArrayOf(wp.id))
                    f.arguments = args
                    DialogHelper.showInActivity(this, f)
                }
                return true
            }

            MENU_NAVIGATE_ID -> {
                waypoint?.let { wp -> wp.navigateTo(this) }
                return true
            }

            // Works only when a photo fragment is attached and exposes a Uri; otherwise the item
            // is consumed without effect.
            MENU_SAVE_PHOTO_ID -> {
                val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_PHOTO) as ViewPhotoFragment?
                fragment?.uri?.let { uri ->
                    PhotoUtils.saveToGallery(this, uri)
                }
                return true
            }

            MENU_OPEN_ID -> {
                waypoint?.let { wp -> wp.openInMapApp(this) }
                return true
            }

            MENU_FETCH_ALTITUDE -> {
                waypoint?.let { wp -> fetchAltitude(wp) }
                return true
            }

            MENU_DELETE_THUMB_DIR_ID -> {
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        FileUtils.deleteRecursively(PhotoUtils.getThumbsDir(this@WaypointDetailsActivity))
                    }
                    Toast.makeText(this@WaypointDetailsActivity, R.string.saved, Toast.LENGTH_SHORT).show()
                }
                return true
            }

            MENU_DELETE_WAYPOINT_ID -> {
                val f = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", getString(R.string.delete))
                args.putString("msg", getString(R.string.are_you_sure))
                args.putString("bt.pos.txt", getString(R.string.delete))
                args.putInt("action", REQUEST_CODE_WP_DELETE)
                f.arguments = args
                DialogHelper.showInActivity(this@WaypointDetailsActivity, f)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs before the menu is shown, so the photo items follow whether a fragment is attached
     * under the photo tag, and fetching is disabled after a successful fetch.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val hasPhoto = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_PHOTO) != null
        menu.findItem(MENU_DELETE_PHOTO_ID)?.isEnabled = hasPhoto
        menu.findItem(MENU_SAVE_PHOTO_ID)?.isEnabled = hasPhoto
        menu.findItem(MENU_FETCH_ALTITUDE)?.isEnabled = !altFetched
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only the first grant result is checked, and only for REQUEST_CODE_PERMISSION; a denial or an
     * empty result leaves the chooser closed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CODE_PERMISSION) {
                launchPhotoChooser()
            }
        }
    }

    /**
     * Menu ids are offsets from Menu.FIRST and must stay distinct from each other and from
     * android.R.id.home; request codes 7 and 9 travel through the alert dialogs' "action"
     * argument.
     */
    companion object {
        private const val MENU_GOTO_WAYPOINT_ID = Menu.FIRST
        private const val MENU_ADD_PHOTO_ID = Menu.FIRST + 1

        private const val MENU_SHARE_ID = Menu.FIRST + 4
        private const val MENU_SAVE_PHOTO_ID = Menu.FIRST + 5
        private const val MENU_DELETE_PHOTO_ID = Menu.FIRST + 6
        private const val MENU_FETCH_ALTITUDE = Menu.FIRST + 7
        private const val MENU_DELETE_WAYPOINT_ID = Menu.FIRST + 8

        private const val MENU_DELETE_THUMB_DIR_ID = Menu.FIRST + 10
        private const val MENU_PHOTO_SCALE_TYPE = Menu.FIRST + 11
        private const val MENU_NAVIGATE_ID = Menu.FIRST + 13
        private const val MENU_OPEN_ID = Menu.FIRST + 14
        private const val REQUEST_CODE_PHOTO_DELETE = 7
        private const val REQUEST_CODE_WP_DELETE = 9
        private const val REQUEST_CODE_PERMISSION = 125

        /**
         * These tags, together with "frag_progress", are how findTopFragment, showPhoto,
         * onDialogResult and onPrepareOptionsMenu find the headers in frag_container.
         */
        private const val TAG_FRAGMENT_PHOTO = "frag_photo"
        private const val TAG_FRAGMENT_MAP = "frag_map"
    }
}
