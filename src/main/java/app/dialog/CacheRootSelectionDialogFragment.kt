/*
 * Lets the user pick a cache root from a list of candidate directories and reports the chosen
 * directory to the hosting activity. onCreate reads only the cancelable flag. onCreateView reads
 * the display options, resolves the current cache root and loads the candidates on an IO
 * dispatcher within the view's lifecycle scope. With more than one candidate, or when the list is
 * forced, rows show label, free space, path and a note for the current root. A single candidate is
 * chosen without user input. A click blocked by a missing write permission waits in pendingItem
 * until selectPendingFolder is called.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.AppLog
import app.geo.UnitFormatter
import com.miberen.mapapp.StorageHelper as AppUtils
import com.miberen.mapapp.CacheDirectories
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A dialog-fragment showing a list of external directories as possible candidates for the cache root location.
 *
 * The result is communicated via an [FolderSelectListener] to the hosting activity.
 *
 */
class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * Listener to get notified of results.
     */
    interface FolderSelectListener {

        /**
         * The folder given by [file] has been selected by the user.
         *
         * @param file The selected folder.
         */
        fun folderSelected(file: File)
    }

    /**
     * Simple adapter to display the list of external files dirs with
     * additional information.
     */
    private class CacheRootAdapter(context: Context, private val inflater: LayoutInflater, extDirs: ArrayList<CacheDirectories.CacheDirInfo>) :
        ArrayAdapter<CacheDirectories.CacheDirInfo>(context, R.layout.listitem_cache_root, extDirs) {


        /**
         * Caches the four row views so that a recycled row skips the findViewById lookups.
         */
        private class ViewHolder(v: View) {
            val labelView: TextView = v.findViewById(R.id.tv_label)
            val freeSpaceView: TextView = v.findViewById(R.id.tv_free_space)
            val pathView: TextView = v.findViewById(R.id.tv_path)
            val noteView: TextView = v.findViewById(R.id.tv_note)
        }

        /**
         * A freshly inflated row stores its holder in the tag, so a later call that receives it as
         * convertView can read the holder back instead of searching again.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            if (convertView == null) {
                view = inflater.inflate(R.layout.listitem_cache_root, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val item = getItem(position)!!
            holder.labelView.setText(item.label)
            holder.freeSpaceView.text = UnitFormatter.formatBytesText(context, item.freeSpace)
            holder.pathView.text = item.file.absolutePath
            // The else branch hides the note explicitly because a recycled row may still show it
            // from an earlier current item.
            if (item.isCurrent) {
                holder.noteView.setText(R.string.extDirLabel)
                holder.noteView.visibility = View.VISIBLE
            } else {
                holder.noteView.visibility = View.GONE
            }

            return view
        }
    }

    /**
     * Absolute path of the active cache root, set in onCreateView before listing starts and passed
     * to listCacheDirs.
     */
    private lateinit var cacheRootPath: String
    private var adapter: CacheRootAdapter? = null
    /**
     * Defaults that stay in effect when the arguments lack the matching keys.
     */
    private var showNoAutomatic = false
    private var allowSelectCurrent = true

    /**
     * Item clicked while the write permission was missing; selectPendingFolder selects it later.
     */
    private var pendingItem: CacheDirectories.CacheDirInfo? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        val args = arguments
        // A missing argument bundle and a missing key both leave the dialog non-cancelable.
        val cancel = args?.let {
            if (it.containsKey(ARG_CANCEL)) {
                it.getBoolean(ARG_CANCEL, false)
            } else false
        } ?: false
        isCancelable = cancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.setTitle(R.string.dlg_select_cache_root)
        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Absent keys keep the field defaults, so the list is shown only for several candidates
        // and the current root stays selectable.
        arguments?.let {
            if (it.containsKey(ARG_SHOW_NO_AUTOMATIC)) {
                showNoAutomatic = it.getBoolean(ARG_SHOW_NO_AUTOMATIC, false)
            }
            if (it.containsKey(ARG_ALLOW_SELECT_CURRENT)) {
                allowSelectCurrent = it.getBoolean(ARG_ALLOW_SELECT_CURRENT, true)
            }
        }

        val ctx = context

        val rootView = inflater.inflate(R.layout.dialog_cache_root_select, container, false)

        try {
            // Any exception in this block, including a null context, is only logged, and the
            // inflated layout is still returned.
            cacheRootPath = AppUtils.getCacheRootDir(ctx!!).absolutePath

            val pb = rootView.findViewById<ProgressBar>(R.id.progress)
            val lv = rootView.findViewById<ListView>(android.R.id.list)

            // Runs on the main thread tied to the view lifecycle, so destroying the view cancels
            // the load; exceptions from listing reach the handler and are logged.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, e -> AppLog.logError(e) }) {
                val cacheDirectories = withContext(Dispatchers.IO) {
                    CacheDirectories.listCacheDirs(ctx, cacheRootPath)
                }

                // An empty result shows an error toast and leaves the progress bar visible with no
                // adapter.
                if (cacheDirectories.isEmpty()) {
                    Toast.makeText(ctx, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                } else {
                    // Example: one directory with showNoAutomatic false skips the list and selects
                    // that directory at once; two directories, or showNoAutomatic true, fill the
                    // list and hide the progress bar.
                    if (showNoAutomatic || cacheDirectories.size > 1) {
                        adapter = CacheRootAdapter(ctx, inflater, cacheDirectories)
                        lv.adapter = adapter
                        pb.visibility = View.GONE
                    } else {
                        // no list requested: the first directory is selected automatically
                        selectFolder(cacheDirectories.first())
                    }
                }

                // Set in both branches, after loading has finished.
                lv.choiceMode = ListView.CHOICE_MODE_SINGLE
                lv.onItemClickListener = this@CacheRootSelectionDialogFragment
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return rootView
    }

    /**
     * Refuses the current root when allowSelectCurrent is false. For an entry that needs a runtime
     * write permission, a false result from checkWriteStoragePermission parks the item in
     * pendingItem and selects nothing yet.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        adapter?.getItem(position)?.let {
            if (!allowSelectCurrent && it.isCurrent) {
                Toast.makeText(context, "This location is currently set", Toast.LENGTH_SHORT).show()
                return
            }

            if (it.writeRuntimePermissionRequired) {
                val activity = requireActivity()
                if (!AppUtils.checkWriteStoragePermission(activity, childFragmentManager, 17)) {
                    pendingItem = it
                    return
                }
            }
            selectFolder(it)
        }
    }

    /**
     * When the activity does not implement FolderSelectListener, nothing happens and the dialog
     * stays open.
     */
    private fun selectFolder(dirInfo: CacheDirectories.CacheDirInfo) {
        (activity as? FolderSelectListener)?.let { listener ->
            listener.folderSelected(dirInfo.file)
            dialog?.dismiss()
        }
    }

    /**
     * Selects the item that was put on hold while the write storage permission was missing.
     */
    fun selectPendingFolder() {
        // Copied to a local so the null check and the call see the same value of the mutable
        // property.
        val item = pendingItem
        if (item != null) {
            selectFolder(item)
        }
    }

    companion object {

        /**
         * Keys read from the arguments bundle, ARG_CANCEL in onCreate and the other two in
         * onCreateView.
         */
        const val ARG_SHOW_NO_AUTOMATIC = "show_no_automatic"
        const val ARG_CANCEL = "cancel"
        const val ARG_ALLOW_SELECT_CURRENT = "allow_select_current"
    }
}
