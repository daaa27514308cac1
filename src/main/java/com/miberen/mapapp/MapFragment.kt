/*
 * Shows a panel of datafield views over the map that can be collapsed or expanded, and keeps it
 * linked to the tracking service while the fragment is resumed. onCreateView builds the fields and
 * a TrackingFieldManager. Each onResume creates a new TrackingServiceConnection, and
 * onServiceBound then registers the status callback and hands the binder to that manager. A
 * main-looper handler refreshes the values until onPause or removal stops it. When a status update
 * maps to an Undefined mode, the fragment saves its field list and removes itself.
 */
package com.miberen.mapapp

import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.track.GeoPoint
import app.track.Orientation
import com.miberen.mapapp.ui.TouchDragHandleView
import navigation.NavUpdate

class MapFragment : Fragment(), TrackingServiceConnection.ServiceBoundListener {

    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var dfContainer: LinearLayout
    private var tracking: TrackingServiceConnection? = null
    private var navigationPanel: TrackingFieldManager? = null

    private val routeStateTracker = ServiceStateMapper()

    // shared with the hosting activity
    private val viewModel: MapViewModel by activityViewModels()

    // refreshes the datafields once per second while resumed
    private val updateHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Tests the low bit, so any odd message code would count; only code 1 is ever sent.
            if (msg.what and 1 == 1) {
                navigationPanel?.refreshValues()
                // Re-posting itself keeps the loop running until removeMessages(1) cancels it.
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    private val serviceCallback = object : TrackingServiceCallback.Stub() {
        override fun onStatusUpdate(state: Int, status: Int) {
            // Moves to the UI thread before using the handler or a fragment transaction. If the
            // fragment is detached, activity is null and the update is dropped.
            activity?.runOnUiThread {
                removeIfUndefined(state, status)
            }
        }

        // Location, track and route events are ignored; only status updates are acted on.
        override fun onLocationFix(loc: Location, orientation: Orientation?, bckg: Boolean) {
        }

        override fun onLocationUpdate(location: Location?, orientation: Orientation?) {
        }

        override fun onTrackPoint(newRoutePoint: GeoPoint) {
        }

        override fun onRouteChanged(navigationUpdateInfo: NavUpdate) {
        }
    }

    // removes this fragment once the service no longer reports a known mode
    private fun removeIfUndefined(state: Int, status: Int) {
        if (routeStateTracker.modeFromState(state) === ServiceStateMapper.ServiceMode.Undefined) {
            // Stops the refresh loop first so no refresh runs after the field list is saved.
            updateHandler.removeMessages(1)
            navigationPanel?.saveFieldList()

            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
    }

    private fun toggleDisplayedChild() {
        viewModel.isExpanded = !viewModel.isExpanded
        // Child 0 is the expanded layout and child 1 the collapsed one.
        viewSwitcher.displayedChild = if (viewModel.isExpanded) 0 else 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_map, container, false)
        viewSwitcher = root.findViewById(R.id.viewswitcher)
        dfContainer = root.findViewById(R.id.df_container)

        // The callback gets a boolean flag. This handle toggles only when the flag is false, and
        // the top handle only when it is true.
        root.findViewById<TouchDragHandleView>(R.id.handle_vert).setCallback { up ->
            if (!up) {
                toggleDisplayedChild()
            }
        }

        root.findViewById<TouchDragHandleView>(R.id.handle_vert_top).setCallback { up ->
            if (up) {
                toggleDisplayedChild()
            }
        }
        // Restores the state from the activity-scoped view model, so it survives the view being
        // recreated.
        viewSwitcher.displayedChild = if (viewModel.isExpanded) 0 else 1

        val ctx = requireContext()
        val dfContLayoutSpec = OnMapDatafieldContainer.computeLayout(ctx)
        val cnt = dfContLayoutSpec.count
        val padding = ctx.resources.getDimensionPixelOffset(R.dimen.padding)
        val datafieldViews = ArrayList<View>()
        for (i in 0 until cnt) {
            val datafieldView = View.inflate(ctx, R.layout.view_datafield, null)
            // Each inflated field gets a unique id, since all of them share one layout.
            datafieldView.id = ViewCompat.generateViewId()
            // In landscape the fields stack vertically with weighted heights; otherwise they sit
            // in a row with weighted widths. For three fields in a row, the left margins are 0,
            // padding, padding and each field gets a third of the remaining width.
            val lp = if (dfContLayoutSpec.isLandscape) {
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0).apply {
                    topMargin = if (i == 0) 0 else padding
                    bottomMargin = 0
                    leftMargin = 0
                    rightMargin = padding
                }
            } else {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                    topMargin = 0
                    bottomMargin = padding
                    leftMargin = if (i == 0) 0 else padding
                    rightMargin = 0
                }
            }
            lp.weight = 1.0f
            dfContainer.addView(datafieldView, lp)
            datafieldViews.add(datafieldView)
        }
        val fc = FieldConfig.MyLocationFieldConfig(ctx, datafieldViews)
        navigationPanel = TrackingFieldManager(ctx, LayoutInflater.from(ctx), fc)
        return root
    }

    override fun onPause() {
        // Unregisters before unbinding. If the service was never bound, service is null and only
        // unbind runs.
        updateHandler.removeMessages(1)
        tracking?.let {
            it.service?.unregisterCallback(serviceCallback)
            it.unbind()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        tracking = TrackingServiceConnection(requireContext(), this)
        // The loop starts before binding completes, so early refreshes run without a service set.
        updateHandler.sendEmptyMessage(1)
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        service.registerCallback(serviceCallback)
        navigationPanel?.setTrackingService(service)
    }

}
