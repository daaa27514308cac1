/*
 * Shows the trip values as a grid of field views and keeps them current from a bound tracking
 * service. onResume binds the service and onPause unbinds it. While bound, service callbacks post
 * bit-coded messages to uiHandler. uiHandler refreshes the fields, runs a 500 ms refresh loop
 * while some logging bits are set, and rebuilds the options menu and the action-bar status
 * flipper. A tap on a field opens a menu to replace, enlarge or reset it. A double tap opens an
 * enlarged copy of the field in a popup that the field manager also keeps updated. onDestroy saves
 * the field layout.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.ClonableView
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.MultiChoiceDialog
import app.dialog.PermissionResultListener
import app.dialog.TimedMultiChoiceDialogFragment
import app.track.GeoPoint
import app.track.Orientation
import navigation.NavUpdate
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.ScreenUtils

/**
 * Display and handling of trip field values.
 *
 */
class TripMasterActivity : TrackingControlActivity(),
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener,
    View.OnClickListener {

    /**
     * Grid holding the cols × rows field views built in onCreate; getPopupBounds reads positions
     * and neighbouring cells from it.
     */
    private lateinit var rootView: AGridLayout
    /**
     * Built in onCreate only after the grid's field views exist, because its config is made from
     * those views.
     */
    private lateinit var tripMasterController: TrackingFieldManager
    /**
     * Stays null when the app is licensed, so every use goes through a safe call.
     */
    private var navController: AbstractBannerAd? = null

    /**
     * Set from ActionGroupDialogs.gridSpanFor in onCreate; getPopupBounds compares positions
     * against cols - 1 and rows - 1 to detect the right and lower edges.
     */
    private var cols = 0
    private var rows = 0

    private lateinit var gestureDetector: GestureDetector

    /**
     * Keeps the last popup even after it is dismissed, so dismissPopup must check isShowing rather
     * than null alone.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Scratch result for collectViewsAt; reset to null at the start of each search.
     */
    private var touchedView: View? = null

    /**
     * Child 0 is the idle display, child 1 the tracking label, and child 2 the logging labels, as
     * chosen in updateStatusFlipper.
     */
    private lateinit var statusViewFlipper: ViewFlipper

    // what bits: 1 = refresh values, 2 = periodic refresh, 4 = service state changed
    private val uiHandler = object : Handler() {

        // what is read as a bit mask, so one message can do several jobs: 5 (sent on connect) is 1
        // | 4, which refreshes the values and then handles the service state.
        override fun handleMessage(msg: Message) {
            if ((msg.what and 1) == 1) {
                tripMasterController.refreshValues()
            }
            // Each bit-2 message reposts itself after 500 ms, so the refresh loop runs until
            // removeMessages(2) clears it on state 0 or in onPause.
            if ((msg.what and 2) == 2) {
                tripMasterController.refreshValues()
                sendEmptyMessageDelayed(2, 500)
            }
            if ((msg.what and 4) == 4) {
                try {
                    val service = trackingService
                    if (service != null) {
                        val state = service.state
                        refreshMenu(state)
                        updateStatusFlipper(state)

                        // The mask is 128 | 512 | 1024 | 4096. updateStatusFlipper reads these
                        // bits as GPS logging, voice listening, PTT and network logging. Bit 8
                        // (256, recording) is not included. Any other nonzero state leaves the
                        // loop as it is.
                        if (BitFlags.hasFlag(state, 1.shl(7) or 1.shl(9) or 1.shl(10) or 1.shl(12))) {
                            sendEmptyMessage(2)

                        } else if (state == 0) {
                            removeMessages(2)
                        }

                        // Runs after the menu and status bar are updated, with the same state
                        // value that was read once above.
                        tripMasterController.onTrackChanged(state)
                    }
                } catch (e: RemoteException) {
                    AppLog.logErrorTag(e)
                }

            }
        }
    }

    /**
     * Returns false when it actually closed a showing popup and true when nothing was open.
     * onDoubleTap and onKeyDown treat false as "event used up".
     */
    private fun dismissPopup(): Boolean {
        val popup = popupWindow
        if (popup != null && popup.isShowing) {
            popup.dismiss()
            return false
        }
        return true
    }

    private var windowLocation = IntArray(2)

    /**
     * Finds the deepest view under the point. If that view is not one of the config's field views,
     * its direct parent is returned instead. For example, a text view inside a field resolves to
     * the field. Returns null when the point is outside view.
     */
    private fun findTouchedView(view: View, x: Int, y: Int): View? {
        touchedView = null
        collectViewsAt(view, x, y)
        return touchedView?.let {
            if (tripMasterController.getConfig().views.contains(it)) it else it.parent as View
        }
    }

    /**
     * Depth-first search. A group's children are visited only when the group itself contains the
     * point. Later siblings overwrite earlier ones, so the last matching child in drawing order
     * wins. windowLocation is a shared buffer reused by every call.
     */
    private fun collectViewsAt(v: View, x: Int, y: Int) {
        v.getLocationOnScreen(windowLocation)
        val testRect = Rect(windowLocation[0], windowLocation[1], windowLocation[0] + v.width, windowLocation[1] + v.height)
        if (testRect.contains(x, y)) {
            touchedView = v
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    val child = v.getChildAt(i)
                    collectViewsAt(child, x, y)
                }
            }
        }
    }

    private val locationBuffer = IntArray(2)

    /**
     * The popup covers a 2 × 2 block of cells starting at v, shifted left or up when v is on the
     * last column or row. For example, with cols = 2 and rows = 3, a view at (1, 2) spans (0,
     * 1)–(1, 2). Returns null when v is not in the grid. The grid needs at least two columns and
     * two rows for both neighbour cells to exist.
     */
    private fun getPopupBounds(v: View): PopupBounds? {
        if (!rootView.getViewPosition(v, locationBuffer)) return null

        val posX = locationBuffer[0]
        val posY = locationBuffer[1]

        val atRightEdge = posX == cols - 1
        val atLowerEdge = posY == rows - 1

        return PopupBounds(
            rootView.getView(if (atRightEdge) posX - 1 else posX, if (atLowerEdge) posY - 1 else posY)!!,
            rootView.getView(if (atRightEdge) posX else posX + 1, if (atLowerEdge) posY else posY + 1)!!)
    }

    /**
     * Screen rectangle from topLeft's upper-left corner to bottomRight's lower-right corner. For
     * example, topLeft at (0, 100) and a 300 × 200 bottomRight at (300, 400) give left 0, top 100,
     * width 600 and height 500.
     */
    private class PopupBounds(topLeft: View, bottomRight: View) {

        /**
         * Never changed from 0 here, so showAtLocation gets gravity 0.
         */
        private var gravity = 0

        private var left: Int
        private var top: Int
        private var width: Int
        private var height: Int

        /**
         * Measured once at construction from on-screen locations, so later layout changes are not
         * reflected.
         */
        init {
            val loc = IntArray(2)

            topLeft.getLocationOnScreen(loc)
            left = loc[0]
            top = loc[1]

            bottomRight.getLocationOnScreen(loc)
            val right = loc[0] + bottomRight.width

            val bottom = loc[1] + bottomRight.height

            width = right - left
            height = bottom - top
        }

        fun getGravity() = gravity

        fun getLeft() = left

        fun getTop() = top

        fun getWidth() = width

        fun getHeight() = height
    }

    private fun getDefaultPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * A type of -1 means the view is not a field, so no popup opens. A fresh view of the same type
     * is built, copies the original's content when it is a ClonableView, and is shown sized to the
     * 2 × 2 block. Tapping its action zone closes it.
     */
    private fun showActionPopup(view: View) {
        val type = tripMasterController.getTypeOfView(view)
        if (type == -1) return

        val bounds = getPopupBounds(view)!!

        val newDataView = tripMasterController.viewFactory.createView(applicationContext, type)
        if (newDataView is ClonableView) {
            newDataView.copyFrom(view)
        }
        val actionZone = newDataView.findViewById<View>(R.id.action_zone)
        actionZone.setBackgroundResource(R.drawable.popup_action_background)
        actionZone.setOnClickListener { dismissPopup() }

        popupWindow = PopupWindow(newDataView, bounds.getWidth(), bounds.getHeight(), true).apply {
            animationStyle = R.style.PopupAnimation
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(applicationContext, R.color.popup_background)))
            showAtLocation(rootView, bounds.getGravity(), bounds.getLeft(), bounds.getTop())
        }

        // Registered after showing so the enlarged copy receives the same refreshes. The dismiss
        // listener unregisters it, so the manager stops updating a view that is gone.
        tripMasterController.registerView(newDataView, type)
        popupWindow!!.setOnDismissListener { tripMasterController.unregisterView(newDataView) }
    }

    /**
     * Refresh is posted as message 1 so it runs on uiHandler after the fields are reloaded.
     */
    private fun resetTrip() {
        tripMasterController.reloadFields()
        uiHandler.sendEmptyMessage(1)
    }

    /**
     * id is a field type, passed as the action to run on the service.
     */
    private fun resetItem(id: Int) {
        tripMasterController.runServiceAction(id)
        uiHandler.sendEmptyMessage(1)
    }

    /**
     * Show a dialog with stuff to reset
     */
    private fun showResetDialog() {
        // The labels and the return values are parallel arrays in the same order, so the dialog's
        // choice maps back to a field type.
        val specialFields = tripMasterController.allFieldTypes.filter { tripMasterController.isSpecialType(it) }
        val labels = specialFields.map { TrackingFieldManager.getFieldLabel(this, it) }

        // Uses the timed dialog when state has bit 7 or 8 (128 | 256). With no service, state
        // counts as 0 and the plain dialog is used.
        val isTimed = BitFlags.hasFlag(trackingService?.state ?: 0, (1 shl 7) or (1 shl 8))
        val dlgFrag: DialogFragment = if (isTimed) TimedMultiChoiceDialogFragment() else MultiChoiceDialog()

        val b = Bundle().apply {
            putString("title", getString(R.string.reset))
            putString("bt.pos.txt", getString(R.string.reset))
            putStringArray("slct.arr", labels.toTypedArray())
            putIntArray("slct.retvals.arr", specialFields.toIntArray())
            // onPermissionResult acts only on this request code.
            putInt("action", ACTION_RESET)
            if (isTimed) {
                putBoolean("timed", true)
                putInt("autoCloseResId", R.string.dialog_auto_close)
            }
        }

        dlgFrag.arguments = b
        DialogHelper.showInActivity(this, dlgFrag)
    }

    /**
     * Unregisters the callback before unbinding. If unregisterCallback throws, unbindService is
     * skipped and bound stays true. trackingService is not cleared here.
     */
    private fun unbindTracking() {
        AppLog.logMessage(TripMasterActivity::class.java.name + "#unbindService()")
        if (bound && serviceConnection != null) {
            try {
                trackingService?.unregisterCallback(trackingListener)
                unbindService(serviceConnection)
                bound = false
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }
        }
    }

    /**
     * trackState is not used. Invalidating makes onCreateOptionsMenu rebuild the menu from the
     * service's current state.
     */
    private fun refreshMenu(trackState: Int) {
        invalidateOptionsMenu()
    }

    /**
     * update the status bar (flip the view to the state to show).
     */
    private fun updateStatusFlipper(trackState: Int) {
        // GPS logging and recording share one slot in the count, so 128 | 256 counts as 1 while
        // 128 | 1024 counts as 2. Any nonzero count shows child 2.
        val idx = statusViewFlipper.displayedChild

        val isGpsLogging = BitFlags.hasFlag(trackState, 128)
        val isRecordingRec = BitFlags.hasFlag(trackState, 256)
        val isRecordingPTT = BitFlags.hasFlag(trackState, 1024)
        val isVoiceListening = BitFlags.hasFlag(trackState, 512)
        val isNetworkLogging = BitFlags.hasFlag(trackState, 4096)

        var activeLoggingCount = 0
        if (isGpsLogging || isRecordingRec) activeLoggingCount += 1
        if (isRecordingPTT) activeLoggingCount += 1
        if (isVoiceListening) activeLoggingCount += 1
        if (isNetworkLogging) activeLoggingCount += 1

        //---------------- handle layout of status indicators (except current track state)-----------
        when (activeLoggingCount) {
            0 -> {}
            // With a count of 1, only one of the three blocks below can match. Each block rewrites
            // the same label and sublabel.
            1 -> {
                if (isGpsLogging || isRecordingRec) {
                    statusViewFlipper.findViewById<TextView>(R.id.status_label).setText(if (isGpsLogging) R.string.status_gps_logging else R.string.status_recording)
                    statusViewFlipper.findViewById<View>(R.id.status_sublabel).visibility = View.GONE
                    if (idx != 2) statusViewFlipper.displayedChild = 2
                }
                if (isRecordingPTT || isVoiceListening) {
                    statusViewFlipper.findViewById<TextView>(R.id.status_label).setText(if (isVoiceListening) R.string.status_voice_listening else R.string.status_ptt)
                    statusViewFlipper.findViewById<View>(R.id.status_sublabel).visibility = View.GONE
                    if (idx != 2) statusViewFlipper.displayedChild = 2
                }
                if(isNetworkLogging) {
                    statusViewFlipper.findViewById<TextView>(R.id.status_label).setText(R.string.status_network_logging)
                    statusViewFlipper.findViewById<TextView>(R.id.status_sublabel).apply {
                        visibility = View.VISIBLE
                        text = LocalizedStrings.translate(if(isGpsLogging) "gps" else "network")
                    }
                    if (idx != 2) statusViewFlipper.displayedChild = 2
                }
            }
            else -> {
                // With two or more active indicators, the label shows GPS logging only when bit
                // 128 is set. The sublabel combines PTT and voice listening. For example, 128 |
                // 1024 shows "GPS logging" over "PTT".
                statusViewFlipper.findViewById<TextView>(R.id.status_label).apply {
                    visibility = if (isGpsLogging) {
                        setText(R.string.status_gps_logging)
                        View.VISIBLE
                    } else View.GONE
                }
                statusViewFlipper.findViewById<TextView>(R.id.status_sublabel).apply {
                    visibility = if (isRecordingPTT || isVoiceListening) {
                        if (isRecordingPTT && isVoiceListening) text = "${getString(R.string.status_voice_listening)} / ${getString(R.string.status_ptt)}"
                        else if (isRecordingPTT) setText(R.string.status_ptt)
                        else if (isVoiceListening) setText(R.string.status_voice_listening)
                        View.VISIBLE
                    } else View.GONE
                }
                if (idx != 2) statusViewFlipper.displayedChild = 2
            }
        }

        //------------ handle current track state indicator ---------------
        if (activeLoggingCount == 0) {
            when {
                BitFlags.hasFlag(trackState, 54) -> {
                    statusViewFlipper.findViewById<TextView>(R.id.status_track).setText(R.string.status_tracking)
                    if (idx != 1) statusViewFlipper.displayedChild = 1
                }
                trackState == 0 -> {
                    if (idx != 0) statusViewFlipper.displayedChild = 0
                }
            }
        }
    }

    private val useLegacyMenu = true
    /**
     * Rebuilt on every invalidateOptionsMenu. When state has bit 128 or 256 (mask 384), the track
     * button is left out and the reset button moves to always-shown. For example, state 256 drops
     * the track button.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var createTrackBtn = true
        try {
            val serviceState = trackingService?.state ?: 0

            // Add the track start button
            if (useLegacyMenu && BitFlags.hasFlag(serviceState, 384)) {
                createTrackBtn = false
            }
            if (createTrackBtn) {
                menu.add(0, MENU_TRACK_CONTROL, 0, R.string.tracking)
                    .setIcon(StateIconResolver.getMiddleIcon(serviceState)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            buildOptionsMenu(menu, serviceState)
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }

        // Add the Reset button
        menu.add(0, MENU_RESET, 0, R.string.reset_values).setIcon(R.drawable.ic_reset)
            .setShowAsAction(if (createTrackBtn) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Add to the overflow menu
        menu.add(0, MENU_RESET_STD, 0, R.string.reset_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Add the settings
        menu.addSubMenu(R.string.settings).let {
            it.add(0, MENU_OPTIONS, 0, R.string.options)
            it.add(0, MENU_UNITS_AND_FORMATS, 0, R.string.units_and_formats)
            it.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return true
    }

    /**
     * ACTION_RESET and MENU_RESET are both 405 but live in different id spaces: dialog request
     * code versus menu item id. The private ACTION_* values are item ids for the per-field popup
     * menu in onClick.
     */
    companion object {
        const val ACTION_RESET = 405
        const val MENU_TRACK_CONTROL = 401
        const val MENU_RESET_STD = 404
        const val MENU_RESET = 405
        const val MENU_OPTIONS = 7
        const val MENU_UNITS_AND_FORMATS = 8

        private const val ACTION_REPLACE = 1
        private const val ACTION_RESET_FIELD = 2
        private const val ACTION_POPUP = 3
    }

    /**
     * selectedItems are the field types from the reset dialog's return array. Each runs its own
     * service action, followed by one refresh.
     */
    override fun onPermissionResult(requestCode: Int, selectedItems: IntArray) {
        if (requestCode == ACTION_RESET) {
            selectedItems.forEach { tripMasterController.runServiceAction(it) }
            uiHandler.sendEmptyMessage(1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_RESET_STD -> {
                resetTrip()
                return true
            }
            MENU_OPTIONS -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                return true
            }
            MENU_UNITS_AND_FORMATS -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                return true
            }
            MENU_TRACK_CONTROL -> {
                TrackingServiceUtils.handleGpsDialogState(this, trackingService)
                return true
            }
            MENU_RESET -> {
                showResetDialog()
                return true
            }
            // Home ends the activity; the finish override adds the slide animation.
            android.R.id.home -> {
                navController?.isBannerAvailable(this)
                finishAfterTransition()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A double tap while a popup is showing only closes that popup; a new one opens only on a
     * later double tap.
     */
    private inner class TouchGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {}

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!dismissPopup()) return true

            findTouchedView(rootView, e.x.toInt(), e.y.toInt())?.also {
                showActionPopup(it)
            }
            return true
        }
    }

    /**
     * Only single selections are handled.
     */
    override fun onItemsSelected(dialogId: Int, selectedItems: Array<ExpandableListViewDialogFragment.ReturnItem>, returnData: Intent?) {}

    /**
     * Dialog id 2 is the id onClick passes to showActionDialog. used_field carries the field type
     * being replaced, and the selected item's value is the new type.
     */
    override fun onItemSelected(dialogId: Int, selectedItem: ExpandableListViewDialogFragment.ReturnItem, returnData: Intent?) {
        if (dialogId == 2 && returnData != null) {
            if (returnData.hasExtra("used_field")) {
                val used = returnData.getIntExtra("used_field", -1)
                tripMasterController.replaceFieldType(used, (selectedItem as ExpandableListViewDialogFragment.IntReturnItem).value)
            }
        }
    }

    /**
     * Set from bindService's result in onResume and to true again on connect; cleared only by a
     * successful unbindTracking.
     */
    private var bound = false

    private val serviceConnection = object : ServiceConnection {

        // The binder is cast to TrackingService.TrackingBinder. The callback is registered and the
        // service handed to the field manager before message 5 (refresh plus state) is posted.
        // bound is set even if registration threw.
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            trackingService = binder as TrackingService.TrackingBinder
            try {
                trackingService?.also {
                    it.registerCallback(trackingListener)
                    tripMasterController.setTrackingService(it)

                    uiHandler.sendMessage(uiHandler.obtainMessage(5))
                }

            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }

            bound = true
        }

        // bound is not cleared here, so onResume will not bind again until unbindTracking has run.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.also { it.unregisterCallback(trackingListener) }
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }

            trackingService = null
        }
    }

    /**
     * Every callback only posts to uiHandler, so UI work happens on the handler's looper.
     * onStatusUpdate ignores its arguments because the handler reads service.state again.
     */
    private val trackingListener: TrackingServiceCallback.Stub = object : TrackingServiceCallback.Stub() {

        override fun onStatusUpdate(state: Int, iarg1: Int) {
            uiHandler.sendEmptyMessage(4)
        }

        override fun onTrackPoint(newRoutePoint: GeoPoint) {

        }

        override fun onLocationUpdate(loc: Location?, orientation: Orientation?) {
            uiHandler.sendEmptyMessage(1)
        }

        override fun onLocationFix(loc: Location, orientation: Orientation?, fixed: Boolean) {

        }

        override fun onRouteChanged(navigationUpdateInfo: NavUpdate) {

        }
    }

    /**
     * Stops the 500 ms loop, unbinds and closes any popup, so nothing refreshes while the activity
     * is paused.
     */
    override fun onPause() {
        super.onPause()
        uiHandler.removeMessages(2)
        unbindTracking()
        dismissPopup()
    }

    /**
     * Binds with flags 0, so binding does not create the service; onServiceConnected fires only
     * once the service exists.
     */
    override fun onResume() {
        super.onResume()
        if (!bound) {
            val serviceIntent = Intent(this, TrackingService::class.java)
            bound = bindService(serviceIntent, serviceConnection, 0)
        }
    }

    /**
     * view is a control inside a field, so the field type is looked up on its parent. The reset
     * entry is offered only for special field types.
     */
    override fun onClick(view: View) {
        val parent = view.parent as View
        val typeForView = tripMasterController.getTypeOfView(parent)

        val popupMenu = PopupMenu(this, view)
        val menu = popupMenu.menu.apply {
            add(0, ACTION_REPLACE, 0, "${getString(R.string.change_field)} \u2026")
            add(0, ACTION_POPUP, 0, R.string.enlarge)
            if (tripMasterController.isSpecialType(typeForView)) {
                add(0, ACTION_RESET_FIELD, 0, R.string.reset)
            }
        }

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                ACTION_REPLACE -> ActionGroupDialogs.showActionDialog(this, tripMasterController, typeForView, 2, true)
                ACTION_RESET_FIELD -> resetItem(typeForView)
                ACTION_POPUP -> showActionPopup(parent)
                else -> return@setOnMenuItemClickListener false
            }
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }

    /**
     * The grid is filled before the field manager is built, because MainFieldConfig takes the
     * created field views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tripmaster)

        gestureDetector = GestureDetector(this, TouchGestureListener())

        rootView = findViewById(R.id.agridlayout)

        ActionGroupDialogs.gridSpanFor(this).also {
            cols = it.first
            rows = it.second
        }

        rootView.cols = cols
        rootView.rows = rows

        val fieldViews = ArrayList<View>()
        val padding = resources.getDimensionPixelSize(R.dimen.tripmaster_field_spacing)
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                val fieldView = layoutInflater.inflate(R.layout.tripmaster_field, rootView, false).apply {
                    // The id is row * 10 + col, so row 2, column 3 gets 23. Ids stay distinct only
                    // while cols is 10 or fewer.
                    id = row * 10 + col
                }
                val layoutParams = AGridLayout.LayoutParams(col, row).apply {
                    topMargin = padding
                    bottomMargin = 0
                    // Every cell gets top spacing; all columns but the first get left spacing, so
                    // spacing appears only between columns.
                    leftMargin = if (col == 0) 0 else padding
                    rightMargin = 0
                }

                rootView.addView(fieldView, layoutParams)
                fieldViews.add(fieldView)
            }
        }

        // The field layout is stored under this class's name, so each activity class keeps its own
        // arrangement.
        val configKey = this.javaClass.name
        val configDefs = FieldConfig.MainFieldConfig(this, fieldViews, configKey)
        tripMasterController = TrackingFieldManager(this, layoutInflater, configDefs, this)

        // check if to keep the display from turning dark
        val prefs = getDefaultPrefs()
        rootView.keepScreenOn = prefs.getBoolean("cb_keep_display_active", false)

        //init action bar
        supportActionBar?.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayUseLogoEnabled(false)
            setCustomView(R.layout.tripmaster_actionbar)
            // statusViewFlipper is assigned only inside this block, which runs only when there is
            // an action bar.
            statusViewFlipper = customView.findViewById(R.id.status_viewflipper)
        }

        // smaller status text for small <= low density screens
        if (!resources.getBoolean(R.bool.large_screen)) {
            // On screens that are not large, a scale factor of 420 or below shrinks the tracking
            // label to 12 sp.
            if (ScreenUtils.getScaleFactor(this) <= 420f) {
                val tv = statusViewFlipper.findViewById<TextView>(R.id.status_track)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }

        // initialize navigation controller
        if (!AppUtils.isLicensed(application)) {
            navController = MapAppSpecificsLoader.getSpecifics(this).createSyncSettings(this)
        }

        navController?.destroyBanner(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the field layout after any replacements made during the session.
        tripMasterController.saveFieldList()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first closes a showing popup and consumes the key; only when no popup is open does
        // it go to the default handling.
        return if ((keyCode == KeyEvent.KEYCODE_BACK) && !dismissPopup()) true
        else super.onKeyDown(keyCode, event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch passes through the gesture detector first. When it reports the event as
        // handled, the views never receive it.
        return if (gestureDetector.onTouchEvent(ev)) true else super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        // Runs after every finish, including the one from the home button, so leaving always uses
        // the slide-out animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
