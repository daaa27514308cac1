/*
 * Shows the stored map layers in a list and reports taps to the hosting activity. A FilterConfig
 * of three flags becomes a selection string and arguments, which updateList passes to
 * LayerManager.queryLayerInfos on the IO dispatcher. The result is then bound to a LayerAdapter on
 * the main thread. The filter is restored first from saved instance state, otherwise from the
 * activity's private preferences as JSON, and it is written back to those preferences in
 * onDestroy. A tapped layer is marked selected, and on the next resume its row is reloaded on its
 * own after a short delay to clear the highlight.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.AppLog
import app.geo.setTextOrHide
import app.layers.LayerManager
import app.layers.LayerManager.LayerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.StringFormatter

/**
 * The hosting activity must implement OnLayerSelectedListener, otherwise attaching throws.
 */
class ManageLayersListFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView

    private lateinit var layerManager: LayerManager

    private lateinit var filterText: TextView
    private lateinit var emptyText: TextView

    /**
     * Null until setFilter sets it or onViewCreated restores it; while it is null, updateList
     * queries without any selection.
     */
    var filterConfig: FilterConfig? = null
        private set

    /**
     * Replaces the filter and reloads the whole list; updateList returns early if the fragment has
     * no context yet.
     */
    fun setFilter(filterConfig: FilterConfig) {
        this.filterConfig = filterConfig
        updateList()
    }

    /**
     * Simple class to pass some filter/selection config to the fragment
     */
    class FilterConfig() : Parcelable {

        /**
         * Each set flag adds one condition, and the conditions are joined with AND, so every extra
         * flag narrows the list further.
         */
        var overlays: Boolean = false
        var hiddenLayers: Boolean = false
        var builtinLayers: Boolean = false

        /**
         * Filled only by buildSelection, which therefore must run before buildSelectionArgs; it is
         * not written to the parcel or to JSON.
         */
        private var selectionArgs: ArrayList<String>? = null

        /**
         * Reads the three flags in the same order writeToParcel writes them, and any value above
         * zero means true.
         */
        private constructor(parcel: Parcel) : this() {
            overlays = parcel.readInt() > 0
            hiddenLayers = parcel.readInt() > 0
            builtinLayers = parcel.readInt() > 0
        }

        /**
         * Builds the conditions in the fixed order overlay, hidden, user_defined. For example,
         * overlays and builtinLayers set give "overlay=? AND user_defined=?" with the arguments
         * "0" and "1".
         */
        fun buildSelection(): String? {
            // With no flag set, returns null and leaves selectionArgs as it was.
            if (!overlays && !hiddenLayers && !builtinLayers) return null

            // A fresh list on each call, so repeated calls never pile up duplicate arguments.
            selectionArgs = ArrayList()
            val sel = StringBuilder()
            val and = " AND "

            if (overlays) {
                sel.append("overlay=?")
                selectionArgs?.add("0")
            }
            if (hiddenLayers) {
                if (sel.isNotEmpty()) sel.append(and)
                sel.append("hidden=?")
                selectionArgs?.add("0")
            }
            if (builtinLayers) {
                if (sel.isNotEmpty()) sel.append(and)
                sel.append("user_defined=?")
                selectionArgs?.add("1")
            }

            return sel.toString()
        }

        /**
         * Returns null when buildSelection has not run yet or produced no arguments, which matches
         * a null selection.
         */
        fun buildSelectionArgs(): Array<String>? {
            return if (selectionArgs.isNullOrEmpty()) null else selectionArgs?.toTypedArray()
        }

        /**
         * Joins the labels of the set flags with "/" and puts the filter label and ": " in front
         * of them. With no flag set, it returns the disabled label instead. It needs a non-null
         * context.
         */
        fun describe(ctx: Context?): String {
            return if (hasFilter()) {
                val sb = StringBuilder()
                if (overlays) {
                    if (sb.isNotEmpty()) sb.append("/")
                    sb.append(ctx!!.getString(R.string.lbl_overlays))
                }
                if (hiddenLayers) {
                    if (sb.isNotEmpty()) sb.append("/")
                    sb.append(ctx!!.getString(R.string.lbl_hiddenlayers))
                }
                if (builtinLayers) {
                    if (sb.isNotEmpty()) sb.append("/")
                    sb.append(ctx!!.getString(R.string.user_defined_layer))
                }
                if (sb.isNotEmpty()) sb.insert(0, StringFormatter.getStringWithSuffix(ctx, R.string.filter, ": "))
                sb.toString()
            } else ctx!!.getString(R.string.disabled)
        }

        /**
         * Works by calling buildSelection, so it also rebuilds selectionArgs as a side effect.
         */
        fun hasFilter(): Boolean {
            return buildSelection() != null
        }

        /**
         * These key names must stay in step with fromJson, because the string is kept in
         * preferences.
         */
        fun toJson(): String {
            return JSONObject().apply {
                put("filteroverlays", overlays)
                put("filterhiddenlayers", hiddenLayers)
                put("filterBuiltinLayers", builtinLayers)
            }.toString()
        }

        override fun describeContents(): Int = 0

        /**
         * The order of the three ints must match the private Parcel constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (overlays) 1 else 0)
            dest.writeInt(if (hiddenLayers) 1 else 0)
            dest.writeInt(if (builtinLayers) 1 else 0)
        }

        companion object {

            /**
             * Kept as a static field named CREATOR so the framework can rebuild the object from a
             * Parcel.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<FilterConfig> = object : Parcelable.Creator<FilterConfig> {
                override fun createFromParcel(parcel: Parcel): FilterConfig {
                    return FilterConfig(parcel)
                }

                override fun newArray(size: Int): Array<FilterConfig?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Returns null for null input, and any absent key leaves its flag false. Malformed
             * JSON throws JSONException, which the caller in onViewCreated catches and logs.
             */
            fun fromJson(jsonString: String?): FilterConfig? {
                if (jsonString == null) return null
                JSONObject(jsonString).apply {
                    return FilterConfig().apply {
                        if (has("filteroverlays")) overlays = getBoolean("filteroverlays")
                        if (has("filterhiddenlayers")) hiddenLayers = getBoolean("filterhiddenlayers")
                        if (has("filterBuiltinLayers")) builtinLayers = getBoolean("filterBuiltinLayers")
                    }
                }

            }
        }
    }

    interface OnLayerSelectedListener {

        fun onLayerSelected(layerId: Long)
    }

    /**
     * Holds a no-op object outside the attach and detach window, so clicks that come late never
     * reach a detached activity.
     */
    private var listener: OnLayerSelectedListener = noOpListener

    /**
     * -1 means no selection. A row click sets it, and the delayed step in onResume clears it.
     */
    private var selectedLayerId = -1L

    /**
     * A main-thread scope for list loads. It is cancelled in onDestroy, so pending loads do not
     * touch the views after that.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is OnLayerSelectedListener)
            listener = activity
        else error("Activity must implement fragment's callbacks.")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_manage_layers_list, container, false)
    }

    override fun onDestroy() {
        // Persists the filter when at least one flag is set. Otherwise any value stored earlier
        // under PREF_KEY_FILTER is removed.
        filterConfig?.apply {
            try {
                requireActivity().getPreferences(Context.MODE_PRIVATE).edit {
                    if (hasFilter()) putString(PREF_KEY_FILTER, toJson()) else remove(PREF_KEY_FILTER)
                }
            } catch (jsonEx: JSONException) {
                AppLog.logErrorTag(jsonEx)
            }

        }
        scope.cancel()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = noOpListener
    }

    override fun onResume() {
        super.onResume()
        updateList()

        // give the recycler view the chance to layout, then remove the selected status to give
        // a visual feedback for the click
        val lid = selectedLayerId
        // The id is captured first because the delayed block resets selectedLayerId before it
        // reloads the row.
        if (lid != -1L) {
            // After 300 ms, clearing the id and calling updateList with it reloads only that row,
            // which then binds without the selected colors.
            recyclerView.postDelayed({
                selectedLayerId = -1
                updateList(lid)
            }, 300)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        filterConfig?.apply {
            outState.putParcelable(KEY_FILTER, this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        filterText = view.findViewById(R.id.tv_filter)
        emptyText = view.findViewById(R.id.empty)

        recyclerView = view.findViewById(R.id.recyclerview)

        recyclerView.layoutManager = LinearLayoutManager(ctx)

        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))

        // Saved instance state takes priority; preferences are read only when no filter came from
        // the bundle.
        if (savedInstanceState?.containsKey(KEY_FILTER) == true)
            filterConfig = savedInstanceState.getParcelable<Parcelable>(KEY_FILTER) as FilterConfig

        if (filterConfig == null) activity?.getPreferences(Context.MODE_PRIVATE)?.apply {
            if (contains(PREF_KEY_FILTER)) {
                try {
                    // A bad stored JSON string is only logged, leaving filterConfig null and the
                    // list unfiltered.
                    filterConfig = FilterConfig.fromJson(getString(PREF_KEY_FILTER, null))
                } catch (jsonEx: JSONException) {
                    AppLog.logErrorTag(jsonEx)
                }
            }
        }

        // When no filter was restored, filterText keeps its visibility from the layout.
        filterConfig?.also { f ->
            filterText.visibility = if (f.hasFilter()) View.VISIBLE else View.GONE
            filterText.text = f.describe(activity)
        }

        // Assigned here, before the first updateList in onResume uses it.
        layerManager = LayerManager.LayerFactoryHolder.get(ctx)
    }

    fun updateList(layerId: Long = -1L) {
        val ctx = context ?: return

        // -1 reloads the whole filtered list; any other id refreshes just that layer in the
        // current adapter.
        if (layerId == -1L) {
            // buildSelection must come before buildSelectionArgs, which reads the list that
            // buildSelection fills.
            val selection = filterConfig?.buildSelection()
            val selectionArgs = filterConfig?.buildSelectionArgs()
            scope.launch {
                val items = withContext(Dispatchers.IO) {
                    layerManager.queryLayerInfos(
                        selection,
                        selectionArgs,
                        "user_defined ASC, _id ASC"
                    )
                }
                // Each full reload replaces the old adapter with a new one, so its positions map
                // starts empty.
                recyclerView.adapter = LayerAdapter(ctx, items) { myLayerInfo ->
                        selectedLayerId = myLayerInfo.id
                        listener.onLayerSelected(myLayerInfo.id)

                        recyclerView.adapter?.apply {
                            (this as LayerAdapter).positionOf(layerId).takeIf { it != -1 }?.apply {
                                notifyItemChanged(this)
                            } ?: notifyDataSetChanged()
                        }
                    }
                // The empty view shows only when the query returned no layers.
                emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        } else {
            scope.launch {
                val li = withContext(Dispatchers.IO) {
                    layerManager.getLayerInfo(layerId)
                }
                // A layer that no longer exists is ignored, and the list stays as it was.
                if (li == null) return@launch
                // If no adapter has been set yet, nothing is updated.
                recyclerView.adapter?.also {
                    (it as LayerAdapter).updateLayer(li)
                }
            }
        }
    }

    private class LayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val label: TextView = itemView.findViewById(R.id.tv_label)
        val desc: TextView = itemView.findViewById(R.id.tv_desc)
        val typeBaseOrOverlay: TextView = itemView.findViewById(R.id.tv_type_base_or_overlay)
        val type: TextView = itemView.findViewById(R.id.tv_type)
    }

    /**
     * Holds the loaded layers and reads the fragment's selectedLayerId at bind time, which needs
     * access to the outer fragment.
     */
    private inner class LayerAdapter(private val ctx: Context,
                                     private val mapLayers: ArrayList<LayerInfo>,
                                     private val clickCB: (LayerInfo) -> Unit) : RecyclerView.Adapter<LayerViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val iconDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_visibility_off_24dp)

        private val normalBackground: Int = ContextCompat.getColor(ctx, R.color.bg_normal)
        private val selectedBackground: Int = ContextCompat.getColor(ctx, R.color.bg_selected)

        private val normalTextColor: Int = ContextCompat.getColor(ctx, R.color.lbl_normal)
        private val selectedTextColor: Int = ContextCompat.getColor(ctx, R.color.lbl_selected)

        /**
         * Maps a layer id to the position where its row was last bound; the ids of rows never
         * bound are absent.
         */
        private val positions = HashMap<Long, Int>()

        private fun indexOfLayer(layerId: Long): Int {
            return mapLayers.indexOfFirst { it.id == layerId }
        }

        fun positionOf(layerId: Long): Int {
            return positions[layerId] ?: -1
        }

        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
            val layerInfo = mapLayers[position]
            positions[layerInfo.id] = position
            // A selected row gets the selected text color on all four text views and the selected
            // background.
            val isSelected = selectedLayerId == layerInfo.id
            val tc = if (isSelected) selectedTextColor else normalTextColor
            holder.label.text = layerInfo.label
            holder.label.setTextColor(tc)
            // Hidden layers show the visibility-off icon left of the label; all other layers clear
            // it.
            if (layerInfo.isHidden) {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
                holder.label.compoundDrawablePadding = ctx.resources.getDimensionPixelSize(R.dimen.default_ui_margin_quite_small)
            } else {
                holder.label.setCompoundDrawables(null, null, null, null)
            }
            holder.desc.setTextOrHide(layerInfo.description)
            holder.desc.setTextColor(tc)
            // BaseLayerAndOverlay shows both labels joined with "&", BaseLayer shows the base
            // label, and any other type shows the overlay label.
            val txtOverlayOrBaseLayer = when (val oT = layerInfo.overlayType) {
                TiledMapLayer.LayerType.BaseLayerAndOverlay -> "${ctx.getString(R.string.baselayer)} & ${ctx.getString(R.string.overlay)}"
                else -> if (oT == TiledMapLayer.LayerType.BaseLayer) ctx.getString(R.string.baselayer) else ctx.getString(R.string.overlay)
            }
            holder.typeBaseOrOverlay.text = txtOverlayOrBaseLayer
            holder.typeBaseOrOverlay.setTextColor(tc)
            val lblType = if (layerInfo.isUserDefined)
                R.string.user_defined_layer
            else
                R.string.builtin_layer
            holder.type.setText(lblType)
            holder.type.setTextColor(tc)

            holder.itemView.apply {
                setBackgroundColor(if (isSelected) selectedBackground else normalBackground)
                setOnClickListener {
                    clickCB(layerInfo)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val view = inflater.inflate(R.layout.listitem_manage_layers, parent, false)
            return LayerViewHolder(view)
        }

        fun updateLayer(updated: LayerInfo) {
            val i = indexOfLayer(updated.id)
            val p = positionOf(updated.id)
            // Both lookups must succeed: the layer must be in the list and its row must have been
            // bound at least once. Otherwise the update is dropped.
            if (i == -1 || p == -1) return
            mapLayers[i] = updated
            notifyItemChanged(p)
        }

        override fun getItemCount() = mapLayers.size
    }

    companion object {

        private const val KEY_FILTER = "filter"
        /**
         * The key under which the JSON filter is kept in the activity's private preferences.
         */
        private const val PREF_KEY_FILTER = "mglrs_fc"
        private val noOpListener = object : OnLayerSelectedListener {
            override fun onLayerSelected(layerId: Long) {
                //no-op
            }
        }
    }
}
