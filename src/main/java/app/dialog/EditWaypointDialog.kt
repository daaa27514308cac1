/*
 * Lets the user edit a waypoint's name, description and, optionally, its folder in an alert
 * dialog, and saves the changes when the positive button is pressed. onCreate resolves the
 * waypoint from the arguments and reads its current folder. onCreateDialog fills the inputs and,
 * when folders are to be shown, a spinner whose selection updates folderId. save copies the
 * trimmed inputs and folderId back into the waypoint and either inserts or updates it in the
 * store, so it relies on onCreateDialog having bound both inputs.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.layers.WaypointStore
import app.track.BrowseItem
import app.track.Waypoint
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ItemAdapter

/**
 * Edits a waypoint's name and description, and with "show_folders" its folder. The waypoint is a
 * stored one ("wpId"; "desc_focused" puts the cursor into the description) or a new one handed
 * over as a parcel ("wp_parc"), which is stored on saving. The store tells its listeners about
 * the change.
 */
class EditWaypointDialog : DialogFragment() {

    private lateinit var store: WaypointStore
    private var waypoint: Waypoint? = null
    private var isNew = false
    /**
     * The folder written to the waypoint's sortKey on saving; it is -1 when the waypoint has none
     * or no waypoint was resolved.
     */
    private var folderId = -1L

    private lateinit var nameInput: EditText
    private lateinit var descInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = WaypointStore.get(requireContext())
        // A parcelled waypoint takes precedence over an id, and only it is marked new, so only it
        // is inserted rather than updated.
        arguments?.let { args ->
            if (args.containsKey("wp_parc")) {
                waypoint = args.getParcelable("wp_parc")
                isNew = true
            } else if (args.containsKey("wpId")) {
                waypoint = store.findById(args.getLong("wpId"))
            }
        }
        folderId = waypoint?.sortKey ?: -1L
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val layout = layoutInflater.inflate(R.layout.dlg_enter_name, null)
        nameInput = layout.findViewById(R.id.et_name)
        descInput = layout.findViewById(R.id.et_desc)

        waypoint?.let {
            nameInput.setText(it.name)
            descInput.setText(it.description)
        }
        if (arguments?.getBoolean("desc_focused") == true) {
            descInput.requestFocus()
        }

        if (arguments?.getBoolean("show_folders") == true) {
            val folders = BrowseItem.buildList(store)
            // With no folders the folder row stays hidden and folderId keeps the waypoint's own
            // value.
            if (folders.isNotEmpty()) {
                val spinner = layout.findViewById<AppCompatSpinner>(R.id.spinner_folder)
                spinner.adapter = ItemAdapter(ctx, folders, android.R.layout.simple_spinner_item)
                // Preselects the waypoint's current folder; when its id is not in the list, the
                // spinner's selection is left as it is.
                folders.indexOfFirst { it.id == folderId }.takeIf { it >= 0 }?.let { spinner.setSelection(it) }
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        folderId = folders[position].id
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                layout.findViewById<View>(R.id.folder_parent).visibility = View.VISIBLE
            }
        }

        return AlertDialog.Builder(ctx)
            .setTitle(R.string.waypoint)
            .setView(layout)
            .setPositiveButton(R.string.save) { _, _ -> save() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun save() {
        // Without a resolved waypoint, for example an id the store does not know, saving does
        // nothing and no toast appears.
        val wp = waypoint ?: return
        wp.name = nameInput.text.toString().trim()
        wp.description = descInput.text.toString().trim()
        wp.sortKey = folderId
        if (isNew) {
            store.insertWaypoint(wp)
        } else {
            store.update(wp)
        }
        // The dialog may already be detached when the button callback runs, so the toast is shown
        // only while a context is still available.
        context?.let { Toast.makeText(it, R.string.saved, Toast.LENGTH_SHORT).show() }
    }
}
