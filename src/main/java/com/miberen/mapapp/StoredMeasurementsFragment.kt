/*
 * Lists the measurements from MeasurementDatabase in a RecyclerView and lets the user act on a
 * selection through an ActionMode. The adapter reports selection changes back here: the first
 * selection opens the ActionMode, its title shows the count, and an empty selection finishes it.
 * Delete goes through a confirmation AlertDialogFragment whose Intent carries the ids under
 * "to_delete" and returns to onPositive with request code 2. Show starts a viewer activity for one
 * item, and rename opens a NameInputDialog.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.PaintFactory
import com.miberen.mapapp.ui.SelectableImageView
import app.dialog.AlertDialogFragment
import app.dialog.NameInputDialog
import app.geo.DateFormatter
import app.layers.MeasurementDatabase
import app.track.PolygonArea

class StoredMeasurementsFragment : Fragment(),
    SelectableAdapter.SelectionListener<PolygonArea>,
    AlertDialogFragment.Callback,
    NameInputDialog.NameSelectionListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    /**
     * All three lateinit fields are assigned in onCreateView; the dialog and action mode callbacks
     * read them and throw if called before it.
     */
    private lateinit var measureMan: MeasurementDatabase

    /**
     * Non-null only while the contextual bar is shown; cleared in onDestroyActionMode so a later
     * selection starts a fresh mode.
     */
    private var actionMode: ActionMode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_stored_measurements, container, false)
        val ctx = requireContext()
        recyclerView = v.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        emptyView = v.findViewById(R.id.empty_view)


        // Loaded once per view creation; the adapter works on its own copy of the list, so
        // deletions are mirrored with removeItems instead of a reload.
        measureMan = MeasurementDatabase.getInstance(ctx)
        val data = measureMan.queryMeasurements()

        val adapter = StoredMeasurementsAdapter(ctx, data, this)
        adapter.selectionMode = SelectableAdapter.SelectionMode.SingleClickSelect
        adapter.isAllowMultiSelect = false

        recyclerView.adapter = adapter
        // Shown when the query returns no rows; onPositive shows it again if deletions empty the
        // list.
        if (data.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        }

        return v
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, item: PolygonArea?) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                // activity is null when detached, leaving actionMode null so the next selection
                // tries again; two checked ids give the title "2".
                actionMode = activity?.startActionMode(MeasurementActionCallback())
            }
            actionMode?.title = "${checkedIDs.size}"
        } else {
            // Finishing calls onDestroyActionMode, which also clears the adapter's selection.
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun onItemOpened(id: Long) {
        //no-op
    }

    override fun shouldInterceptClick(clickedItem: PolygonArea): Boolean {
        return false
    }

    /**
     * Only request code 2, the delete confirmation, is handled; the ids come from the returned
     * Intent's "to_delete" extra, not from the current selection.
     */
    override fun onPositive(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            2 -> {
                intent?.also {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    it.getLongArrayExtra("to_delete")?.also { arr ->
                        val ids = arr.toTypedArray()
                        val deleted = measureMan.deleteByIds(ids)
                        if (deleted > 0) {
                            adapter.removeItems(ids)
                        }
                        if (adapter.itemCount == 0) {
                            emptyView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    override fun onNegative(requestCode: Int, intent: Intent?) {
    }

    override fun onNeutral(requestCode: Int) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        // no-op
    }

    private class StoredMeasurementsAdapter(
        ctx: Context,
        measurements: List<PolygonArea>,
        selectionListener: SelectableAdapter.SelectionListener<PolygonArea>
    ) :
        SelectableAdapter<StoredMeasurementsAdapter.MeasurementViewHolder, PolygonArea>(ctx, measurements.toMutableList(), selectionListener) {

        /**
         * Nothing happens unless changed is true; a valid index refreshes that row, -1 refreshes
         * the whole list.
         */
        private val renderer = ThumbnailProvider(ctx) { changed, idx ->
            if (changed) if (idx != -1) notifyItemChanged(idx) else notifyDataSetChanged()
        }

        /**
         * Type 0 items use a fill paint with a default overlay, other types a line paint whose
         * overlay gets the measurement_overlay colour and stroke width in init.
         */
        private val defaultStyle = MapSnapshotRenderer.RouteRenderConfig(
            PaintFactory.createFillPaint(ctx),
            true,
            Color.BLUE,
            Color.BLUE
        )

        private val checkedStyle = MapSnapshotRenderer.RouteRenderConfig(
            PaintFactory.createLinePaint(ctx),
            true,
            Color.BLUE,
            Color.BLUE
        )

        init {
            defaultStyle.overlayPaint = PaintFactory.createOverlayPaint(ctx)

            val overlayPaint = PaintFactory.createOverlayPaint(ctx)
            overlayPaint.color = ContextCompat.getColor(ctx, R.color.measurement_overlay)
            overlayPaint.strokeWidth = ctx.resources.getDimension(R.dimen.measurement_overlay_stroke_width)
            checkedStyle.overlayPaint = overlayPaint
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeasurementViewHolder {
            val v = inflater.inflate(R.layout.list_item_measurement, parent, false)
            return MeasurementViewHolder(v)
        }

        override fun onBindViewHolder(holder: MeasurementViewHolder, position: Int) {
            val item = items[position]

            val routeStyle = if (item.type == 0) defaultStyle else checkedStyle
            val thumbnail = renderer.geoPathThumbnail(context, item.polygon.filterNotNull(), holder.icon.imageView, position, routeStyle)

            // A null thumbnail hides the icon; otherwise the bitmap is set before the icon is made
            // visible.
            holder.icon.visibility = if (thumbnail != null) {
                holder.icon.setImageBitmap(thumbnail)
                View.VISIBLE
            } else View.GONE

            holder.timeView.text = DateFormatter.formatDateTime(item.time)
            holder.typeView.text = context.getString(if (item.type == 0) R.string.label_type_default else R.string.label_type_other)
            holder.nameView.text = item.name
            val desc = item.description
            // Null or whitespace-only descriptions hide the line, so a recycled holder does not
            // keep the previous item's text visible.
            if (desc != null && !desc.isBlank()) {
                holder.descView.text = item.description
                holder.descView.visibility = View.VISIBLE
            } else {
                holder.descView.visibility = View.GONE
            }

            // Runs after all views are filled, with the icon passed as the view that reflects
            // selection.
            bindSelectionState(holder, item.id, position, holder.icon)
        }

        private class MeasurementViewHolder(itemView: View) : CheckableViewHolder(itemView) {
            val icon: SelectableImageView = itemView.findViewById(R.id.icon)
            val timeView: TextView = itemView.findViewById(R.id.time)
            val typeView: TextView = itemView.findViewById(R.id.type)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val descView: TextView = itemView.findViewById(R.id.desc)

            /**
             * Mirrors the check state into each text view's selected state, which state-dependent
             * styling in the row layout can react to.
             */
            override fun onCheckedChanged(selected: Boolean) {
                timeView.isSelected = selected
                typeView.isSelected = selected
                nameView.isSelected = selected
                descView.isSelected = selected
            }
        }
    }

    inner class MeasurementActionCallback : ActionMode.Callback {

        /**
         * Ids match onCreateActionMode: 1 show, 2 delete, 3 rename; unknown ids return false so
         * the click is not consumed.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            when (item.itemId) {
                1 -> {
                    openSingleMeasurement()
                }

                2 -> { // delete one or multiple entries
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    // The ids are copied into the dialog's returnData Intent now, so deletion acts
                    // on this snapshot even if the selection changes while the dialog is open.
                    val ids = adapter.selectedIds2
                    if (ids.isNotEmpty()) {
                        val dlg = AlertDialogFragment()
                        val args = Bundle()
                        args.putString("msg", getString(R.string.confirm_delete_selected))
                        args.putInt("action", 2)
                        val returnData = Intent()
                        returnData.putExtra("to_delete", ids.toTypedArray().toLongArray())
                        args.putParcelable("returnData", returnData)

                        dlg.arguments = args
                        // Request code 2 routes the positive answer to onPositive's delete branch.
                        dlg.setTargetFragment(this@StoredMeasurementsFragment, 2)
                        dlg.show(requireActivity().supportFragmentManager, "dialog")
                    }
                }

                3 -> { // rename
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selected = adapter.selectedItems
                    if (selected.size == 1) {
                        val item = selected.first()
                        val dialog = NameInputDialog()
                        val args = Bundle()
                        args.putString("title", getString(R.string.rename))
                        args.putString("name.sug", item.name)
                        args.putInt("action", 3)

                        dialog.arguments = args
                        dialog.setTargetFragment(this@StoredMeasurementsFragment, 2)
                        dialog.show(requireActivity().supportFragmentManager, "dialog")
                    }
                }

                else -> return false
            }
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 1, 0, R.string.show).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, 2, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 3, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        /**
         * Clearing actionMode first means any selection callback triggered by clearSelection finds
         * no mode to finish; the clear is posted so it runs after this callback returns.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            actionMode = null
            val adapter = (recyclerView.adapter) as StoredMeasurementsAdapter
            recyclerView.post { refreshAdapter(adapter) }
        }

        private fun refreshAdapter(adapter: StoredMeasurementsAdapter) {
            adapter.clearSelection()
        }

        private fun openSingleMeasurement() {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            val selected = adapter.selectedItems
            if (selected.size == 1) {
                // The viewer activity class comes from MapAppSpecificsLoader; the item travels as
                // its id under "measure_info_id", with "com.miberen.view.what" set to
                // "measurement".
                val viewIntent = Intent(requireContext(), MapAppSpecificsLoader.getSpecifics(requireContext()).waypointViewerClass())
                viewIntent.action = Intent.ACTION_VIEW
                viewIntent.putExtra("com.miberen.view.what", "measurement")

                val item = selected.first()
                viewIntent.putExtra("measure_info_id", item.id)

                activity?.startActivity(viewIntent)
            }
        }

    }

}
