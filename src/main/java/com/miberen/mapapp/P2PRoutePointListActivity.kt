/*
 * Lets the user edit the ordered points of one stored route, using a list that can be dragged to
 * reorder, a context menu on each row, and an options menu. Each edit is wrapped in an inner
 * operation object and passed to an UndoManager. That operation changes the adapter or its backing
 * list, refreshes the rows and, where the path changes, starts a new background length
 * calculation. Changes in the undo history mark the screen dirty. saveChanges writes the current
 * list back to the RouteStore.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.dialog.NameInputDialog
import app.geo.BaseTask
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.ScreenUtils
import app.geo.UndoManager
import app.geo.UnitFormatter
import app.layers.RouteStore
import app.layers.WaypointStore
import app.track.GeoPoint
import app.track.Marker
import com.miberen.mapapp.ui.TouchInterceptor
import util.CollectionUtils

@SuppressLint("NewApi")
class P2PRoutePointListActivity : UnsavedChangesActivity(),
    UndoManager.Listener,
    NameInputDialog.NameSelectionListener {

    /**
     * Stays null when no route id was passed; saveChanges needs it to be non-null.
     */
    private var route: Marker? = null
    private lateinit var listView: ListView

    private lateinit var routeLength: TextView
    /**
     * The same list object is handed to the ArrayAdapter, so adapter add, remove and insert calls
     * also change it. That lets MovePointOperation edit it directly and saveChanges store it.
     */
    private var workList: ArrayList<GeoPoint>? = null

    private var adapter: RoutepointListAdapter? = null

    /**
     * Holds the latest length task so recalculateLength can cancel a calculation that is still
     * running.
     */
    private var lengthTask: LengthTask? = null

    private lateinit var undoManager: UndoManager
    /**
     * Holds the point picked for renaming between opening the name dialog and onNameSelected.
     */
    private var pendingPoint: GeoPoint? = null

    /**
     * Equal indices mean the row was dropped where it started, so no move is put on the undo
     * history.
     */
    private val dropListener = TouchInterceptor.DropListener { from, to ->
        if (from != to) {
            undoManager.execute(MovePointOperation(from, to))
        }
    }

    private val removeListener = TouchInterceptor.RemoveListener { which -> Toast.makeText(this, "Remove element $which", Toast.LENGTH_SHORT).show() }

    private fun renamePoint(gp: GeoPoint, name: String) {
        undoManager.execute(RenamePointOperation(gp, name))
    }

    /**
     * Falls back from a non-empty label to the stored position text. For example, a label of ""
     * with rp.pos "3" shows "3", and a point with neither shows "--".
     */
    private fun suggestedName(gPoint: GeoPoint) = gPoint.getExtra("label")?.ifEmpty { null } ?: positionLabel(gPoint)

    private fun positionLabel(gPoint: GeoPoint) = gPoint.getExtra("rp.pos") ?: "--"

    /**
     * A task that is still running is cancelled first, so only the newest result reaches the
     * length view.
     */
    private fun recalculateLength() {
        lengthTask?.let {
            if (it.isRunning)
                it.cancel(true)
        }
        lengthTask = LengthTask().apply { execute() }
    }

    /**
     * Dirty follows whether undo history exists. Rebuilding the menu reruns onPrepareOptionsMenu
     * so the undo and redo items get fresh state and titles.
     */
    public override fun onChanged() {
        dirty = undoManager.hasHistory()
        invalidateOptionsMenu()
    }

    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        // Any other request code is ignored, and nothing is renamed unless a point was picked from
        // the context menu.
        if (requestCode == RC_NAMEINPUT_RENAME) {
            pendingPoint?.let { renamePoint(it, name) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == RC_ADD_WAYPOINTS) {
            // New points are numbered after the existing ones. With 5 points in the list, two
            // picked waypoints get rp.pos "6" and "7".
            var pos = workList!!.size + 1
            val store = WaypointStore.get(this)
            // A missing or empty id array adds nothing. All picked waypoints go into one compound
            // operation, so a single undo removes the whole batch.
            data?.getLongArrayExtra("wps_ids")?.takeIf { it.isNotEmpty() }?.let {
                val list = store.loadWaypoints(it)
                val compound = CompoundOperation()
                for (wp in list!!) {
                    val gp = wp.geoPoint
                    // A missing description becomes an empty label, which suggestedName treats as
                    // no label.
                    gp.putExtra("label", wp.description ?: "")
                    gp.putExtra("rp.pos", pos.toString())
                    compound.addOperation(AppendPointOperation(gp))
                    pos++
                }
                if (!compound.isEmpty())
                    undoManager.execute(compound)
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        // The row position from the menu info is used to look up the GeoPoint for either action.
        val gp = adapter?.getItem(info.position)

        when (item.itemId) {
            CONTEXTMENU_REMOVE -> undoManager.execute(DeletePointOperation(gp!!))
            CONTEXTMENU_RENAME -> {
                pendingPoint = gp
                NameInputDialog().apply {
                    arguments = Bundle().apply {
                        // The dialog starts with the current label or position text, and it
                        // reports back through onNameSelected with RC_NAMEINPUT_RENAME.
                        putString("name.sug", suggestedName(pendingPoint!!))
                        putString("title", this@P2PRoutePointListActivity.getString(R.string.rename))
                        putInt("action", RC_NAMEINPUT_RENAME)
                    }
                    DialogHelper.showInActivity(this@P2PRoutePointListActivity, this)
                }
            }
            else -> return false
        }
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation stays locked while the screen is shown and is released in onPause.
        ScreenUtils.setOrientationLock(this, true)
        setContentView(R.layout.p2p_routepoint_list)

        listView = findViewById(android.R.id.list)
        val nameView = findViewById<TextView>(R.id.route_name)
        routeLength = findViewById(R.id.route_length)

        // -1 means no route was given. The list then stays unset and only the empty view shows.
        val routeId = intent.getLongExtra("route_id", -1L)

        if (routeId != -1L) {
            val store = RouteStore.get(this)

            route = store.getRouteInfo(routeId)
            route?.name?.let { nameView.text = it }
            workList = store.getRoutePoints(routeId)
            // Each point gets a 1-based position text. This rp.pos stays attached to the point
            // through later moves and reverses.
            for (i in 0 until workList!!.size) {
                val pos = (i + 1).toString()
                workList!![i].putExtra("rp.pos", pos)
            }
            adapter = RoutepointListAdapter(this, R.layout.routepoint_list_item, workList!!)
            listView.adapter = adapter

            recalculateLength()
        }

        listView.emptyView = findViewById(R.id.empty)
        // The TouchInterceptor casts require the layout's list view to be that class. The drop
        // listener turns finished drags into undoable moves.
        listView.cacheColorHint = 0
        (listView as TouchInterceptor).setDropListener(dropListener)
        (listView as TouchInterceptor).setRemoveListener(removeListener)
        listView.divider = null
        listView.setSelector(android.R.drawable.list_selector_background)
        registerForContextMenu(listView)
        // A plain tap opens the same context menu as a long press.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            openContextMenu(view)
        }

        // The undo manager is created after the list is set up. Its listener is this activity, so
        // every change goes through onChanged.
        undoManager = UndoManager(getString(R.string.undo), getString(R.string.redo))
        undoManager.setListener(this)
    }

    public override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(Menu.NONE, CONTEXTMENU_RENAME, Menu.NONE, R.string.rename)
        // Delete is offered only while more than two points remain, so this menu cannot take the
        // route below two points.
        if (adapter?.count!! > 2)
            menu.add(Menu.NONE, CONTEXTMENU_REMOVE, Menu.NONE, R.string.delete)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Undo and redo share a group and always show as action icons. Their enabled state and
        // titles are set in onPrepareOptionsMenu.
        menu.add(MENU_GROUP_UNDO_REDO, OPTIONSMENU_UNDO, Menu.NONE, R.string.undo)
            .setIcon(R.drawable.ic_undo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(MENU_GROUP_UNDO_REDO, OPTIONSMENU_REDO, Menu.NONE, R.string.redo)
            .setIcon(R.drawable.ic_redo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, OPTIONSMENU_ADD, Menu.NONE, R.string.append_waypoint)
            .setIcon(R.drawable.ic_add_waypoint)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, OPTIONSMENU_REVERSE, Menu.NONE, R.string.reverse_route)
            .setIcon(R.drawable.ic_reverse)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            OPTIONSMENU_REDO -> undoManager.redo()
            OPTIONSMENU_UNDO -> undoManager.undo()
            OPTIONSMENU_ADD -> {
                val intent = Intent(this, MapAppSpecificsLoader.getSpecifics(this).getWaypointListActivityClass(this))
                // The waypoint list screen is asked to select waypoints. Its result returns to
                // onActivityResult under RC_ADD_WAYPOINTS.
                intent.putExtra("req_code", REQ_CODE_SELECT_WAYPOINTS)
                startActivityForResult(intent, RC_ADD_WAYPOINTS)
            }
            OPTIONSMENU_REVERSE -> undoManager.execute(ReversePointsOperation())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        ScreenUtils.setOrientationLock(this, false)
        super.onPause()
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A save item, if one is in the menu, is enabled only while there are unsaved edits.
        menu.findItem(OPTIONSMENU_SAVE)?.isEnabled = dirty

        menu.findItem(OPTIONSMENU_UNDO)?.apply {
            isEnabled = undoManager.canUndo
            // Titles come from the undo manager, so they can describe the operation that would be
            // undone or redone.
            title = undoManager.undoDescription
        }

        menu.findItem(OPTIONSMENU_REDO)?.apply {
            isEnabled = undoManager.canRedo
            title = undoManager.redoDescription
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun saveChanges() {
        val store = RouteStore.get(this)
        // Writes the working list, including all edits made through the adapter, over the stored
        // route points, then closes the screen.
        store.updateRoute(route!!, workList!!)
        Toast.makeText(this@P2PRoutePointListActivity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    private inner class LengthTask : AsyncTask<Void, Void, Double>() {
        var isRunning = false
            private set

        // A copy is taken on the UI thread so later list edits do not touch the calculation.
        private val points = workList?.let { ArrayList(it) }

        override fun doInBackground(vararg params: Void): Double? {
            isRunning = true
            return GeoMath.pathLength(points)
        }

        override fun onPostExecute(length: Double?) {
            // A cancelled task leaves the length text untouched, so an older result cannot
            // overwrite a newer one.
            if (!isCancelled) {
                // The length comes from GeoMath.pathLength over the copied points and is formatted
                // with UnitFormatter.
                val formatted = UnitFormatter.formatDistanceInUnit(length!!, null)
                routeLength.text = getString(R.string.route_length_format, formatted.formatWithValue(applicationContext))
            }
            isRunning = false
        }
    }

    /**
     * Holds the point an edit acts on, or null for edits on the whole list. It also gives
     * subclasses shared helpers for refreshing the rows and the length.
     */
    private abstract inner class RoutePointOperation(private val geoPoint: GeoPoint?) : BaseTask() {

        protected fun point() = geoPoint

        protected fun notifyAdapter() {
            adapter?.notifyDataSetChanged()
        }

        protected fun notifyAndRecalculate() {
            notifyAdapter()
            recalculateLength()
        }
    }

    private inner class CompoundOperation : RoutePointOperation(null) {
        private val operations = ArrayList<BaseTask>()

        override fun onStop() {
            // Sub-operations are reversed last to first, so each one finds the list as it left it.
            for (i in operations.size - 1 downTo 0) {
                operations[i].onStop()
            }
            notifyAndRecalculate()
        }

        /**
         * Runs sub-operations in the order they were added. Each one already refreshes the list,
         * and the final refresh repeats that once more.
         */
        override fun execute() {
            for (op in operations) {
                op.execute()
            }
            notifyAndRecalculate()
        }

        fun addOperation(op: BaseTask) {
            operations.add(op)
        }

        fun isEmpty() = (operations.size == 0)

    }

    private inner class AppendPointOperation(gp: GeoPoint) : RoutePointOperation(gp) {
        override fun onStop() {
            // Takes out the point that execute appended.
            adapter?.remove(point())
            notifyAndRecalculate()
        }

        override fun execute() {
            adapter?.add(point())
            notifyAndRecalculate()
        }

        override val description: String
            get() = getString(R.string.append_waypoint)
    }

    private inner class DeletePointOperation(gp: GeoPoint) : RoutePointOperation(gp) {
        /**
         * Set by execute to the row index of the point, or -1 if the adapter was missing or did
         * not contain it.
         */
        private var position = 0
        override fun onStop() {
            // The point goes back at its old index, so undo restores the original order.
            if (position != -1) {
                adapter?.insert(point(), position)
                notifyAndRecalculate()
            }
        }

        override fun execute() {
            position = adapter?.getPosition(point()) ?: -1
            if (position != -1) {
                adapter?.remove(point())
                notifyAndRecalculate()
            }
        }

        override val description: String
            get() = getString(R.string.delete)
    }

    private inner class MovePointOperation(private val from: Int, private val to: Int) : RoutePointOperation(null) {

        override fun onStop() {
            // Reverses execute by taking the item from the target index back to its source. For
            // example, a move 0→2 on [A,B,C] gives [B,C,A], and undo turns that back into [A,B,C].
            val item = workList!!.removeAt(to)
            workList!!.add(from, item)
            notifyAndRecalculate()
        }

        override fun execute() {
            val item = workList!!.removeAt(from)
            workList!!.add(to, item)
            notifyAndRecalculate()
        }

        override val description: String
            get() = getString(R.string.move)

    }

    private inner class RenamePointOperation(gp: GeoPoint, private val newName: String) : RoutePointOperation(gp) {
        /**
         * Read when the operation is built, before execute changes the label, so onStop can put it
         * back.
         */
        private val oldName: String? = gp.getExtra("label")

        override fun onStop() {
            // A point with no earlier label gets an empty string, which is shown like no label.
            point()?.putExtra("label", oldName ?: "")
            // Only the label changes, so the rows are refreshed but the length is not
            // recalculated.
            notifyAdapter()
        }

        override fun execute() {
            point()?.putExtra("label", newName)
            notifyAdapter()
        }

        override val description: String
            get() = getString(R.string.rename)
    }

    private inner class ReversePointsOperation : RoutePointOperation(null) {
        // reversing a second time restores the original order
        override fun onStop() {
            // Reversing the list a second time returns it to its earlier order.
            execute()
        }

        override fun execute() {
            // The items are copied out, the adapter is cleared, and the points are inserted back
            // in reverse order. The adapter's backing list, and so workList, ends up reversed.
            val list = ArrayList<GeoPoint>()
            for (i in 0 until (adapter?.count ?: 0)) {
                adapter?.getItem(i)?.let { list.add(it) }
            }
            adapter!!.clear()
            CollectionUtils.reverse(list)
            for (i in 0 until list.size) {
                adapter!!.insert(list[i], i)
            }
            // The length is not recalculated here, only the rows are refreshed.
            notifyAdapter()
        }

        override val description: String
            get() = getString(R.string.reverse_route)

    }

    /**
     * The -1 resource is never used for inflation, because getView inflates listItemId itself.
     */
    private inner class RoutepointListAdapter(ctx: Context, private val listItemId: Int, routePoints: List<GeoPoint>) : ArrayAdapter<GeoPoint>(ctx, -1, routePoints) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val formatter: CoordinateFormatter

        init {
            // The coordinate format is read once from preferences, when the adapter is created.
            formatter = CoordFormatFactory.fromDefaultPreferences(ctx)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val holder: ViewHolder
            val rowView: View?
            if (convertView == null) {
                rowView = inflater.inflate(listItemId, parent, false)

                holder = ViewHolder()
                holder.pos = rowView!!.findViewById(R.id.pos)
                holder.label = rowView.findViewById(R.id.label)
                holder.latLon = rowView.findViewById(R.id.latLon)

                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.tag as ViewHolder
            }

            val gp = getItem(position)
            // The row shows the stored position text, the label or fallback from suggestedName,
            // and the formatted coordinates.
            holder.pos.text = positionLabel(gp!!)
            holder.label.text = suggestedName(gp)
            holder.latLon.text = formatter.formatPoint(gp)

            return rowView
        }

        inner class ViewHolder {
            lateinit var pos: TextView
            lateinit var label: TextView
            lateinit var latLon: TextView
        }
    }

    companion object {
        /**
         * Context menu item ids, checked in onContextItemSelected.
         */
        private const val CONTEXTMENU_REMOVE = 0
        private const val CONTEXTMENU_RENAME = 1

        private const val MENU_GROUP_UNDO_REDO = 1
        /**
         * Options menu item ids, checked in onOptionsItemSelected and onPrepareOptionsMenu.
         */
        private const val OPTIONSMENU_ADD = 0
        private const val OPTIONSMENU_UNDO = 2
        private const val OPTIONSMENU_REDO = 3
        private const val OPTIONSMENU_REVERSE = 4
        private const val OPTIONSMENU_SAVE = 1609

        /**
         * Request codes: the first is passed as the name dialog's action, the second is matched in
         * onActivityResult, and the third is sent as the req_code extra.
         */
        private const val RC_NAMEINPUT_RENAME = 169
        private const val RC_ADD_WAYPOINTS = 0
        private const val REQ_CODE_SELECT_WAYPOINTS = 2
    }
}
