/*
 * Shows a folder browser in a dialog. Items come from a listener, the host activity or else the
 * target fragment, through getFolderItems, and the confirmed folder id goes back through
 * onFolderSelected. onCreateView wires the views, reads the start folder, base path and title from
 * the arguments, and shows that folder. Tapping a folder item descends into it and updates the
 * title and path; the back icon loads folder -1 and resets the path. folderId always holds the
 * folder currently listed, and that is the id the confirm button reports.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.track.BrowseItem
import com.miberen.mapapp.R

/**
 * Lets the user browse folders level by level and select one.
 */
class FolderSelectDialogFragment : DialogFragment() {

    interface FolderSelectListener {
        fun onFolderSelected(folderId: Long)
        fun getFolderItems(folderId: Long): List<BrowseItem>
    }

    /**
     * The resource id given to ArrayAdapter is -1 because getView inflates layoutRes itself and
     * never uses it.
     */
    private class FolderListAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val layoutRes: Int,
        dbItems: List<BrowseItem>,
    ) : ArrayAdapter<BrowseItem>(ctx, -1, dbItems) {

        /**
         * The holder is cached in the row's tag, so recycled rows skip the findViewById lookups.
         */
        private inner class ViewHolder {
            lateinit var icon: ImageView
            lateinit var name: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(layoutRes, parent, false)
                holder = ViewHolder().apply {
                    icon = view.findViewById(R.id.icon)
                    name = view.findViewById(R.id.name)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            // Non-folder items are listed with a disabled name and no icon, and selectItem ignores
            // clicks on them.
            val item = getItem(position) as BrowseItem
            holder.name.text = item.name
            if (item.isFolder) {
                holder.icon.setImageResource(R.drawable.folder)
                holder.icon.visibility = View.VISIBLE
                holder.name.isEnabled = true
            } else {
                holder.icon.visibility = View.GONE
                holder.name.isEnabled = false
            }

            return view
        }
    }

    /**
     * The registered folder-select listener.
     */
    private var listener: FolderSelectListener? = null

    private lateinit var backIcon: ImageView
    private lateinit var iconView: View

    private lateinit var titleView: TextView
    private lateinit var pathView: TextView

    private lateinit var listView: ListView
    private lateinit var emptyView: View

    /**
     * -1 is the id the back button loads and the only id for which iconView is hidden.
     */
    private var folderId = -1L

    private var basePath: String? = null

    private lateinit var adapter: FolderListAdapter

    /**
     * The activity takes precedence over the target fragment when both implement the listener.
     */
    private fun findListener(): FolderSelectListener? {
        (activity as? FolderSelectListener)?.let {
            return it
        }
        return targetFragment as? FolderSelectListener
    }

    /**
     * Each call builds a new adapter from the listener's items; with no listener, the list is left
     * as it was. emptyView appears only when the returned list is empty.
     */
    private fun showFolder(folderId: Long) {
        this.folderId = folderId

        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE

        listener?.getFolderItems(folderId)?.let { items ->
            adapter = FolderListAdapter(requireContext(), requireActivity().layoutInflater, R.layout.folder_list_item, items)
            listView.adapter = adapter
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun selectItem(item: BrowseItem) {
        if (!item.isFolder) return

        // Only the newly selected name follows the base path, so entering "Hikes" and then "Alps"
        // shows "base / Alps".
        titleView.text = item.name
        updatePath(item.name)

        showFolder(item.id)
    }

    private fun onConfirmClick(view: View) {
        listener?.onFolderSelected(folderId)
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onUpClick(view: View) {
        showFolder(-1)
        updatePath(null)
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val folder = adapter.getItem(position) as BrowseItem
        selectItem(folder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The listener is resolved before showFolder runs below, because showFolder depends on it.
        listener = findListener()

        val root = inflater.inflate(R.layout.dlg_folder_select, container, false)

        root.findViewById<Button>(R.id.bt_select).setOnClickListener { onConfirmClick(it) }
        root.findViewById<Button>(R.id.bt_cancel).setOnClickListener { onCancelClick(it) }

        titleView = root.findViewById(R.id.tv_title)
        pathView = root.findViewById(R.id.tv_path)

        backIcon = root.findViewById(R.id.iv_back)
        backIcon.setOnClickListener { onUpClick(it) }

        iconView = root.findViewById(R.id.icon)
        // This uses the initial -1; showFolder recomputes the visibility once the argument folder
        // id is known.
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE

        listView = root.findViewById<View>(android.R.id.list) as ListView
        emptyView = root.findViewById(R.id.empty)
        listView.setOnItemClickListener { parent, view, position, id ->
            this@FolderSelectDialogFragment.onItemClick(
                parent,
                view,
                position,
                id
            )
        }

        arguments?.let { args ->
            if (args.containsKey("folderId")) {
                folderId = args.getLong("folderId")
            }
            if (args.containsKey("base_path_name")) {
                basePath = args.getString("base_path_name")
            }
            if (args.containsKey("title")) {
                titleView.text = args.getString("title")
            }
        }
        showFolder(folderId)

        updatePath(null)

        return root
    }

    /**
     * For example, base "Tracks" with sub-path "Hikes" gives "Tracks / Hikes", and a null sub-path
     * gives "Tracks". The back icon is shown only while a sub-path is present.
     */
    private fun updatePath(subPath: String?) {
        val sb = StringBuilder()
        basePath?.let { sb.append(it) }
        if (subPath != null) {
            sb.append(" / ").append(subPath)
        }
        pathView.text = sb.toString()

        backIcon.visibility = if (subPath == null) View.GONE else View.VISIBLE
    }

    companion object {}
}
