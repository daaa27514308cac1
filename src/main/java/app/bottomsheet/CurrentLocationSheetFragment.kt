/*
 * Shows live details about a location in a bottom sheet. An activity-scoped LocationViewModel
 * exposes text LiveData, and each value is written into a view. The view model is fed from the
 * sheet's content when the view is created, from updateLocation, and from the tracking service's
 * location updates. The tracking listener is registered when the service binds and unregistered in
 * onPause. Buttons save the location as a waypoint (naming it by reverse geocoding when online),
 * share it, start an activity named in resources, or close the sheet.
 */
package app.bottomsheet

import android.app.Activity
import app.overlay.LocationOverlay
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import app.dialog.CoordinateFormatsListFragment
import app.dialog.ShareFormatDialog

import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.NetworkUtils

import navigation.NavUpdate

import app.track.GeoPoint
import app.track.Orientation
import app.track.Waypoint

import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.MapLayerToggleDialogCallback.MapViewProvider
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceCallback
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView

import geocode.formatLocation
import geocode.PhotonReverseGeocoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet to show some infos about the current location.
 *
 */
class CurrentLocationSheetFragment : BottomSheetFragment<Location>() {

    /**
     * Header area, assigned in onCreateView, so reading it earlier throws for an uninitialized
     * lateinit. Its measured height becomes the peek height, and its post queue carries service
     * updates onto the UI thread.
     */
    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageViewWRecycle
    /**
     * Pixel size read from resources in onCreateView, used as both width and height of the bitmap
     * drawn in renderLocationIcon.
     */
    private var iconSize = 0

    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance and
     * its data.
     */
    private val viewModel by activityViewModels<LocationViewModel>()

    private fun requireViewModel(): LocationViewModel {
        return viewModel
    }

    /**
     * Internal TrackingServiceCllaback implementation class.
     */
    private inner class TrackingListener : TrackingServiceCallback.Stub() {

        /**
         * Only onLocationUpdate does any work; fixes, track points, route changes and status
         * updates are ignored.
         */
        override fun onLocationFix(location: Location, orientation: Orientation, firstFix: Boolean) {
            // nothing to do here?
        }

        override fun onTrackPoint(point: GeoPoint?) {
            // nothing to do here?
        }

        override fun onRouteChanged(update: NavUpdate?) {
            // nothing to do here?
        }

        override fun onLocationUpdate(location: Location?, orientation: Orientation?) {
            // Posting runs the update on the UI thread through the view's message queue, whatever
            // thread the service calls from, so view model updates and their observers run there.
            containerPeek.post {
                forwardLocation(location, orientation)
            }
        }

        override fun onStatusUpdate(status: Int, satsInUse: Int) {
            // ignore...
        }

        private fun forwardLocation(location: Location?, orientation: Orientation?) {
            requireViewModel().updateAll(location, orientation)
        }
    }

    /**
     * One instance is kept so that the object registered in onServiceBound is the same one removed
     * in onPause.
     */
    private val trackingListener = TrackingListener()

    private fun showView(view: View) {
        // Visibility is written only when it differs, avoiding a redundant layout request.
        if (view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
    }


    /**
     * Each view observes one view model text with viewLifecycleOwner, so observers are dropped
     * when the view is destroyed and re-added on recreation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.bottomsheet_current_location, container, false)
        containerPeek = root.findViewById(R.id.container_peek)
        containerPeek.setOnClickListener(::onPeekClicked)


        ivIcon = root.findViewById(R.id.iv_icon)
        iconSize = resources.getDimensionPixelSize(R.dimen.location_icon_size)

        val ilavPosition = root.findViewById<InlineLabelAndValueView>(R.id.ilav_position)
        requireViewModel().coordsText.observe(viewLifecycleOwner) { text ->
            setFirstValueText(ilavPosition, text)
        }

        val ilavAltitude = root.findViewById<InlineLabelAndValueView>(R.id.ilav_altitude)
        requireViewModel().altitudeText.observe(viewLifecycleOwner) { text ->
            setSecondValueText(ilavAltitude, text)
        }

        val ilavDirection = root.findViewById<InlineLabelAndValueView>(R.id.ilav_direction)
        // The default text is shown until the first orientation value arrives; setValueOrDefault
        // restores it whenever that value is null.
        ilavDirection.setValueText(getString(R.string.no_direction))
        requireViewModel().orientationText.observe(viewLifecycleOwner) { or ->
            setValueOrDefault(ilavDirection, or)
        }

        val tvOrientationDetail = root.findViewById<TextView>(R.id.tv_orientation_detail)
        requireViewModel().orientationDetailText.observe(viewLifecycleOwner) { odLabel ->
            updateOrientationText(tvOrientationDetail, odLabel)
        }

        val tvSpeed = root.findViewById<TextView>(R.id.tv_speed)
        requireViewModel().timeText.observe(viewLifecycleOwner) { time ->
            setSpeedText(tvSpeed, time)
        }

        val tvAddress = root.findViewById<TextView>(R.id.tv_address)
        // Each provider text change also asks the sheet to expand, through updateAddressText.
        requireViewModel().providerText.observe(viewLifecycleOwner) { text ->
            updateAddressText(tvAddress, text)
        }

        val tvAccuracy = root.findViewById<TextView>(R.id.tv_accuracy)
        requireViewModel().accuracyText.observe(viewLifecycleOwner) { text ->
            setAccuracyText(tvAccuracy, text)
        }

        root.findViewById<Button>(R.id.bt_save_waypoint).setOnClickListener(::onSaveWaypointClicked)
        root.findViewById<Button>(R.id.bt_share).setOnClickListener(::onShareClicked)
        root.findViewById<Button>(R.id.bt_open_linked).setOnClickListener(::onOpenLinkedActivityClicked)
        root.findViewById<Button>(R.id.bt_close).setOnClickListener(::onDismissClicked)

        // The location the sheet was opened with seeds the view model so the views fill at once;
        // with no content they wait for updates.
        content?.let { location ->
            requireViewModel().onLocationChanged(location)
        }

        return root
    }

    private fun onSaveWaypointClicked(view: View) {
        saveAsWaypoint()
    }

    private fun onShareClicked(view: View) {
        showShareDialog()
    }

    private fun onOpenLinkedActivityClicked(view: View) {
        openLinkedActivity()
    }

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    private fun onPeekClicked(view: View) {
        // Does nothing when the view model has no current location; otherwise the waypoint's point
        // is passed to the formats dialog under "gpoint".
        requireViewModel().getMyLocation()?.let { wp ->
            CoordinateFormatsListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("gpoint", wp.geoPoint)
                }
            }.also { sf ->
                DialogHelper.showInActivity(activity, sf)
            }
        }
    }

    private fun setFirstValueText(view: InlineLabelAndValueView, text: String?) {
        view.setValueText(text)
    }

    private fun setSecondValueText(view: InlineLabelAndValueView, text: String?) {
        view.setValueText(text)
    }

    private fun setValueOrDefault(view: InlineLabelAndValueView, defVal: String?) {
        view.setValueText(defVal ?: getString(R.string.no_direction))
    }

    /**
     * Orientation Details label.
     */
    private fun updateOrientationText(view: TextView, text: String?) {
        // A null label hides the view with GONE so it takes no space; any text shows it again.
        text?.let {
            view.text = it
            showView(view)
        } ?: run {
            view.visibility = View.GONE
        }
    }

    private fun setSpeedText(view: TextView, speedLabel: String?) {
        view.text = speedLabel
    }

    private fun updateAddressText(view: TextView, text: String?) {
        view.text = text
        // Called on every provider text change, so each new value requests expansion, not just the
        // first.
        requestExpand()
    }

    private fun setAccuracyText(accuracyView: TextView, text: String?) {
        accuracyView.text = text
    }

    /**
     * Open the linked activity if available (defined in strings resource).
     */
    private fun openLinkedActivity() {
        // The class name comes from a string resource; a missing class is only logged and nothing
        // is started.
        try {
            val ctx = requireContext()
            val cls = ctx.getString(R.string.linked_activity_class)
            val i = Intent(ctx, Class.forName(cls))
            startActivity(i)
        } catch (e: ClassNotFoundException) {
            AppLog.error(e)
        }
    }

    fun updateLocation(ctx: Context, loc: Location) {
        // Goes through the view model so the observers set up in onCreateView refresh the views.
        requireViewModel().onLocationChanged(loc)
    }

    override fun onResume() {
        super.onResume()
        renderLocationIcon()
    }

    private fun renderLocationIcon() {
        // The host is cast to BaseMapActivity; the method returns early when there is no overlay
        // manager or no overlay at that index.
        val activity = activity as BaseMapActivity
        val overlayMgr = MapViewProvider.getOverlayManager(activity) ?: return
        val locationOverlay = (if (overlayMgr.hasOverlay(6)) overlayMgr.getOverlay(6) as LocationOverlay? else null) ?: return

        // The bitmap is allocated and drawn at 0.79 scale on the Default dispatcher, then set on
        // the image view back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val bm = withContext(Dispatchers.Default) {
                Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888).also { bm ->
                    locationOverlay.drawScaled(Canvas(bm), 0.79f)
                }
            }

            ivIcon.setImageBitmap(bm)
        }
    }

    override val peekEnabled: Boolean
        get() = true

    override fun getPeekHeight(ctx: Context): Int {
        // Before layout the height is 0, so the dimension resource stands in until the header has
        // been measured.
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else resources.getDimensionPixelSize(R.dimen.bottomsheet_peek_height)
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        super.onServiceBound(service)
        // Registering here means updates start only once the service is bound.
        service.registerCallback(trackingListener)
    }

    override fun onPause() {
        // Unregistered before super; when no service is bound, the safe call skips it.
        trackingService?.unregisterCallback(trackingListener)
        super.onPause()
    }

    /**
     * Save the current position as waypoint.
     */
    private fun saveAsWaypoint(): Boolean {
        // Returns false when there is no location. It returns true otherwise, including when the
        // trial prompt is shown instead of saving.
        val wp = requireViewModel().getMyLocation() ?: return false

        val activity = requireActivity()
        if (AppUtils.promptTrialIfNeeded(activity)) return true

        val ctx: Context = activity.applicationContext

        // Online, a progress fragment covers the reverse geocoding on the IO dispatcher. The
        // finally block hides it even if geocoding throws, and a non-null address replaces the
        // waypoint name. Offline, the waypoint is passed on with its existing name. Running in
        // lifecycleScope cancels the work if the fragment is destroyed.
        if (NetworkUtils.isOnline(ctx)) {
            lifecycleScope.launch {
                (activity as BaseMapActivity).showProgressFragment(getString(R.string.resolving_address))
                val addr = try {
                    withContext(Dispatchers.IO) {
                        PhotonReverseGeocoder().formatLocation(wp)
                    }
                } finally {
                    (activity as BaseMapActivity).hideProgressFragment()
                }

                addr?.let {
                    wp.name = it
                }

                // Runs only after geocoding has finished, so the activity receives the resolved
                // name.
                addWaypointFromMap(activity, wp)
            }
        } else {
            addWaypointFromMap(activity, wp)
        }

        return true
    }

    private fun showShareDialog() {
        // With no current location no dialog opens; otherwise the dialog gets a one-element list
        // under "tmpWPs".
        requireViewModel().getMyLocation()?.let { wp ->
            val activity = requireActivity()
            ShareFormatDialog().apply {
                arguments = Bundle().apply {
                    putInt("dbItemType", 0)
                    putParcelableArrayList("tmpWPs", arrayListOf(wp))
                }
            }.also {
                DialogHelper.showInActivity(activity, it)
            }
        }
    }

    private fun addWaypointFromMap(act: Activity, wp: Waypoint) {
        val i = Intent(act, AddWaypointFromMapActivity::class.java)
        // The waypoint travels as the "wp" extra, and the sheet dismisses itself once the activity
        // is started.
        i.putExtra("wp", wp)
        act.startActivity(i)
        dismiss()
    }
}
