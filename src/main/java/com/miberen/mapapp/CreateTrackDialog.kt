/*
 * Dialog that collects a name, activity and description for a new track and hands them to a
 * TrackingControlActivity host. Activity suggestions and folders come from the TrackRepository.
 * The folder chosen in the spinner is stored in selectedFolderId. The default name is formatted
 * from the latest recorded point time. Saving happens through the positive button or the
 * keyboard's done action on the description field. Discard calls back into the host unless the
 * arguments hide that button.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ui.ItemAdapter
import app.track.BrowseItem
import app.layers.TrackRepository
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.IntArrayCodec

class CreateTrackDialog : DialogFragment(), TextView.OnEditorActionListener {

    companion object {}

    private lateinit var nameInput: EditText
    private lateinit var activityInput: AutoCompleteTextView
    private lateinit var descInput: EditText

    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View
    /**
     * Stays -1 when no folders exist or nothing has been selected, and is passed to the host
     * as-is.
     */
    private var selectedFolderId = -1L

    /**
     * Uses the maximum point time from the repository when it is above 0, so the name matches when
     * the last point was recorded. A time of 0 or less, or any exception, which is logged, falls
     * back to the current time.
     */
    private fun defaultName(trackMan: TrackRepository): String {
        try {
            val latestTime = trackMan.aggregatePointTimes(IntArrayCodec.Bound.MAX)
            if (latestTime > 0) {
                return DateFormatter.formatDateTime(latestTime)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return DateFormatter.formatDateTime(System.currentTimeMillis())
    }

    private fun saveTrack() {
        // Only a TrackingControlActivity host can save. Any other host gets a "save failed" toast,
        // and the entered values are dropped.
        activity.let { host ->
            if (host is TrackingControlActivity) {
                val name = nameInput.text.toString()
                val act = activityInput.text.toString()
                val desc = descInput.text.toString()

                host.saveNewTrack(name, act, desc, selectedFolderId)
                dialog.let {
                    it?.dismiss()
                }
            } else {
                Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)

        val inflater = act.layoutInflater
        val view = inflater.inflate(R.layout.dlg_save_track, null)
        nameInput = view.findViewById(R.id.et_name)
        activityInput = view.findViewById(R.id.actv_activity)
        descInput = view.findViewById(R.id.et_desc)
        descInput.setOnEditorActionListener(this)

        val ctx = requireContext()
        val trackMan = TrackRepository.getInstance(ctx)

        val activities = trackMan.queryActivities()
        if (activities.isNotEmpty()) {
            // Suggestions are attached only when at least one activity is known; otherwise the
            // field has no adapter.
            activityInput.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_dropdown_item_1line, activities))
        }

        folderSpinner = view.findViewById(R.id.spinner_folder)
        folderGroup = view.findViewById(R.id.folder_parent)
        val folders = BrowseItem.buildList(trackMan)
        if (folders.isNotEmpty()) {
            val adapter = ItemAdapter(ctx, folders, android.R.layout.simple_spinner_item)
            folderSpinner.adapter = adapter
            // Stores the adapter id of the selected item, not its position, as the folder id.
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    selectedFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            }
            // The folder row is made visible only when folders exist.
            folderGroup.visibility = View.VISIBLE
        }

        val name = defaultName(trackMan)
        nameInput.setText(name)
        // Selecting the default name lets typing replace it in one step.
        nameInput.selectAll()
        nameInput.requestFocus()


        builder.setView(view)

        builder.setPositiveButton(R.string.save) { _, _ ->
            saveTrack()
        }

        arguments.let {
            // The discard button is shown when there are no arguments or "hide_dscrd_bt" is false;
            // it calls saveTrackDialog on the host only when the host is a
            // TrackingControlActivity.
            if (it == null || !it.getBoolean("hide_dscrd_bt", false)) {
                builder.setNegativeButton(R.string.discard) { _, _ ->
                    if (act is TrackingControlActivity) {
                        act.saveTrackDialog()
                    }
                }
            }
        }

        return builder.create()
    }


    override fun onEditorAction(tv: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the done action saves and consumes the event; other actions return false so the
        // default handling runs.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            true
        } else
            false
    }
}
