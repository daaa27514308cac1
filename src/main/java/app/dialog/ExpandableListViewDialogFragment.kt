/*
 * Shows a dialog whose children are grouped under headings, with every group expanded, and reports
 * the picked child back to the hosting activity. The caller passes the arguments Bundle, with a
 * parcelled GroupData holding the names and parallel return items, under the companion keys.
 * onCreateDialog reads them and builds the adapter and list, then wires click handling. In
 * single-choice mode a child click calls onItemSelected and closes the dialog. In multi-choice
 * mode clicks toggle checks, the positive button is enabled only once enough children are checked,
 * and pressing it calls onItemsSelected with the checked return items.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import app.geo.AppLog
import app.geo.DeviceUtils

import com.miberen.mapapp.R

/**
 * Dialog fragment used to display a list view with groups (expandable) and its elements.
 *
 */
class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * Keys for the fragment's arguments Bundle; only PARAM_GROUPS is required, and onCreateDialog
     * falls back to defaults for the rest.
     */
    companion object {
        const val PARAM_GROUPS = "groups"
        const val PARAM_RETURN_DATA = "returnData"
        const val PARAM_MULTI_SELECT = "multislct"
        const val PARAM_MULTI_SELECT_MIN_SELECTIONS = "minsels"
        const val PARAM_ARGB_GROUP_0_BG_COLOR = "grp0_bg_colot"
        const val PARAM_ACTION_CODE = "action"
        const val PARAM_TITLE = "title"
        const val PARAM_BUTTON_POSITIVE_TEXT = "bt.pos.txt"
    }

    /**
     * Built in createListView from groupData, so groupData must be read from the arguments first.
     */
    private var adapter: GroupChildAdapter? = null
    private var groupData: GroupData? = null
    private var actionCode: Int = 0
    /**
     * Opaque Intent passed back unchanged to both callback methods.
     */
    private var returnData: Intent? = null
    private var multiSelect: Boolean = false
    private lateinit var listView: ExpandableListView
    private lateinit var dialog: AlertDialog
    /**
     * Assigned in the dialog's show listener, so it may only be used after the dialog is shown, as
     * the child click handler does.
     */
    private lateinit var okButton: Button
    /**
     * Set together with bgColor by setBgColor; when false, group rows keep their layout's
     * background.
     */
    private var hasBgColor: Boolean = false
    private var bgColor: Int = 0
    /**
     * Checked children by group and child index, kept in step with the list view's check state; it
     * feeds the positive button handler.
     */
    private val checkedItems = HashSet<GroupAndChildPosition>()
    /**
     * Number of checked children needed to enable the positive button in multi-choice mode;
     * defaults to 1.
     */
    private var minSelections = 1

    /**
     * Must be implemented by the hosting activity, or selections are silently dropped.
     */
    interface ExpandableListViewDialogFragmentCallback {

        /**
         * Multi-choice result, called only when at least one child is checked; items come in
         * HashSet iteration order, not list order.
         */
        fun onItemsSelected(actionCode: Int, selected: Array<ReturnItem>, returnData: Intent?)

        /**
         * Single-choice result, passing the return item at the clicked group and child index.
         */
        fun onItemSelected(actionCode: Int, selected: ReturnItem, returnData: Intent?)
    }

    // Helper class to handle selection of multiple elements in different groups
    private data class GroupAndChildPosition(val group: Int, val child: Int)

    /**
     * A generic class to provide a return value in the callback function when the dialog is finished.
     */
    abstract class ReturnItem : Parcelable

    /**
     * A return item with a string value.
     */
    class StringReturnItem(val value: String) : ReturnItem() {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<StringReturnItem> {
                override fun createFromParcel(pc: Parcel): StringReturnItem {
                    return StringReturnItem(pc)
                }

                override fun newArray(size: Int): Array<StringReturnItem?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * The `!!` makes unparcelling fail if a null string was written.
         */
        private constructor(orig: Parcel) : this(orig.readString()!!)
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(value)
        }
    }

    /**
     * A return item with an int value.
     */
    class IntReturnItem(val value: Int) : ReturnItem() {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<IntReturnItem> {
                override fun createFromParcel(pc: Parcel): IntReturnItem {
                    return IntReturnItem(pc)
                }

                override fun newArray(size: Int): Array<IntReturnItem?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Restores the value written by writeToParcel.
         */
        private constructor(orig: Parcel) : this(orig.readInt())
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(value)
        }
    }

    /**
     * This specifies how the groups of the list are organized as well as all the data stored.
     */
    class GroupData() : Parcelable {
        /**
         * Child names per group name; LinkedHashMap keeps groups in insertion order, so that order
         * becomes the display order.
         */
        private val children = LinkedHashMap<String, ArrayList<String>>()

        /**
         * Special items/elements to provide information behind the child-names in the list. It should have
         * the same number of elements as children, but of course completely independent.
         */
        private val returnValues = LinkedHashMap<String, ArrayList<out ReturnItem>>()

        /**
         * Parallel lists built lazily by buildLists: index i of each list refers to the i-th group
         * in insertion order.
         */
        private var groupNames: ArrayList<String>? = null
        private var childNames: ArrayList<ArrayList<String>>? = null
        private var returnVals: ArrayList<ArrayList<out ReturnItem>?>? = null

        companion object GroupDataFactory {

            /**
             * Construct a [GroupData] object from a map, using the keys as groups and the string values
             * as children .
             */
            fun fromMap(map: Map<String, List<String>>): GroupData {
                // Each child's return item is a StringReturnItem holding the child name itself,
                // and the names list is copied. For example, {"A": ["x", "y"]} yields group A with
                // children x and y returning "x" and "y".
                val out = GroupData()
                for (group in map.entries) {
                    val items = ArrayList<StringReturnItem>()
                    for (childName in group.value) {
                        items.add(StringReturnItem(childName))
                    }
                    out.put(group.key, ArrayList(group.value), items)
                }

                return out
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<GroupData> {
                override fun createFromParcel(pc: Parcel): GroupData {
                    return GroupData(pc)
                }

                override fun newArray(size: Int): Array<GroupData?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Use equal size lists of same length for children and their return-values.
         * The `n`th position in ALL lists represents the corresponding return-value for the
         * `n`th child-name for the corresponding group.
         */
        fun put(groupName: String, children: ArrayList<String>, returnValues: ArrayList<out ReturnItem>) {
            // Putting an existing group name again replaces both its lists and keeps its original
            // position.
            this.children[groupName] = children
            this.returnValues[groupName] = returnValues
        }

        /**
         * The first call to either getter builds the lists. Later put calls are not reflected,
         * because groupNames is then non-null.
         */
        fun getChildNames(): List<List<String>>? {
            if (groupNames == null) {
                buildLists()
            }

            return childNames
        }

        fun getGroupNames(): List<String>? {
            if (groupNames == null) {
                buildLists()
            }

            return groupNames
        }

        /**
         * Walks the maps in insertion order, so group i in groupNames matches row i of childNames
         * and returnVals. A group with no return list gets a null row.
         */
        private fun buildLists() {
            val es = children.entries
            val size = es.size
            groupNames = ArrayList(size)
            childNames = ArrayList(size)
            returnVals = ArrayList(size)
            var i = 0
            for (group in es) {
                val gn = group.key
                val children = group.value

                groupNames!!.add(i, gn)
                childNames!!.add(i, children)
                returnVals!!.add(i, returnValues[gn])
                i++
            }
        }

        /**
         * Return lists are stored in the same Bundle under the group name plus this suffix, next
         * to the child-name list keyed by the bare name.
         */
        private fun retValuesKey(group: String) = "${group}_retvals"

        private constructor(orig: Parcel) : this() {
            // The ReturnItem class loader lets the Bundle unmarshal the parcelable return items.
            val bundle = orig.readBundle(ReturnItem::class.java.classLoader)
            if (bundle != null) {
                val groups = bundle.keySet()
                for (g in groups) {
                    // Suffixed return-list keys do not hold string lists, so this yields null for
                    // them and they are skipped; only bare group keys create groups.
                    val children = bundle.getStringArrayList(g)
                    if (children != null) {
                        this.children[g] = children
                        this.returnValues[g] = bundle.getParcelableArrayList(retValuesKey(g))
                    }
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Flattens both maps into one Bundle, which the private Parcel constructor reads back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val bundle = Bundle()
            for (e in children) {
                val key = e.key
                bundle.putStringArrayList(key, e.value)
                bundle.putParcelableArrayList(retValuesKey(key), returnValues[key])
            }
            dest.writeBundle(bundle)
        }

        /**
         * Returns null until getGroupNames or getChildNames has run; the adapter's init triggers
         * that. Lookups are by group index then child index.
         */
        fun getRetValues(): ArrayList<ArrayList<out ReturnItem>?>? {
            return returnVals
        }
    }

    private class ViewHolderGroup(v: View) {

        val textView = v.findViewById<TextView>(R.id.group_name)
    }

    private class ViewHolderChild {

        var textView: TextView? = null
    }

    /**
     * Handles the list structure for the (expandable) view.
     */
    inner class GroupChildAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        /**
         * Captured once from groupData when the adapter is built; null when no groups were passed,
         * which makes getGroupCount return 0.
         */
        private val groups: List<String>?
        private val children: List<List<String>>?

        init {
            groups = groupData?.getGroupNames()
            children = groupData?.getChildNames()
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups!![groupPosition]
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * IDs are the positions themselves (getGroupId, getChildId), which stay stable because the
         * data never changes after construction.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Reuses convertView and its tagged holder when given, inflating and tagging a new row
         * otherwise.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

            val view: View
            val holder: ViewHolderGroup
            var cv = convertView
            if (cv == null) {
                view = inflater.inflate(R.layout.listitem_group, parent, false)

                // Applied only on inflation, to every group row rather than just the first;
                // recycled rows already carry it.
                if (hasBgColor) {
                    view.setBackgroundColor(bgColor)
                }

                holder = ViewHolderGroup(view)
                view.tag = holder
            } else {
                view = cv
                holder = view.tag as ViewHolderGroup
            }

            val name = getGroup(groupPosition).toString()
            holder.textView.text = name

            return view
        }

        /**
         * Like getGroup and getChild, this assumes non-null data, which holds whenever
         * getGroupCount is above 0.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return children!![groupPosition].size
        }

        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return children!![groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

            val view: View
            val viewHolder: ViewHolderChild
            var cv = convertView
            if (cv == null) {
                // Row layout depends on the mode: multi-choice rows show a check mark,
                // single-choice rows a single-choice indicator; both expose android.R.id.text1.
                val resId = if (multiSelect) R.layout.listitem_multiple_choice else R.layout.listitem_single_choice
                view = inflater.inflate(resId, parent, false)

                viewHolder = ViewHolderChild()
                viewHolder.textView = view.findViewById(android.R.id.text1)

                view.tag = viewHolder
            } else {
                view = cv
                viewHolder = view.tag as ViewHolderChild
            }

            val name = children!![groupPosition][childPosition]
            viewHolder.textView!!.text = name

            return view
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupCount(): Int {
            return groups?.size ?: 0
        }
    }

    /**
     * Builds the adapter first, because it snapshots groupData at construction.
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        adapter = GroupChildAdapter(inflater)
        val out = inflater.inflate(R.layout.expandable_listview, null) as ExpandableListView
        // Keeps focusable row content from swallowing clicks, so child clicks reach the list's
        // listener.
        out.setItemsCanFocus(false)
        // Default mode; onCreateDialog switches to multiple choice when multi-select was
        // requested.
        out.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        out.setAdapter(adapter)
        return out
    }

    private fun setBgColor(color: Int) {
        hasBgColor = true
        bgColor = color
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws only when arguments exist but lack groups; with no arguments at all it shows an
        // empty list.
        if (arguments?.containsKey(PARAM_GROUPS) == false) {
            throw IllegalArgumentException("No groups given!")
        }

        var title: String? = null
        var posBtnText = getString(android.R.string.ok)

        val args = arguments
        if (args != null) {
            if (args.containsKey(PARAM_RETURN_DATA)) {
                this.returnData = args.getParcelable(PARAM_RETURN_DATA)
            }
            if (args.containsKey(PARAM_MULTI_SELECT)) {
                this.multiSelect = args.getBoolean(PARAM_MULTI_SELECT)
            }
            if (args.containsKey(PARAM_MULTI_SELECT_MIN_SELECTIONS)) {
                minSelections = args.getInt(PARAM_MULTI_SELECT_MIN_SELECTIONS)
            }
            if (args.containsKey(PARAM_ARGB_GROUP_0_BG_COLOR)) {
                setBgColor(args.getInt(PARAM_ARGB_GROUP_0_BG_COLOR))
            }
            if (args.containsKey(PARAM_ACTION_CODE)) {
                actionCode = args.getInt(PARAM_ACTION_CODE)
            }
            if (args.containsKey(PARAM_TITLE)) {
                title = args.getString(PARAM_TITLE)
            }
            if (args.containsKey(PARAM_BUTTON_POSITIVE_TEXT)) {
                posBtnText = args.getString(PARAM_BUTTON_POSITIVE_TEXT) ?: getString(android.R.string.ok)
            }

            // Read last; createListView below depends on it.
            groupData = args.getParcelable(PARAM_GROUPS)
        }

        val act = requireActivity()
        val inflater = act.layoutInflater
        listView = createListView(inflater)

        val builder = AlertDialog.Builder(act)
        builder.setView(listView)

        if (title != null) {
            builder.setTitle(title)
        }

        // Expands every group up front, so every child row is visible when the dialog opens.
        for (i in 0 until adapter!!.groupCount) {
            listView.expandGroup(i)
        }

        // Returns true so the list treats the click as handled.
        listView.setOnChildClickListener({ parent, v, groupPosition, childPosition, _ ->
            if (multiSelect) {
                // Check state in the list view is tracked by flat position, while checkedItems
                // uses group and child indices, so both are updated together.
                val clickPosition = listView.getPositionForView(v)
                // Toggles: an unchecked row becomes checked and the other way round.
                val checked = !listView.isItemChecked(clickPosition)
                val gcp = GroupAndChildPosition(groupPosition, childPosition)
                if (checked) {
                    checkedItems.add(gcp)
                } else {
                    checkedItems.remove(gcp)
                }

                listView.setItemChecked(clickPosition, checked)
                // Example: with minSelections 2, the first check leaves the count at 1 and the
                // button disabled, and a second check enables it.
                okButton.isEnabled = listView.checkedItemCount >= minSelections
            } else {
                // The callback runs only if the activity is alive and implements the interface;
                // the dialog is dismissed either way.
                if (DeviceUtils.isActivityAlive(activity) && activity is ExpandableListViewDialogFragmentCallback) {
                    // For example, a click on group 1, child 0 returns returnVals[1][0]. A missing
                    // group row or item yields null and is only logged.
                    val retVal = groupData?.getRetValues()?.get(groupPosition)?.get(childPosition)
                    if (retVal != null) {
                        (activity as ExpandableListViewDialogFragmentCallback).onItemSelected(actionCode, retVal, returnData)
                    } else {
                        AppLog.debugLog("retVal is null !!")
                    }
                }

                dialog.dismiss()
            }

            true
        })

        if (multiSelect) {
            // Set after the adapter so multi-choice check marks work; the positive button exists
            // only in this mode.
            listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            builder.setPositiveButton(posBtnText, { dialog, _ ->
                if (act is ExpandableListViewDialogFragmentCallback && checkedItems.isNotEmpty()) {
                    val values = ArrayList<ReturnItem>()
                    // Checked children whose return item cannot be found are skipped, so the array
                    // may be shorter than the number of checks.
                    val gcps = checkedItems.iterator()
                    while (gcps.hasNext()) {
                        val gcp = gcps.next()
                        val retVal = groupData?.getRetValues()?.get(gcp.group)?.get(gcp.child)
                        if (retVal != null) {
                            values.add(retVal)
                        }
                    }

                    act.onItemsSelected(actionCode, values.toTypedArray(), returnData)
                }
            })
        }

        // A null listener means the button just dismisses the dialog with no callback.
        builder.setNegativeButton(android.R.string.cancel, null)

        dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // The positive button only exists once the dialog is shown, so okButton is fetched here.
        // Its enabled state starts from the current check count, disabled at the default minimum
        // of 1.
        dialog.setOnShowListener {
            okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            okButton.isEnabled = listView.checkedItemCount >= minSelections
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val out = super.onCreateView(inflater, container, savedInstanceState)
        // The dialog is available here because the dialog fragment calls onCreateDialog before
        // onCreateView.
        dialog.setCanceledOnTouchOutside(true)

        return out
    }
}
