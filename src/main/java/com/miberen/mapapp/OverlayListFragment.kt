/*
 * Displays a side panel that polls the host activity's map view and shows its tile provider and
 * live tile-request activity. onCreateView inflates the panel, sizes it to just under half the
 * screen width, and wires the buttons that close the panel or flip it between its full and
 * collapsed forms. onResume starts a StatusHandler that refreshes itself every 200 ms. Each
 * refresh reads the pending request count and list from the map view and pushes them into the text
 * views, the bar graph and a RecyclerView backed by TaskAdapter. onPause stops that loop through
 * the handler kept in the companion object, so each resume must be paired with a pause for polling
 * to start and stop.
 */
package com.miberen.mapapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.views.MovingBarsView
import java.lang.ref.WeakReference

/**
 * Shows the current map tile provider and the pending tile requests of the map view.
 */
class OverlayListFragment : Fragment() {

    companion object {
        /**
         * Lives in the companion object, so all instances of this fragment share it; only the
         * handler created by the most recent onResume is tracked and cancelled.
         */
        private var lastStatusHandler: StatusHandler? = null
    }

    private lateinit var tvMapTileProvider: TextView
    private lateinit var tvMapTileProviderOffline: TextView
    private lateinit var tvActiveThreadsCount: TextView
    private lateinit var tvCurrentMax: TextView
    private lateinit var tvCollapsed: TextView
    private lateinit var movingBarsView: MovingBarsView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mainView = inflater.inflate(R.layout.fragment_overlay_list, container, false)

        tvMapTileProvider = mainView.findViewById(R.id.tv_provider)
        tvMapTileProviderOffline = mainView.findViewById(R.id.tv_provider_offline)
        tvActiveThreadsCount = mainView.findViewById(R.id.tv_active_threads)
        tvCurrentMax = mainView.findViewById(R.id.tv_current_max)
        tvCollapsed = mainView.findViewById(R.id.tv_collapsed)
        movingBarsView = mainView.findViewById(R.id.movingBarsView)

        // The list has a fixed size and a vertical layout manager; its adapter is attached later,
        // by StatusHandler, on the first refresh that finds pending requests.
        recyclerView = mainView.findViewById<RecyclerView>(android.R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
        }

        tvEmpty = mainView.findViewById(R.id.empty)

        // Resources.getSystem() reports the whole display, not the container; dividing by 2.1
        // turns e.g. 1080 px into 514 px, slightly under half the width.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val width = (screenWidth / 2.1f).toInt()
        // Places the panel at the parent's left edge, below the view with id linear_layout_bottom,
        // with a left margin of common_margin.
        val lp = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            addRule(RelativeLayout.BELOW, R.id.linear_layout_bottom)
            setMargins(resources.getDimensionPixelSize(R.dimen.common_margin), 0, 0, 0)
        }
        mainView.layoutParams = lp

        // Removes this fragment with a slide-out-left animation; each step is a safe call, so a
        // click while no activity is attached does nothing.
        mainView.findViewById<Button>(R.id.btn_close).setOnClickListener { _ ->
            activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(
                    R.anim.slide_in_left, R.anim.slide_out_left)?.remove(this)?.commit()
        }

        val viewSwitcher = mainView.findViewById<ViewSwitcher>(R.id.view_switcher)
        // btn_mini shows the switcher's second child; tapping tvCollapsed shows the first child
        // again.
        mainView.findViewById<View>(R.id.btn_mini).setOnClickListener {
            viewSwitcher.displayedChild = 1
        }

        tvCollapsed.setOnClickListener {
            viewSwitcher.displayedChild = 0
        }

        return mainView
    }

    override fun onPause() {
        super.onPause()
        // Each refresh posts the next one, so without this call the handler would keep
        // rescheduling itself after the fragment is paused.
        lastStatusHandler?.cancelUpdates()
        lastStatusHandler = null
    }

    override fun onResume() {
        super.onResume()

        val ctx = context
        val activity = activity

        // Polling starts only when the host is a BaseMapActivity and a context is attached;
        // otherwise the views keep their inflated state.
        if (activity is BaseMapActivity && ctx != null) {
            val mapView = activity.getMapView()

            val mtProvider = mapView.getMapTileProvider()
            if (mtProvider != null) {
                tvMapTileProvider.text = mtProvider.toString()
                tvMapTileProviderOffline.setText(if (mtProvider.isOffline()) R.string.offline else R.string.online)
            } else {
                tvMapTileProvider.text = "No map tile provider !!"
            }

            // Sending message 1 triggers an immediate first refresh, and each refresh posts the
            // next. Because every resume creates a new handler, the adapter is rebuilt on its
            // first non-empty refresh.
            val h = StatusHandler(ctx, mapView, tvActiveThreadsCount, tvCurrentMax, movingBarsView, tvCollapsed, recyclerView, tvEmpty)
            h.sendEmptyMessage(1)
            lastStatusHandler = h
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, here the main
     * thread of onResume. Context and views are held only through WeakReferences, so a queued
     * message does not keep them alive.
     */
    private class StatusHandler constructor(ctx: Context, mapTileView: ScreenTileMapView2, activeCountTV: TextView, currentMaxView: TextView, movingBarsView: MovingBarsView, collapsedView: TextView, recyclerView: RecyclerView, emptyTV: TextView) : Handler() {

        private val ctxRef = WeakReference<Context>(ctx)
        private val mapTileViewRef = WeakReference<ScreenTileMapView2>(mapTileView)
        private val activeCountRef = WeakReference<TextView>(activeCountTV)
        private val currentMaxRef = WeakReference<TextView>(currentMaxView)
        private val movingBarsRef = WeakReference<MovingBarsView>(movingBarsView)
        private val collapsedRef = WeakReference<TextView>(collapsedView)
        private val recyclerRef = WeakReference<RecyclerView>(recyclerView)
        private val emptyRef = WeakReference<TextView>(emptyTV)

        private val inflater = LayoutInflater.from(ctx)

        /**
         * Created lazily on the first non-empty list, then reused so that later refreshes only
         * swap its contents.
         */
        private var taskAdapter: TaskAdapter? = null

        override fun handleMessage(msg: Message) {
            // If the context or the map view has been collected, the method returns before
            // rescheduling, which ends the loop for good.
            val ctx = ctxRef.get() ?: return
            val mapTileView = mapTileViewRef.get() ?: return

            // A message with any other what value skips the update but still reschedules with what
            // 1 below.
            if (msg.what == 1) {
                // Each early return inside this block also skips the rescheduling, so one
                // collected view stops all further refreshes.
                val atc = activeCountRef.get() ?: return
                val fcount = mapTileView.pendingRequestsCount
                atc.text = fcount.toString()

                val movingBarsView = movingBarsRef.get() ?: return
                movingBarsView.addValue(fcount)
                movingBarsView.invalidate()

                val cm = currentMaxRef.get() ?: return
                // Both max labels show whatever the bar view reports after the new count was
                // added.
                cm.text = movingBarsView.getCurrentMax().toString()

                val mini = collapsedRef.get() ?: return
                mini.text = movingBarsView.getCurrentMax().toString()

                val recyclerView = recyclerRef.get() ?: return
                val emptyTV = emptyRef.get() ?: return

                val tasks = mapTileView.pendingRequests
                // A null or empty request list both show the empty text instead of the list.
                if (tasks.isNullOrEmpty()) {
                    recyclerView.visibility = View.GONE
                    emptyTV.visibility = View.VISIBLE
                } else {
                    // Copied so the adapter keeps its own list, which updateTasks clears and
                    // refills in place.
                    val list = ArrayList(tasks)
                    if (taskAdapter == null) {
                        taskAdapter = TaskAdapter(ctx, list, inflater)
                        recyclerView.adapter = taskAdapter
                    } else {
                        taskAdapter?.updateTasks(list)
                        // There is no diffing, so every row is rebound on each 200 ms refresh.
                        taskAdapter?.notifyDataSetChanged()
                    }
                    recyclerView.visibility = View.VISIBLE
                    emptyTV.visibility = View.GONE
                }

            }
            // refresh every 200 ms until cancelUpdates() is called
            sendEmptyMessageDelayed(1, 200L)
        }

        /**
         * Drops the queued refresh message; since each refresh posts the next one, no further
         * refresh runs.
         */
        fun cancelUpdates() {
            removeMessages(1)
        }

    }

    /**
     * Binds each pending RunnableFutureTask to a row that shows its label, its toString text and
     * its key.
     */
    private class TaskAdapter(private val context: Context, private val mapTileFutureTasks: ArrayList<RunnableFutureTask>, private val inflater: LayoutInflater, private val showScrollAnimation: Boolean = false) : RecyclerView.Adapter<TaskViewHolder>() {

        override fun getItemCount(): Int = mapTileFutureTasks.size

        override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
            val mapTileTask = mapTileFutureTasks[position]
            // A null label is shown as an empty text.
            holder.tvDesc.text = mapTileTask.runnable.getLabel(context) ?: ""
            holder.tvTaskName.text = mapTileTask.toString()
            // The bold name and the visible progress bar are both driven by isMtDone().
            holder.tvTaskName.typeface = if (mapTileTask.isMtDone()) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            holder.tvUrl.text = mapTileTask.runnable.key
            holder.progressBar.visibility = if(mapTileTask.isMtDone()) View.VISIBLE else View.GONE

            // Set again on every bind because rows are recycled; a click copies that task's key.
            holder.itemView.setOnClickListener {
                copyDescriptionToClipboard(mapTileTask, it)
            }
        }

        private fun copyDescriptionToClipboard(maptileFutureTask: RunnableFutureTask, view: View) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null) {
                // The key is copied under the clip label "Desc"; the toast is shown even when no
                // clipboard service was returned.
                val clipData = ClipData.newPlainText("Desc", maptileFutureTask.runnable.key)
                clipboard.setPrimaryClip(clipData)
            }
            Toast.makeText(context, "Copied to clipbaord", Toast.LENGTH_SHORT).show()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
            val view = inflater.inflate(R.layout.listitem_mapthread, parent, false)
            return TaskViewHolder(view)
        }

        fun updateTasks(pendingRequests: ArrayList<RunnableFutureTask>) {
            // Replaces the contents in place while holding the list's lock; the caller must notify
            // the adapter afterwards.
            synchronized(mapTileFutureTasks) {
                mapTileFutureTasks.clear()
                mapTileFutureTasks.addAll(pendingRequests)
            }
        }

    }

    /**
     * Looks up the four row views once per inflated row so that binding does not search the view
     * tree again.
     */
    private class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDesc: TextView = view.findViewById(R.id.tv_desc)
        val tvTaskName: TextView = view.findViewById(R.id.tv_task_name)
        val tvUrl: TextView = view.findViewById(R.id.tv_url)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
    }

}
