/*
 * Lets the user review and save a waypoint that arrives in the launch intent under "wp", editing
 * its name, description, icon, folder and an optional photo before it is written to the
 * WaypointStore. The waypoint, the picked photo's Uri and File, and the photoPicked flag live in
 * ExportStateViewModel, so they outlive activity recreation while the views are rebuilt in
 * onCreate. A photo goes from the chooser through photoPickLauncher to PhotoUtils preparation,
 * then to the preview fragment and the thumbnail. Save, Done on the keyboard, the menu item and
 * the dialog's positive button all end in saveWaypoint, and every exit goes through finish, which
 * clears the ViewModel.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

import app.dialog.AlertDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.MapIconPickerDialog
import app.geo.DialogHelper
import app.geo.PhotoUtils
import app.layers.WaypointStore
import app.track.BrowseItem
import app.track.Waypoint

import com.miberen.mapapp.ui.ItemAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import java.io.File

class AddWaypointFromMapActivity : BaseActivity(), TextView.OnEditorActionListener, ItemPickerDialog.ResultListener,
    AlertDialogFragment.Callback {

    private lateinit var btIcon: ImageButton
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var tvCoords: TextView
    private lateinit var etName: TextInputEditText
    private lateinit var etDesc: TextInputEditText
    private lateinit var folderParent: View
    private lateinit var folderSpinner: Spinner
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btSave: FloatingActionButton

    private lateinit var mapIcons: IconFactory
    private lateinit var wpMan: WaypointStore

    /**
     * Holds the editing state; because viewModels() keeps it across configuration changes, the
     * waypoint is only read from the intent on a fresh start.
     */
    private val viewModel: ExportStateViewModel by viewModels()

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires; cancelled picks are ignored.
     */
    private val photoPickLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            handlePickedPhoto(this, it.data)
        }
    }

    /**
     * Back goes through the same discard-or-save prompt as Up instead of closing at once.
     */
    override fun onBackPressed() {
        navigateUp()
    }

    override fun navigateUp() {
        // The positive button is labelled Save and lands in onPositive, and the negative button
        // lands in onNegative, which finishes without saving.
        val dlg = AlertDialogFragment()
        val args = Bundle().apply {
            putString("title", getString(R.string.cancel))
            putString("msg", getString(R.string.discard_changes_q))
            putString("bt.pos.txt", getString(R.string.save))
            putString("bt.neg.txt", getString(R.string.no))
        }
        dlg.arguments = args
        DialogHelper.showInActivity(this, dlg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the ViewModel already holds the waypoint with any changed icon or folder,
        // so rereading the extra would overwrite those edits; a missing extra on a fresh start
        // throws.
        if (savedInstanceState == null) {
            val wp = intent.getParcelableExtra<Waypoint>("wp") ?: throw IllegalStateException("")
            viewModel.waypoint = wp
        }

        wpMan = WaypointStore.factory.get(this)

        setContentView(R.layout.add_wp_from_map_activity)
        findViewById<View>(R.id.fl_edt).visibility = View.GONE

        mapIcons = IconFactory(this)
        btIcon = findViewById(R.id.bt_icon)
        btIcon.setOnClickListener {
            // the picked icon comes back through onDialogResult with request code 453
            val dlg = MapIconPickerDialog()
            dlg.arguments = Bundle().apply {
                putInt("action", 453)
            }
            DialogHelper.showInActivity(this, dlg)
        }
        btPhoto = findViewById(R.id.bt_fab)
        btPhoto.setOnClickListener {
            pickPhoto()
        }
        btPhoto.visibility = View.VISIBLE

        tvCoords = findViewById(R.id.tv_coords)
        ivPhotoThumb = findViewById(R.id.iv_photo_thumb)
        ivPhotoThumb.setOnClickListener {
            pickPhoto()
        }
        viewSwitcherPhoto = findViewById(R.id.viewswitcher_photo)

        etName = findViewById(R.id.wp_name)
        etDesc = findViewById(R.id.wp_desc)
        etDesc.setOnEditorActionListener(this)

        // Fills the fields from the ViewModel's waypoint; if it is null, the fields stay empty and
        // saveWaypoint later just finishes.
        viewModel.waypoint?.let { wp ->
            val coordFormatter = CoordFormatFactory.fromDefaultPreferences(this)
            tvCoords.text = coordFormatter.formatPoint(wp)

            etName.setText(wp.name)
            etDesc.setText(wp.description)
            mapIcons.getOrCreateSymbol(wp.index)?.let { sym ->
                btIcon.setImageResource(sym.drawableId)
            }
        }

        folderParent = findViewById(R.id.folder_parent)
        folderSpinner = findViewById(R.id.spinner_folder)

        // the folder chooser is only shown when there are folders
        BrowseItem.buildList(wpMan).let { folders ->
            if (folders.isNotEmpty()) {
                // Each selection writes the spinner's row id into the waypoint's sortKey.
                folderSpinner.adapter =
                    ItemAdapter(this, folders, android.R.layout.simple_spinner_dropdown_item)
                folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        viewModel.waypoint?.sortKey = id
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // ignore
                    }
                }
                folderParent.visibility = View.VISIBLE
            }
        }

        btSave = findViewById(R.id.fab_save)
        btSave.visibility = View.VISIBLE
        btSave.setOnClickListener {
            saveWaypoint()
        }
    }

    private fun handlePickedPhoto(context: Context, intent: Intent?) {
        // Preparation is asynchronous; a null pair with a message shows it as a toast, and a null
        // pair with no message does nothing.
        PhotoUtils.getPreparedPhotoUriAsync(context, intent, object : PhotoUtils.PreparedPhotoCallback {
            override fun onPrepared(pair: Pair<Uri, File>?, msg: String?) {
                if (pair != null) {
                    viewModel.uri = pair.first
                    viewModel.file = pair.second
                    handlePhotoUri(pair.first)
                    showThumbnail(context, pair.second)

                    viewModel.photoPicked = true
                } else if (msg != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }

        }, normalize = true)
    }


    private fun handlePhotoUri(uri: Uri) {
        // Reuses the preview fragment when one is already attached, so picking again after
        // recreation does not stack a second fragment.
        showPhotoFragment(uri)

        viewModel.photoPicked = true
        viewModel.uri = uri
    }

    private fun showPhotoFragment(uri: Uri) {
        val fm = supportFragmentManager
        val tag = "vpFrag"
        // The fragment found under this tag is cast to ViewPhotoFragment, so the tag must only be
        // used for that fragment.
        val vpFrag = fm.findFragmentByTag(tag)
        if (vpFrag != null) {
            (vpFrag as ViewPhotoFragment).loadPhoto(uri)
        } else {
            fm.beginTransaction()
                .add(R.id.l2, ViewPhotoFragment().apply {
                    arguments = Bundle().apply {
                        putString("photo_uri", uri.toString())
                        putBoolean("rounded_corners", true)
                    }
                }, tag)
                .commit()
        }
    }

    /**
     * Nothing changes if no bitmap is produced; otherwise the thumbnail is set and the switcher
     * moves to its second child.
     */
    private fun showThumbnail(context: Context, file: File) {
        PhotoUtils.getOrCreateThumbnailAsync(
            context,
            file,
            "thumb_wp_",
            ResourceDimens.dimensionFor(context)
        ) { bmp ->
            bmp?.let {
                ivPhotoThumb.setImageBitmap(it)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    private fun pickPhoto() {
        // The same request code is checked in onRequestPermissionsResult, so a granted permission
        // reopens the chooser.
        val reqCode = 234
        PhotoUtils.launchChooser(this, reqCode, photoPickLauncher)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            // Pressing Done on the description field saves straight away and consumes the action.
            EditorInfo.IME_ACTION_DONE -> {
                saveWaypoint()
                true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.save)
            .setIcon(R.drawable.ic_done_white_24dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item id 1 is the save item added in onCreateOptionsMenu.
        return if (item.itemId == 1) {
            saveWaypoint()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; denied or empty results do nothing.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                234 -> pickPhoto()
            }
        }
    }

    private fun saveWaypoint() {
        viewModel.waypoint?.let { w ->
            w.name = etName.text.toString().trim()
            w.description = etDesc.text.toString().trim()
            // The name and description are trimmed first, so " Peak " is stored as "Peak"; the id
            // returned here keys the photo and is stored in SharedState.lastTileId.
            val wpId = wpMan.insertWaypoint(w)

            // A photo is attached only when preparation produced a file; a Uri alone is not saved.
            viewModel.file?.let { file ->
                wpMan.addPhoto(wpId, file)
            }

            SharedState.lastTileId = wpId

            val msg = getString(R.string.wp_saved_input_id, w.name)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        // The activity closes even when there was no waypoint to save.
        finish()
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 453) {
            // The icon picker's resultCode is taken as the waypoint's icon index and the button
            // image is refreshed from it.
            viewModel.waypoint?.let { w ->
                w.index = resultCode
                mapIcons.getOrCreateSymbol(w.index)?.let { sym ->
                    btIcon.setImageResource(sym.drawableId)
                }
            }
        }
    }

    /**
     * Reached from the discard prompt's Save button.
     */
    override fun onPositive(requestCode: Int, data: Intent?) {
        saveWaypoint()
    }

    override fun onNegative(requestCode: Int, data: Intent?) {
        finish()
    }

    override fun onNeutral(requestCode: Int) {
        // not used..
    }

    override fun onDismissed(requestCode: Int) {
        // not used..
    }

    /**
     * Every exit path, saving or not, clears the shared ViewModel state before closing.
     */
    override fun finish() {
        viewModel.clear()
        super.finish()
    }

    companion object
}
