/*
 * Shows turn-by-turn guidance in a panel that slides in from the top of a TileMapActivity.
 * onCreateView binds the views, shows a loading state in the top flipper and hides one grid
 * overlay layer. onDestroyView restores that layer and redraws the map. updateNavInfo takes
 * NavUpdate objects and posts them to the root view, where applyNavUpdate writes the distances,
 * next instruction, street name and status. showNavigation and hideNavigation animate the panel
 * and keep navActive in step, so repeated calls do nothing.
 */
package app.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import app.geo.setTextOrHide
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.setDisplayedChildIfChanged
import com.miberen.mapapp.ui.setVisibilityIfChanged
import com.miberen.views.RouteSignView
import navigation.NavUpdate
import navigation.RouteStatus

class NavigationFragment : Fragment() {

    /**
     * Set only when onCreateView hid overlay 11, so onDestroyView shows that layer again only if
     * this fragment hid it.
     */
    private var mapLayerDisabled = false

    /**
     * Tracks whether the panel is slid in, which prevents the same animation from running twice.
     */
    private var navActive = false
    /**
     * One formatter instance is passed to UnitFormatter for every distance text and reused across
     * updates.
     */
    private val distanceFormatter = Measure()

    private lateinit var navControllerRootView: View
    private lateinit var topFlipper: ViewFlipper
    private lateinit var routeSignView: RouteSignView
    private lateinit var topContainer: View
    private lateinit var nextDistanceText: TextView
    private lateinit var nextNameText: TextView
    private lateinit var finishButton: ImageButton
    private lateinit var bottomFlipper: ViewFlipper
    private lateinit var currentStreetText: TextView
    private lateinit var timeRemainText: TextView
    private lateinit var distRemainText: TextView
    private lateinit var timeRemainSmallText: TextView
    private lateinit var distRemainSmallText: TextView
    private lateinit var statusText: TextView

    fun showNavigation() {
        if (navActive) return
        // When detached there is no context, so the call returns and navActive stays unchanged.
        val ctx = context ?: return
        ViewAnimations.slideIn(ctx, navControllerRootView, ViewAnimations.Direction.Top)
        navActive = true
        (activity as TileMapActivity?)?.applyToolbarInsets()
    }

    fun hideNavigation() {
        if (!navActive) return
        val ctx = context ?: return
        ViewAnimations.slideOut(ctx, navControllerRootView, ViewAnimations.Direction.Top)
        navActive = false
        (activity as TileMapActivity?)?.showToolbarHint()
    }

    private fun onFinishClicked(v: View) {
        (activity as TileMapActivity?)?.trackingService?.stopNavRoute()
    }

    fun updateNavInfo(ctx: Context, updateInfo: NavUpdate) {
        // Posting moves the work onto the thread that runs the view's message queue, so callers on
        // other threads can use this method. The views must already be bound by onCreateView, or
        // the lateinit reads throw.
        navControllerRootView.post {
            applyNavUpdate(updateInfo, ctx)
        }
    }

    private fun applyNavUpdate(updateInfo: NavUpdate, ctx: Context) {
        nextDistanceText.text = UnitFormatter.formatDistanceSettings(updateInfo.distanceToInstruction, true, distanceFormatter).formatWithValue(ctx)

        // The same remaining distance goes into both the large and the small text, whichever
        // layout the bottom flipper shows.
        val remainDistanceText = UnitFormatter.formatDistanceSettings(updateInfo.remainingDistance, true, distanceFormatter).formatWithValue(ctx)
        distRemainText.text = remainDistanceText
        distRemainSmallText.text = remainDistanceText

        // Switches away from the loading child chosen in onCreateView when the first update
        // arrives.
        topFlipper.setDisplayedChildIfChanged(0)
        // also returns its non-null receiver, so the run branch below executes only when
        // takeInstruction yields null.
        updateInfo.takeInstruction()?.also {
            routeSignView.turnInstruction = it
            nextNameText.setTextOrHide(it.text)
            topContainer.visibility = View.VISIBLE

            val streetName = updateInfo.roadName
            currentStreetText.text = streetName ?: ""
            // Child 2 is chosen when a road name is known and child 1 when it is not; the street
            // text is cleared to empty in the second case.
            bottomFlipper.setDisplayedChildIfChanged(if (streetName != null) 2 else 1)

            // The status text is shown only for states other than OnRoute, using RouteStatus.label
            // for its text.
            if (updateInfo.state == RouteStatus.OnRoute) {
                statusText.setVisibilityIfChanged(View.GONE)
            } else {
                statusText.text = updateInfo.state.label(ctx)
                statusText.setVisibilityIfChanged(View.VISIBLE)
            }
        } ?: run {
            // Without an instruction, the top panel is hidden and the bottom flipper falls back to
            // child 1.
            topContainer.visibility = View.GONE
            bottomFlipper.setDisplayedChildIfChanged(1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.T2, container, false)
        navControllerRootView = root

        topFlipper = root.findViewById(R.id.Ba)
        root.findViewById<TextView>(R.id.p9).apply {
            setText(R.string.j8)
            visibility = View.VISIBLE
        }
        root.findViewById<AProgressbar>(R.id.L4).apply {
            visibility = View.VISIBLE
            setIndeterminate(true)
        }
        // Child 1 holds the loading text and spinner set up just above, until applyNavUpdate
        // selects child 0.
        topFlipper.setDisplayedChild(1)

        topContainer = root.findViewById(R.id.w4)
        // Stays hidden until an update brings an instruction.
        topContainer.visibility = View.GONE
        routeSignView = root.findViewById(R.id.v4)
        nextDistanceText = root.findViewById(R.id.y4)
        statusText = root.findViewById(R.id.C4)
        nextNameText = root.findViewById(R.id.B4)
        finishButton = root.findViewById(R.id.s4)
        finishButton.setOnClickListener { onFinishClicked(it) }

        bottomFlipper = root.findViewById(R.id.Ca)
        currentStreetText = root.findViewById(R.id.x4)
        timeRemainText = root.findViewById(R.id.D4)
        distRemainText = root.findViewById(R.id.z4)
        timeRemainSmallText = root.findViewById(R.id.E4)
        distRemainSmallText = root.findViewById(R.id.A4)

        (activity as TileMapActivity).let { activity ->
            activity.showToolbarHint()
            // If the activity's grid overlay holds overlay 11, it is hidden while this view
            // exists, and the flag records this for onDestroyView.
            activity.gridOverlay?.let {
                if (it.hasOverlay(11)) {
                    it.getOverlay(11)?.isVisible = false
                    mapLayerDisabled = true
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        // Non-null cast: the fragment must still be attached to a TileMapActivity here, or this
        // throws.
        val activity = activity as TileMapActivity
        activity.applyToolbarInsets()
        if (mapLayerDisabled) {
            activity.gridOverlay?.let {
                val overlay = it.getOverlay(11)
                overlay?.isVisible = true
            }
            // The map is redrawn so the restored layer appears at once, and the flag is reset so a
            // later destroy does not repeat this.
            activity.mapView.redrawWithOverlays()
            mapLayerDisabled = false
        }

        // super is called last, after the activity state has been restored.
        super.onDestroyView()
    }
}

/**
 * The text for a guidance state that is not "on route".
 */
private fun RouteStatus.label(ctx: Context): String = ctx.getString(
    when (this) {
        // The when is used as an expression, so it must cover every RouteStatus value; each of the
        // three maps to a string resource.
        RouteStatus.NotStarted -> com.miberen.mapapp.R.string.nav_status_not_started
        RouteStatus.SearchingStart -> com.miberen.mapapp.R.string.nav_status_searching_start
        RouteStatus.OnRoute -> com.miberen.mapapp.R.string.nav_status_on_route
    }
)
