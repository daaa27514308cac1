/*
 * Shows a summary of one map track in a bottom sheet and keeps it current. The fragment registers
 * with the track repository and with the default shared preferences in onCreate, and unregisters
 * from both in onDestroy. onCreateView binds the views, wires the buttons and loads the track id
 * from the arguments. updateTrackInfo reads the track off the main thread, fills the views, stores
 * the id and expands the sheet. Repository additions of the shown track reload it, preference
 * changes restyle the legend line, and each button acts on the stored trackId.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog.ShareFormatDialog
import app.dialog.WaypointEditDialog
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.setTextOrHide
import app.layers.TrackRepository
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.MapLayerToggleDialogCallback
import com.miberen.mapapp.PrefsDefaults
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BottomSheetTrackInfoFragment : BottomSheetFragment<Long>(), ItemActionListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var trackMan: TrackRepository

    private lateinit var dateUtils: DateFormatter

    private lateinit var containerPeek: View

    private lateinit var mapLegendView: MapLegendView

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView

    /**
     * Stays -1L until updateTrackInfo finds a track. onDetailsClick tests for -1L; the other
     * buttons pass the value unchecked.
     */
    private var trackId: Long = -1L

    private val formatter = Measure()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        trackMan = TrackRepository.getInstance(ctx)
        // Paired with removeListener in onDestroy, so the repository holds this fragment only for
        // its lifetime.
        trackMan.addListener(this)

        dateUtils = DateFormatter(ctx)

        with(PreferenceManager.getDefaultSharedPreferences(ctx)) {
            // Unregistered in onDestroy only if a context is still attached there.
            registerOnSharedPreferenceChangeListener(this@BottomSheetTrackInfoFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.bottom_sheet_show_track, container, false)

        containerPeek = root.findViewById(R.id.container_peek)
        // Posting defers the call until after layout, so containerPeek.isLaidOut can be true and
        // getPeekHeight can add its measured height.
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = root.findViewById<MapLegendView>(R.id.maplegendview).apply {
            type = MapLegendView.Type.LINE
        }

        tvName = root.findViewById(R.id.tv_name)
        tvDesc = root.findViewById(R.id.tv_desc)
        tvActivity = root.findViewById(R.id.tv_activity)
        tvDate = root.findViewById(R.id.tv_date)
        tvDistance = root.findViewById(R.id.tv_distance)
        tvDuration = root.findViewById(R.id.tv_duration)

        root.findViewById<Button>(R.id.btn_details).setOnClickListener(::onDetailsClick)
        root.findViewById<Button>(R.id.btn_chart).setOnClickListener(::onChartClick)
        root.findViewById<Button>(R.id.btn_item_actions).setOnClickListener(::onItemActionClick)
        root.findViewById<Button>(R.id.btn_style).setOnClickListener(::onStyleClick)
        root.findViewById<Button>(R.id.btn_hide).setOnClickListener(::onHideClick)

        // This local shadows the trackId field, which changes only once a load succeeds.
        // Bundle.getLong returns 0 for a missing key, so -1 results only when the arguments are
        // null.
        val trackId = arguments?.getLong("trackId") ?: -1
        updateTrackInfo(requireContext(), trackId)

        return root
    }

    override fun onDestroy() {
        trackMan.removeListener(this)
        context?.also {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    fun updateTrackInfo(ctx: Context, trackId: Long) {
        // The track info is loaded on Dispatchers.Default, and the views are updated back on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The repository lookup runs on Dispatchers.Default so it does not block the main
            // thread.
            val trackInfo = withContext(Dispatchers.Default) {
                trackMan.findTrackInfo(trackId)
            }

            // A null track info leaves every view, the trackId field and the sheet state unchanged.
            if (trackInfo != null) {
                // If the host is not a TileMapActivity, the coroutine ends before any view
                // changes.
                val activity = activity as? TileMapActivity ?: return@launch

                // The legend colour is set only when both the overlay manager and its track
                // overlay exist. Otherwise the previous colour stays.
                val trackOverlay = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(activity)?.trackOverlay
                trackOverlay?.run {
                    mapLegendView.lineColor = getTrackColor(trackId)
                    mapLegendView.invalidate()
                }

                tvName.text = trackInfo.name
                tvDesc.setTextOrHide(trackInfo.description)
                tvActivity.setTextOrHide(trackInfo.activity)
                tvDate.text = dateUtils.formatDate(trackInfo.time)

                tvDistance.text =
                    UnitFormatter.formatDistanceInUnit(trackInfo.distance, formatter).formatWithValue(ctx)
                if (trackInfo.hasTimes) {
                    tvDuration.visibility = View.VISIBLE
                    tvDuration.text =
                        UnitFormatter.formatDuration(trackInfo.duration, formatter).formatWithValue(ctx)
                } else {
                    // A track without times has no meaningful duration, so the row is
                    // hidden instead of showing zero.
                    tvDuration.visibility = View.GONE
                }

                // Stored only after the views are filled, so onItemsAdded and the buttons always
                // refer to the track now on screen.
                this@BottomSheetTrackInfoFragment.trackId = trackId

                // Expands only after a successful load, so a missing track leaves the sheet in its
                // current state.
                requestExpand()
            }
        }
    }

    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        val act = context ?: return
        if (type == ItemActionListener.ItemKind.TRACK) {
            // isAdded skips reloads after the fragment is detached. Before any load, trackId is -1
            // and matches only an id of -1.
            if (isAdded && ids.contains(trackId)) {
                updateTrackInfo(act, trackId)
            }
        }
    }

    /**
     * Removed items are ignored, so a deleted track stays on screen until the sheet closes.
     */
    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {

    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "pref_track_style_color" -> {
                // The current colour is the fallback, so if the key holds no value the line keeps
                // its colour.
                mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)
            }

            "pref_track_style_line_width_int" -> {
                mapLegendView.lineWidth = PrefsDefaults.getTrackLineWidth(requireContext(), sharedPreferences)
            }

            else -> return
        }
        // postInvalidate queues the redraw on the UI thread. The else branch returns early, so
        // unrelated keys cause no redraw.
        mapLegendView.postInvalidate()
    }

    override fun getPeekHeight(ctx: Context): Int {
        // After layout, the peek height is the collapsed-description dimension plus the peek
        // container's height. For example, 48 px plus 120 px gives 168 px. Before layout, the
        // fixed bottom_sheet_peek_height dimension is used.
        return if (containerPeek.isLaidOut) {
            resources.getDimensionPixelSize(R.dimen.lb_details_description_collapsed_height) + containerPeek.height
        } else {
            resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
        }
    }

    private fun updatePeekHeight() {
        val ctx = context ?: return
        // No-op when behavior is null or the fragment has no context.
        behavior?.peekHeight = getPeekHeight(ctx)
    }

    private fun onHideClick(v: View) {
        val activity = activity as TileMapActivity
        val trackOverlay = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(activity)?.trackOverlay
        // Only this track is passed, as a one-element array. The map is then refreshed so the
        // change shows before the sheet is dismissed.
        trackOverlay?.setHiddenTracks(longArrayOf(trackId))
        val mapView = activity.mapView
        mapView.refresh()
        dismiss()
    }

    private fun onDetailsClick(v: View) {
        // Does nothing until a track has been loaded.
        if (trackId != -1L) {
            val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
            intent.putExtra("trackId", trackId)
            startActivity(intent)
        }
    }

    private fun onChartClick(v: View) {
        val dlg = WaypointEditDialog()
        val args = Bundle()
        // The dialog receives the id under the "track_id" key, not "trackId".
        args.putLong("track_id", trackId)
        dlg.arguments = args
        DialogHelper.showInActivity(activity, dlg)
    }

    private fun onItemActionClick(v: View) {
        val dlg = ShareFormatDialog()
        val args = Bundle()
        args.putInt("dbItemType", 2)
        // The dialog receives the track as a single-element id array under "dbItemIDs".
        args.putLongArray("dbItemIDs", longArrayOf(trackId))
        dlg.arguments = args
        DialogHelper.showInActivity(activity, dlg)
    }

    private fun onStyleClick(v: View) {
        val intent = Intent(activity, V11TrackStylePreferenceActivity::class.java)
        // The style screen receives the id under "trackId" even when it is still -1.
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    companion object
}
