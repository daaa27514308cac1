/*
 * Shows a dialog listing one point's coordinates in several formats and lets the user share the
 * checked one. onCreate reads the point and creates the CoordTypes helper. onCreateDialog depends
 * on that helper, so it must run after onCreate. onCreateDialog merges the standard and extra
 * format types and returns the dialog at once. A main-thread coroutine then fills each type's
 * extra text on a background dispatcher, attaches the adapter and checks the default format. The
 * positive button reads the checked row and passes its text to ShareUtils.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.CoordType
import app.geo.CoordTypes
import app.track.GeoPoint
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a list with details about different coordinate formats.
 */
class CoordinateFormatsListFragment : DialogFragment() {

    /**
     * [CoordTypes] instance
     */
    private lateinit var coordFormatUtils: CoordTypes

    /**
     * Latitude value to where the data should be calculated from.
     */
    private var lat = 0.0
    /**
     * Longitude value to where the data should be calculated from.
     */
    private var lon = 0.0

    /**
     * Without a "gpoint" argument, or with a null point, lat and lon stay 0.0, so every format is
     * computed for 0,0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireActivity()
        coordFormatUtils = CoordTypes(ctx)
        val args = arguments
        if (args != null) {
            if (args.containsKey("gpoint")) {
                val p = args.getParcelable<GeoPoint>("gpoint")
                if (p != null) {
                    lat = p.latitude
                    lon = p.longitude
                }
            }
        }
    }

    /**
     * Passes the selected coordinate together with its label to [ShareUtils].
     */
    private fun showSelectedCoordinate(view: ListView, context: Context, dialog: DialogInterface, which: Int) {
        // AdapterView returns null for a negative position or a missing adapter, so nothing is
        // shared if no row is checked or the list has not loaded yet.
        val selectedItem = view.getItemAtPosition(view.checkedItemPosition) as CoordType?
        if (selectedItem != null) {
            // The shared body is the formatted coordinate followed by its format label in
            // parentheses.
            val coord = selectedItem.extra + " (" + selectedItem.label + ")"
            val title = context.getString(R.string.app_name)
            ShareUtils.shareText(context, "", StringUtils.concat(title, ": ", StringUtils.getStringWithSuffix(context, R.string.coordinates)), coord)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context!!

        val dlgBuilder = AlertDialog.Builder(ctx)
        val inflater = LayoutInflater.from(ctx)

        val contentView = inflater.inflate(R.layout.coord_formats_list, null, false)
        val listView = contentView.findViewById<ListView>(android.R.id.list)


        // Standard types come first and extra types after, and list indices follow that order. The
        // same list objects are filled in the background and then handed to the adapter.
        val coordTypes = ArrayList<CoordType>()
        coordTypes.addAll(coordFormatUtils.types)
        coordTypes.addAll(coordFormatUtils.extraTypes)

        val empty = contentView.findViewById<TextView>(android.R.id.empty)
        empty.setText(R.string.nothing_found)
        listView.emptyView = empty

        // Single choice lets checkedItemPosition name exactly one format for the share button.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        dlgBuilder.setView(contentView)
        dlgBuilder.setPositiveButton(R.string.finish) { dialog, which -> showSelectedCoordinate(listView, ctx, dialog, which) }

        // The dialog is returned before this block finishes, so the empty view first shows the
        // loading text until the adapter arrives.
        CoroutineScope(Dispatchers.Main).launch {
            // show a loader before the data is (background) loaded
            (listView.emptyView as TextView).setText(R.string.loading)
            // Formatting writes each type's extra field off the main thread; the adapter is then
            // assigned back on Main.
            val adapter = withContext(Dispatchers.Default) {
                for (ct in coordTypes) {
                    ct.extra = coordFormatUtils.formatCoord(ctx, ct, lat, lon)
                }
                CoordinateFormatAdapter(ctx, LayoutInflater.from(ctx), coordTypes)
            }

            listView.adapter = adapter

            // The user's default format is checked if it is in the list; otherwise the first row
            // is checked.
            val defaultCT = coordFormatUtils.getDefaultType(ctx)
            val selIdx = indexOfCoordType(coordTypes, defaultCT)
            if (selIdx != -1) {
                listView.setItemChecked(selIdx, true)
            } else {
                listView.setItemChecked(0, true)
            }
        }

        return dlgBuilder.create()
    }

    /**
     * Compares with == (equals) and returns the first matching index, or -1 for a null type or no
     * match.
     */
    private fun indexOfCoordType(coordTypes: MutableList<CoordType>, coordType: CoordType?): Int {
        if (coordType == null) return -1

        for ((idx, ct) in coordTypes.withIndex()) {
            if (ct == coordType) return idx
        }
        return -1
    }

    /**
     * A [ListAdapter] for showing coordinate formats.
     */
    private class CoordinateFormatAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        coordTypes: MutableList<CoordType>
    ) : ArrayAdapter<CoordType>(ctx, -1, coordTypes) {

        /**
         * Recycles rows: a new row stores its ViewHolder in the tag, and a reused convertView
         * takes the holder back from that tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder
            if (convertView == null) {
                v = inflater.inflate(R.layout.coord_format_list_item, parent, false)
                holder = ViewHolder(v)
                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as ViewHolder
            }
            val ct = getItem(position)
            if (ct != null) {
                holder.coordView.text = ct.extra
                holder.labelView.text = ct.label
            }
            return v
        }
    }

    /**
     * Looks up the two text views once per inflated row so that recycled rows skip findViewById.
     */
    private class ViewHolder(itemView: View) {
        val labelView: TextView = itemView.findViewById(R.id.tv_label)
        val coordView: TextView = itemView.findViewById(R.id.tv_coord)
    }

}
