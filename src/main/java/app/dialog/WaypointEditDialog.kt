/*
 * Edits the name, activity and description of a track record loaded from TrackRepository, using
 * the id given in the arguments. onCreate loads the record and onCreateDialog fills the form and
 * attaches this class as the text watcher. save then trims the texts, writes them back through the
 * repository and sends them to the target fragment. Save starts disabled and the first edit
 * enables it.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import app.layers.TrackRepository
import app.track.Route2

class WaypointEditDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    private lateinit var trackMan: TrackRepository

    private var waypoint: Route2? = null

    private lateinit var etName: EditText
    private lateinit var etActivity: AutoCompleteTextView
    private lateinit var etDesc: EditText

    private lateinit var btSave: Button

    private var focusField = FCSD_NAME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        trackMan = TrackRepository.getInstance(ctx)
        // Without arguments nothing is loaded, waypoint stays null and save only dismisses. With
        // arguments but no track id, the dialog fails here. A null result from findTrackInfo
        // leaves the fields empty.
        arguments?.let { args ->
            if (!args.containsKey(ARG_TRACK_ID)) {
                throw IllegalStateException("Missing arguments!")
            }
            val trackId = args.getLong(ARG_TRACK_ID)
            waypoint = trackMan.findTrackInfo(trackId)

            if (args.containsKey(ARG_FOCUS_FORM_FIELD)) {
                focusField = args.getInt(ARG_FOCUS_FORM_FIELD)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)
        val layout = act.layoutInflater.inflate(R.layout.dlg_edit_waypoint, null)

        etName = layout.findViewById(R.id.wp_name)
        etActivity = layout.findViewById(R.id.wp_activity)
        etDesc = layout.findViewById(R.id.wp_desc)

        // The fields are filled before the watchers are attached below, so the prefilled text does
        // not count as an edit.
        etName.setText(waypoint?.name)
        etActivity.setText(waypoint?.activity)
        etDesc.setText(waypoint?.description)

        etName.addTextChangedListener(this)
        etActivity.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)
        etDesc.setOnEditorActionListener(this)

        // The activity field gets suggestions only when the repository returns existing
        // activities; otherwise it is plain text.
        val acts = trackMan.queryActivities()
        if (acts.isNotEmpty()) {
            val ata = ArrayAdapter(requireContext(), R.layout.autocomplete_list_item, acts)
            etActivity.setAdapter(ata)
        }

        builder.setView(layout)

        builder.setPositiveButton(R.string.save) { _, _ ->
            save()
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            // The button exists only once the dialog is shown, so btSave is assigned here and
            // afterTextChanged checks that it is initialized.
            btSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btSave.isEnabled = false

            // FCSD_NAME only selects its text without requesting focus, and an unmatched value
            // does nothing.
            when (focusField) {
                FCSD_NAME -> {
                    etName.selectAll()
                }
                FCSD_DESC -> {
                    etDesc.selectAll()
                    etDesc.requestFocus()
                }
                FCSD_ACTIVITY -> {
                    etActivity.selectAll()
                    etActivity.requestFocus()
                }
            }
        }

        return dialog
    }

    /**
     * Called by both the Save button and the Done key on the description field. It dismisses the
     * dialog even when no record was loaded.
     */
    private fun save() {
        val wp = waypoint
        if (wp != null) {
            val name = etName.text.toString().trim()
            wp.name = name

            val desc = etDesc.text.toString().trim()
            wp.description = desc

            val activity = etActivity.text.toString().trim()
            wp.activity = activity

            trackMan.updateTrackInfo(wp)

            Toast.makeText(this.activity, R.string.saved, Toast.LENGTH_SHORT).show()

            // The target fragment receives the values as name, desc and activity extras under
            // targetRequestCode. Without a target, only the repository is updated.
            val target = targetFragment
            if (target != null) {
                val data = Intent()
                data.putExtra("name", name)
                data.putExtra("desc", desc)
                data.putExtra("activity", activity)

                target.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
            }
        }
        dialog?.dismiss()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done saves. Returning false for any other action leaves that action to the field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
            return true
        }
        return false
    }

    override fun afterTextChanged(s: Editable) {
        // Any edit enables Save, and Save is never disabled again, even if the text is changed
        // back.
        if (::btSave.isInitialized) {
            btSave.isEnabled = true
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    companion object {
        // text focus constants
        const val FCSD_NAME = 0
        const val FCSD_DESC = 1
        const val FCSD_ACTIVITY = 2

        const val ARG_TRACK_ID = "track_id"
        const val ARG_FOCUS_FORM_FIELD = "fcsd"
    }

}
