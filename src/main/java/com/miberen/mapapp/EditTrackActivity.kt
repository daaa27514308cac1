/*
 * Lets the user edit the name, activity and description of a stored track whose id arrives as the
 * "trackId" intent extra. onCreate loads the track and closes with an error toast if the extra is
 * missing or no track is found. It then fills the fields and offers known activities as
 * suggestions. Later edits mark the screen dirty, and saveChanges trims the three fields, writes
 * them back through the repository and finishes. Pressing Done on the description keyboard
 * triggers a save.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.layers.TrackRepository
import app.track.Route2

/**
 * Edit a recorded track.
 *
 */
class EditTrackActivity : UnsavedChangesActivity(), TextWatcher, TextView.OnEditorActionListener {

    private lateinit var trackMan: TrackRepository
    /**
     * Null only until onCreate loads it; onCreate finishes early if it stays null.
     */
    private var track: Route2? = null
    private lateinit var trackName: EditText
    private lateinit var trackActivity: AutoCompleteTextView
    private lateinit var trackDesc: EditText

    private fun finishWithError() {
        Toast.makeText(this, getString(R.string.error_with_arg, getString(R.string.track)), Toast.LENGTH_SHORT)
            .show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_track)

        trackName = findViewById(R.id.wp_name)
        trackActivity = findViewById(R.id.wp_activity)
        trackDesc = findViewById(R.id.wp_desc)
        trackDesc.setOnEditorActionListener(this)

        trackMan = TrackRepository.getInstance(this)

        if (intent.hasExtra("trackId")) {
            // The -1 default is never used because hasExtra has already confirmed the key.
            val trackID = intent.getLongExtra("trackId", -1L)
            track = trackMan.findTrackInfo(trackID)
        } else {
            finishWithError()
            return
        }

        if (track == null) {
            finishWithError()
            return
        }
        val actArray = trackMan.queryActivities()
        // With no stored activities no adapter is set, so the field takes free text without
        // suggestions.
        if (!actArray.isEmpty()) {
            trackActivity.setAdapter(ArrayAdapter(this, R.layout.dropdown_item, actArray))
        }

        trackName.setText(track!!.name)
        trackActivity.setText(track!!.activity)
        trackDesc.setText(track!!.description)
        trackDesc.setOnEditorActionListener(this)

        // Watchers are attached after setText so filling in the stored values does not call
        // markDirty.
        trackName.addTextChangedListener(this)
        trackActivity.addTextChangedListener(this)
        trackDesc.addTextChangedListener(this)
    }

    override fun saveChanges() {
        track?.apply {
            name = trackName.text.toString().trim()
            description = trackDesc.text.toString().trim()
            activity = trackActivity.text.toString().trim()
            trackMan.updateTrackInfo(this)

            Toast.makeText(this@EditTrackActivity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        }

        // Runs even when track is null, so the screen closes either way.
        finish()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // unused here
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // unused here
    }

    override fun afterTextChanged(s: Editable) {
        markDirty()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Other actions return false so the keyboard's default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveChanges()
            return true
        }

        return false
    }
}
