package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AProgressbar
import app.dialog.AlertDialogFragment
import app.track.BoundingBox
import app.geo.DialogHelper
import app.geo.ViewAnimations

/**
 * Fragment to show the status of the currently visible [TiledMapLayer].
 */
class TileLayerStatusFragment : Fragment() {

    enum class State {
        NOT_VISIBLE,
        NO_DATA_AT_GIVEN_ZOOM,
        NO_DATA_AT_GIVEN_BOUNDS,
        LOADING_TILES,
    }

    private lateinit var rootView: View

    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar

    private var mapView: ScreenTileMapView2? = null
    private var tiledOverlay: TiledMapLayer? = null

    private val requireMapView: ScreenTileMapView2
        get() = (activity as TileMapActivity).getMapView()

    /**
     * Use this to get the currently shown layer on the map!
     */
    private val currentTiledOverlay: TiledMapLayer?
        get() = requireMapView.tiledOverlay

    /**
     * Polls on the main looper; each message schedules the next one a second later.
     */
    private var handler: Handler? = UiHandler()

    private var state = State.NOT_VISIBLE

    private inner class UiHandler : Handler(Looper.getMainLooper()) {
        private val visibleBounds = BoundingBox()

        override fun handleMessage(msg: Message) {
            // With no overlay known yet, this tick only picks it up from the map view; the state
            // is evaluated from the next tick on.
            mapView?.let { mv ->
                tiledOverlay?.let {

                    updateState(
                        if (mv.zoomLevel in it.minZoomLevel..it.maxZoomLevel) {
                            if (boundsHaveNoData()) {
                                State.NO_DATA_AT_GIVEN_BOUNDS
                            } else {
                                if (mv.pendingRequestsCount > 0) {
                                    State.LOADING_TILES
                                } else {
                                    // Nothing pending and data available means the panel is
                                    // hidden.
                                    State.NOT_VISIBLE
                                }
                            }
                        } else {
                            State.NO_DATA_AT_GIVEN_ZOOM
                        })
                } ?: run {
                    tiledOverlay = mv.tiledOverlay
                }
            }

            // Rescheduled unconditionally; the loop stops only when onDestroy removes message 0.
            sendEmptyMessageDelayed(0, 1000)
        }

        private fun boundsHaveNoData(): Boolean {
            // Only partially defined layers carry bounds; every other layer counts as having data
            // everywhere.
            if (tiledOverlay is BaseOobTileLayer) {
                // The same BoundingBox is refilled on every tick instead of allocating a new one.
                mapView!!.getVisibleBoundingBox(visibleBounds)
                val overlay = tiledOverlay as BaseOobTileLayer
                return !visibleBounds.intersects(overlay.layerBounds)
            }
            return false
        }

        /**
         * Set an icon on the left of the compound drawables of a [TextView].
         * @param textView The [TextView] to manipulate.
         * @param icon The icon resid to set.
         */
        private fun setIconLeft(textView: TextView, @DrawableRes icon: Int) {
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        }

        /**
         * Views are touched only on a real change, so the once-a-second poll does not redo
         * animations.
         */
        private fun updateState(newState: State) {
            if (state != newState) {
                when (newState) {
                    State.NO_DATA_AT_GIVEN_ZOOM -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.VISIBLE
                        setIconLeft(tvNote, R.drawable.ic_no_data)
                        tvNote.setText(R.string.not_availabel_at_given_zoom)
                    }

                    State.NO_DATA_AT_GIVEN_BOUNDS -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.GONE
                        setIconLeft(tvNote, R.drawable.ic_no_data)
                        tvNote.setText(R.string.not_available_at_current_bounds_more)
                    }

                    State.LOADING_TILES -> {
                        progressbar.visibility = View.VISIBLE
                        tvZoomLevels.visibility = View.GONE
                        setIconLeft(tvNote, R.drawable.ic_loading)
                        tvNote.setText(R.string.loading_tiles)
                    }

                    State.NOT_VISIBLE -> {
                        ViewAnimations.fadeOut(context, rootView)
                    }
                    else -> {}
                }
                // state still holds the previous value here, so the panel is shown only when
                // leaving NOT_VISIBLE.
                if (state == State.NOT_VISIBLE)
                    ViewAnimations.showWithAnimation(context, rootView)
                state = newState
            }
        }
    }

    /**
     * Format the layers min and max zoom level.
     * @param tiledConfig The layer's min/max configuration.
     * @return A formatted string, e.g. '(1 - 17)'
     */
    private fun formatZoomRange(tiledConfig: TiledMapLayer) = "(${tiledConfig.minZoomLevel} - ${tiledConfig.maxZoomLevel})"

    private fun onStatusClicked(v: View) {
        when (state) {
            State.NO_DATA_AT_GIVEN_ZOOM, State.NO_DATA_AT_GIVEN_BOUNDS -> {
                AlertDialogFragment().apply {
                    arguments =
                        Bundle().apply {
                            putString("title", this@TileLayerStatusFragment.getString(R.string.more_info))
                            putString("msg", this@TileLayerStatusFragment.getString(R.string.not_available_at_current_bounds_more))
                            putString("bt.pos.txt", this@TileLayerStatusFragment.getString(R.string.ok))
                            putString("bt.neg.txt", this@TileLayerStatusFragment.getString(R.string.cancel))
                            // The two codes let the dialog's receiver tell the bounds case from
                            // the zoom case.
                            putInt("action", if (state == State.NO_DATA_AT_GIVEN_BOUNDS) 623476 else 623477)
                        }
                }.also {
                    DialogHelper.showInActivity(activity, it)
                }
            }
            else -> {}
        }
    }

    /**
     * Called when the Activity has been created and the associated view hierarchy has been fully instantiated.
     * @param savedInstanceState The instance's state as Bundle
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mapView = requireMapView
        currentTiledOverlay?.let {
            tiledOverlay = it
        }
        // Starts the one-second polling loop.
        handler?.sendEmptyMessage(0)
    }
    /**
     * Called to have the fragment instantiate its user interface view.
     *
     *
     * If you return a View from here, you will later be called in [.onDestroyView]
     * when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI will be attached to. The
     * fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.f_tile_layer_state, container, false)
        // Starts hidden to match the initial NOT_VISIBLE state; the first change to another state
        // shows it.
        rootView.visibility = View.GONE
        state = State.NOT_VISIBLE

        tvTitle = rootView.findViewById(R.id.tv_title)
        tvNote = rootView.findViewById(R.id.tv_note)
        tvZoomLevels = rootView.findViewById(R.id.tv_zoomlevels)
        progressbar = rootView.findViewById(R.id.progress)

        (activity as TileMapActivity?)?.let { activity ->
            val mapView = activity.getMapView()
            mapView?.tiledOverlay?.let {
                tvTitle.setText(it.getTitle(requireContext()))
                tvZoomLevels.text = formatZoomRange(it)
            }
        }

        rootView.setOnClickListener { v -> onStatusClicked(v) }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        tiledOverlay = null
        // Removing message 0 ends the polling loop, and nulling the handler keeps it from being
        // restarted.
        handler?.let { h ->
            h.removeMessages(0)
            handler = null
        }
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance
     * of its process is restarted.  If a new instance of the fragment later needs to be
     * created, the data you place in the Bundle here will be available in the Bundle
     * given to [.onCreate],
     * [.onCreateView], and
     * [.onActivityCreated].
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onViewStateRestored under the same key.
        outState.putString("title", tvTitle.text.toString())
    }

    /**
     * This method will be called between [.onActivityCreated] and
     * [.onStart].
     *
     *
     * Note that this can be called while the fragment's activity is still in the process of being created. As such, you
     * can not rely on things like the activity's content view hierarchy being initialized at this point.  If you want
     * to do work once the activity itself is created, see [.onActivityCreated].
     *
     *
     * Any restored child views will be created before the base Fragment.onViewStateRestored callback is called.
     *
     * @see .onCreate
     * @see .onActivityCreated
     * @see .onStart
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let {
            if (it.containsKey("title")) {
                tvTitle.text = it.getString("title")
            }
        }
    }

    fun showLayer(tiledConfig: TiledMapLayer?) {

        // Without an attached context nothing is updated.
        val context = context ?: return

        tiledConfig?.let {
            tvTitle.setText(it.getTitle(requireContext()))
            tvZoomLevels.text = formatZoomRange(it)
            // The next polling tick evaluates the state against this layer.
            tiledOverlay = it
        }
    }

    companion object
}
