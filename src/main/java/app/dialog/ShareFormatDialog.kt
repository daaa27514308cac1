/*
 * Lets the user pick an export format and a name for a set of items, then hands both to the shared
 * view model to export or share them. onCreate copies the item source from the arguments into the
 * activity-scoped ShareItemsViewModel. onCreateView fills the title, the name and a list of
 * formats from it, and FormatAdapter writes each format choice back to the view model, which
 * shareClicked then uses.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.track.Waypoint
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.ExportFormat

class ShareFormatDialog : DialogFragment() {

    /**
     * Scoped to the activity, so the chosen items, type and format are shared with the activity
     * and outlive this fragment's view.
     */
    private val viewModel by activityViewModels<ShareItemsViewModel>()

    private lateinit var nameContainer: View
    private lateinit var etName: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var formatAdapter: FormatAdapter
    private lateinit var btShare: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { args ->
            viewModel.dbItemType = args.getInt("dbItemType", viewModel.dbItemType)
            // Database ids and temporary waypoints are alternatives: ids clear the item list and
            // are stored as the selection, while a non-empty waypoint list replaces the items; an
            // empty or absent list leaves them as they were.
            if (args.containsKey("dbItemIDs")) {
                viewModel.items.clear()
                val idList = args.getLongArray("dbItemIDs")
                viewModel.selectedIds = idList
            } else if (args.containsKey("tmpWPs")) {
                val wps = args.getParcelableArrayList<Waypoint>("tmpWPs")
                if (!wps.isNullOrEmpty()) {
                    val items = viewModel.items
                    items.clear()
                    items.addAll(wps)
                }
            }
            viewModel.isExport = args.getBoolean("export_only", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dlg_share, container, false)
        val ctx = requireContext()

        val tvTitle = v.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = viewModel.getShareLabel(ctx)

        val isDualPane = resources.getBoolean(R.bool.has_two_panes)

        nameContainer = v.findViewById(R.id.etNameContainer)

        etName = v.findViewById(R.id.etName)
        etName.setText(viewModel.describeItems(ctx))
        etName.maxLines = if (isDualPane) 2 else 5

        recyclerView = v.findViewById(R.id.recyclerview)

        btShare = v.findViewById(R.id.btShare)
        if (viewModel.isExport) {
            btShare.setText(R.string.action_export)
        }
        btShare.setOnClickListener { shareClicked(v) }

        val formats = viewModel.getFormats()

        if (formats.isNotEmpty()) {
            // The first format becomes the default each time the view is created, overriding any
            // earlier choice.
            viewModel.format = formats.first()
        }

        recyclerView.layoutManager = GridLayoutManager(ctx, if (isDualPane) 3 else 1)

        formatAdapter = FormatAdapter(ctx, formats, viewModel.format) { newFormat ->
            viewModel.format = newFormat
        }

        recyclerView.adapter = formatAdapter

        return v
    }

    private fun shareClicked(view: View) {
        viewModel.export(requireActivity(), etName.text.toString())
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        // The dialog window sizes itself when shown, so the full-screen layout is set in onStart,
        // after that.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private class FormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radioButton = itemView as RadioButton
    }

    private class FormatAdapter(
        ctx: Context,
        private val formats: List<ExportFormat>,
        initialFormat: ExportFormat,
        private val formatChangedCallback: ((format: ExportFormat) -> Unit)?
    ) : RecyclerView.Adapter<FormatViewHolder>() {

        private val context: Context = ctx
        private val inflater = LayoutInflater.from(ctx)

        private var selectedFormat = initialFormat
        /**
         * Starts at 0, matching the first-format default set in onCreateView.
         */
        private var selectedPosition = 0

        private fun onItemClicked(pos: Int, format: ExportFormat, v: View) {
            if (pos != selectedPosition) {
                // Only the previously selected row is rebound, to clear its check; the clicked
                // RadioButton has already checked itself. Clicking the selected row again changes
                // nothing.
                notifyItemChanged(selectedPosition)
                selectedFormat = format
                selectedPosition = pos
                formatChangedCallback?.invoke(format)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormatViewHolder {
            val v = inflater.inflate(R.layout.dlg_share_item, parent, false)
            return FormatViewHolder(v)
        }

        override fun getItemCount(): Int {
            return formats.size
        }

        override fun onBindViewHolder(holder: FormatViewHolder, position: Int) {
            // The position is captured in the click listener, so each bound row reports the index
            // it was bound at.
            val pos = holder.absoluteAdapterPosition
            val format = formats[pos]
            holder.radioButton.text = ShareUtils.getFormatName(context, format)
            // Identity comparison: a row is checked only if it holds the same format instance as
            // the current selection.
            holder.radioButton.isChecked = (format === selectedFormat)
            holder.radioButton.setOnClickListener { onItemClicked(pos, format, it) }
        }
    }

    companion object {
    }
}
