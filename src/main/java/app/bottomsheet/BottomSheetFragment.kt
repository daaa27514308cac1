/*
 * Base fragment for content shown in the activity's shared bottom sheet, generic over the type of
 * its content. On each resume it looks up the sheet view, configures its BottomSheetBehavior,
 * attaches a state callback and a tap toggle, binds to the tracking service and replays any expand
 * requested before the view existed. On pause it detaches the callback and unbinds. Subclasses
 * react through open hooks for hiding, dismissal and service readiness, and can fill a text view
 * with coordinates formatted off the main thread by a matching provider.
 */
package app.bottomsheet

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnection
import com.miberen.mapapp.AppUtils
import plugin.CoordFormatProvider as MarkerProvider
import app.geo.AppLog
import app.track.GeoPoint2
import provider.MatchingCriteria
import plugin.MatchingCriteriaBuilder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BottomSheetFragment<T> : Fragment(), TrackingServiceConnection.ServiceBoundListener {

    companion object {
        /**
         * Removal looks up whichever fragment in the parent manager holds this tag, not
         * necessarily this instance.
         */
        private const val BOTTOM_SHEET_FRAG = "bottom_sheet_frag"
    }

    var content: T? = null

    private var sheetView: LinearLayout? = null

    protected var behavior: BottomSheetBehavior<LinearLayout>? = null
        private set

    private var hidden = false

    /**
     * Set when an expand is requested before onResume has found the sheet view; onResume clears it
     * and retries once the view is known.
     */
    private var expandPending = false

    /**
     * Applied to the behavior on every resume, so a hide() that forced the flag to true is reset
     * to this value at the next resume.
     */
    protected open val isHideable: Boolean = false

    /** Whether the sheet shows its peek row while collapsed. */
    open val peekEnabled: Boolean = false

    /**
     * lateinit: onPause relies on onResume having created it, which the fragment lifecycle order
     * ensures.
     */
    private lateinit var trackingServiceHelper: TrackingServiceConnection

    /**
     * Null until the first bind callback; onPause leaves the previous binder in place.
     */
    protected var trackingService: TrackingService.TrackingBinder? = null
        private set

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(view: View, offset: Float) {
            // ignored
        }

        override fun onStateChanged(view: View, state: Int) {
            // Only the hidden state is forwarded; collapse and expand changes reach no subclass
            // hook.
            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                onHidden()
            }
        }
    }

    /**
     * Switches the sheet between collapsed and expanded state.
     */
    private fun toggleState() {
        // Any state other than collapsed, such as expanded or mid-drag, is sent to collapsed.
        behavior?.also {
            if (it.state == BottomSheetBehavior.STATE_COLLAPSED) it.state = BottomSheetBehavior.STATE_EXPANDED
            else it.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun hide() {
        try {
            // The hideable flag is raised before the state change because the behavior only
            // accepts the hidden state when hiding is allowed, even for sheets configured as not
            // hideable.
            behavior?.apply {
                isHideable = true
                state = BottomSheetBehavior.STATE_HIDDEN
            }
            hidden = true
        } catch (e: Exception) {
            // Errors are logged and swallowed; hidden stays false when setting the state throws.
            AppLog.logErrorTag(e)
        }
    }

    fun dismiss() {
        // The hook runs before the removal transaction, so subclasses still see the fragment
        // attached.
        onBeforeDismiss()
        removeSheetFragment()
    }

    /**
     * Called directly before dismissing this sheet fragment.
     */
    open fun onBeforeDismiss() {
    }

    protected fun showSheet() = requestExpand()

    protected fun requestExpand() {
        // The 100 ms post gives the sheet time to lay out before expanding; without a view yet,
        // the request is deferred to onResume.
        if (sheetView != null) sheetView?.postDelayed({ behavior?.state = BottomSheetBehavior.STATE_EXPANDED }, 100L)
        else expandPending = true
    }

    /**
     * Try to fetch coordinates from a coordinate provider given the location [gp].
     * The coordinates will be set into the text-view [tvCoordsPlugin].
     *
     * @param ctx The context.
     * @param gp The geo point.
     * @param tvCoordsPlugin The text view to apply the coordinates to.
     * @param append Fetch the coordinates also when the provider is ready.
     */
    protected fun fetchPluginCoordAsync(ctx: Context, gp: GeoPoint2, tvCoordsPlugin: TextView, append: Boolean) {
        // Only providers that must match these criteria are considered, and enablement follows the
        // licence check; with no activity attached the enabled flag is left unset.
        val filter = MatchingCriteriaBuilder().type(MatchingCriteria.Preference2.MUST)
        activity?.also { act ->
            filter.setEnabled(AppUtils.isLicensed(act.application))
        }
        MapAppSpecificsLoader.getSpecifics(ctx)
            .getTileCache(ctx)
            .findProvider(filter)?.also {
                val markerProvider = it as MarkerProvider
                // Equivalent to !isReady || append: formatting runs for a provider not yet ready,
                // or for a ready one only when append is true; a ready provider with append false
                // leaves the text view untouched.
                if (!markerProvider.isReady || append && markerProvider.isReady) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Formatting and label lookup run on the IO dispatcher; a null format
                        // result yields null, and a label is appended after a space, so text "X"
                        // with label "L" gives "X L".
                        val coordString = withContext(Dispatchers.IO) {
                            markerProvider.format(gp.latitude, gp.longitude)?.let {
                                val pluginLabelText = markerProvider.getLabel(ctx)
                                StringBuilder(it).apply {
                                    pluginLabelText?.also {
                                        this.append(" $pluginLabelText")
                                    }
                                }.toString()
                            }
                        }
                        // The fragment may have been detached while formatting ran, so views are
                        // only touched while it is still added.
                        if (isAdded) {
                            coordString?.also {
                                tvCoordsPlugin.text = it
                                tvCoordsPlugin.visibility = View.VISIBLE
                            } ?: let { tvCoordsPlugin.visibility = View.GONE }
                        }
                    }
                }
            } ?: let {
            // With no matching provider the coordinate row is hidden.
            if (isAdded) tvCoordsPlugin.visibility = View.GONE
        }
    }

    override fun onPause() {
        // The callback is removed here and re-added in onResume, so each resume ends with exactly
        // one registration.
        behavior?.removeBottomSheetCallback(sheetCallback)
        trackingServiceHelper.unbind()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        // A new connection is made on every resume with this fragment as listener, so
        // onServiceBound fires after each rebind.
        trackingServiceHelper = TrackingServiceConnection(ctx, this)
        // The sheet is found in the activity layout, not in this fragment's own view.
        sheetView = requireActivity().findViewById(R.id.bottom_sheet)
        sheetView?.also {
            // fetch behavior, apply the hideable flag and peek height, add the sheet-state callback
            behavior = BottomSheetBehavior.from(it).apply {
                isHideable = this@BottomSheetFragment.isHideable
                peekHeight = getPeekHeight(ctx)
                addBottomSheetCallback(sheetCallback)
            }
            it.setOnClickListener { toggleState() }
        }
        // Replays an expand that arrived before the sheet view was available.
        if (expandPending) {
            expandPending = false
            requestExpand()
        }
    }

    /**
     * @param ctx A context.
     * @return Get the [BottomSheetBehavior] peek height.
     */
    open fun getPeekHeight(ctx: Context): Int {
        // Read on every resume, so an override takes effect the next time the fragment resumes.
        return ctx.resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        // The binder is stored before the hook so onTrackingReady can already use trackingService.
        trackingService = service
        onTrackingReady()
    }

    /**
     * Removes the fragment tagged as bottom sheet from the parent fragment manager.
     */
    protected fun removeSheetFragment() {
        try {
            // The fragment is removed only while it is added, so a repeated dismiss does nothing.
            parentFragmentManager.findFragmentByTag(BOTTOM_SHEET_FRAG)?.takeIf { it.isAdded }?.also { frag ->
                with(parentFragmentManager.beginTransaction()) {
                    setCustomAnimations(R.anim.sheet_enter, R.anim.sheet_exit)
                    remove(frag).commit()
                }
            }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
    }

    protected open fun onHidden() {
    }

    protected open fun onTrackingReady() {
    }
}
