/*
 * Lets the user edit a stored waypoint's name, description, map icon and one attached photo,
 * loading the waypoint by the "wpId" extra and finishing at once if it is not found. Text edits,
 * icon picks and photo changes call markDirty, and saveChanges writes everything back through
 * WaypointStore and then finishes. A picked photo flows from the chooser launcher through
 * handlePickedPhoto, which sets photoUri, tempPhotoFile and hasPhoto, shows the photo in the
 * PhotoFragment tagged "vpFrag" and loads a thumbnail into the ViewSwitcher. A newly picked photo
 * is stored only when saveChanges runs, its temp path survives recreation through the saved state,
 * and hasPhoto drives the visibility of the delete-photo menu item.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.dialog.AlertDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.MapIconPickerDialog
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.PhotoUtils
import app.layers.WaypointStore
import app.track.Waypoint
import com.miberen.mapapp.ViewPhotoFragment as PhotoFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

/**
 * Allows to edit some information about a selected <code>Waypoint</code>.
 */
class EditWaypointActivity : UnsavedChangesActivity(),
    PhotoFragment.Callback,
    TextWatcher,
    TextView.OnEditorActionListener,
    ItemPickerDialog.ResultListener {

    /**
     * ACTION_DELETE_PHOTO serves both as the options menu item id and as the confirm dialog's
     * action code, so onOptionsItemSelected, onPrepareOptionsMenu and onPositive all match on it;
     * REQUEST_CODE_PHOTO ties the chooser launch to the permission result.
     */
    companion object {
        private const val ACTION_PICK_ICON = 1
        private const val ACTION_DELETE_PHOTO = 234
        private const val REQUEST_CODE_PHOTO = 1679
    }

    private lateinit var wpMan: WaypointStore
    private lateinit var btIcon: ImageButton
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView

    private var waypoint: Waypoint? = null
    private lateinit var mapIcons: IconFactory
    /**
     * Photo picked in this session but not yet attached to the waypoint; saveChanges stores it,
     * and its path is kept across recreation under "tpPath".
     */
    private var tempPhotoFile: File? = null
    private var photoUri: Uri? = null
    /**
     * Controls whether the delete-photo menu item is shown; after changing it,
     * invalidateOptionsMenu is needed for onPrepareOptionsMenu to apply the new value.
     */
    private var hasPhoto: Boolean = false

    /**
     * Remove the photo fragment.
     */
    private fun clearPhotoFragment() {
        val f = supportFragmentManager.findFragmentByTag("vpFrag")
        // The photo state is reset only when a fragment was present; with no fragment this call
        // changes nothing.
        if (f != null) {
            supportFragmentManager.beginTransaction()
                .remove(f)
                .commit()
            photoUri = null
            hasPhoto = false
        }
    }

    /**
     * Add/show the PhotoFragment for the given Uri.
     */
    private fun showPhotoFragment(uri: Uri) {
        val f = supportFragmentManager.findFragmentByTag("vpFrag")
        // Reusing the existing fragment keeps a second one from being stacked in photo_container
        // when a new photo replaces the old one.
        if (f != null) {
            (f as PhotoFragment).loadPhoto(uri)
        } else {
            val t = supportFragmentManager.beginTransaction()
            val fragment = PhotoFragment()
            val args = Bundle()
            args.putString("photo_uri", uri.toString())
            fragment.arguments = args
            t.add(R.id.photo_container, fragment, "vpFrag")
                .commit()
        }
    }

    /**
     * Delete the photos related to the current waypoint.
     */
    private fun deletePhoto() {
        waypoint?.let { wp ->
            wpMan.deletePhotos(wp.id)
            // Child 0 of the switcher is the view without a thumbnail; loadThumbnail switches to
            // child 1.
            viewSwitcherPhoto.displayedChild = 0
            clearPhotoFragment()
            hasPhoto = false
            photoUri = null
            tempPhotoFile = null
            invalidateOptionsMenu()
            markDirty()
        }
    }

    /**
     * Take the given activity result intent, make a Uri out of it and activate
     * the photo viewer fragment
     */
    private fun handlePickedPhoto(context: Context, aData: Intent?) {
        // The result arrives asynchronously; a null result means preparation failed, and then only
        // the message, if any, is shown while the photo state stays unchanged.
        PhotoUtils.getPreparedPhotoUriAsync(context, aData, object : PhotoUtils.PreparedPhotoCallback {
            override fun onPrepared(result: Pair<Uri, File>?, message: String?) {
                AppLog.logMessage("EditWaypointDialog#onFinish result: $result")
                if (result != null) {
                    photoUri = result.first
                    tempPhotoFile = result.second
                    displayPhoto(result.first)
                    loadThumbnail(context, result.second)
                    hasPhoto = true
                    markDirty()
                } else {
                    message?.let { m -> Toast.makeText(context, m, Toast.LENGTH_LONG).show() }
                }
            }
        }, true)
    }

    /**
     * Create or re-use a PhotoFragment and load the given photo.
     */
    private fun displayPhoto(aUri: Uri) {
        showPhotoFragment(aUri)
        hasPhoto = true
        photoUri = aUri
        invalidateOptionsMenu()
    }

    private fun loadThumbnail(context: Context, imgFile: File) {
        // If no bitmap is produced, the switcher keeps its current child, so a failed thumbnail
        // leaves the previous view in place.
        PhotoUtils.getOrCreateThumbnailAsync(
            context,
            imgFile,
            thumbsPrefix = "thumb_wp_",
            thumbSize = ResourceDimens.dimensionFor(context)
        ) { bitmap ->
            if (bitmap != null) {
                ivPhotoThumb.setImageBitmap(bitmap)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    private fun launchPhotoPicker() {
        PhotoUtils.launchChooser(this, REQUEST_CODE_PHOTO, activityLauncher)
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * activity-result API requires; any result other than RESULT_OK is ignored.
     */
    private val activityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            handlePickedPhoto(this@EditWaypointActivity, result.data)
        }
    }

    /**
     * Only the delete-photo confirmation acts here; other positive actions are handled by the
     * superclass alone.
     */
    override fun onPositive(action: Int, returnData: Intent?) {
        super.onPositive(action, returnData)
        if (action == ACTION_DELETE_PHOTO) {
            deletePhoto()
        }
    }

    /**
     * Every edit of the name or description marks the screen dirty; the initial setText calls in
     * onCreate run before the listener is added, so loading the waypoint does not.
     */
    override fun afterTextChanged(s: Editable) {
        markDirty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * The icon picker dialog returns the selected symbol and the value gets set to the waypoint
     * and shown on the icon button.
     */
    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker's resultCode carries the chosen icon index, e.g. picking 5 sets wp.index to 5
        // and shows that symbol's drawable; the waypoint changes only in memory here and is
        // persisted by saveChanges.
        if (requestCode == ACTION_PICK_ICON) {
            waypoint?.let { wp ->
                wp.index = resultCode
                mapIcons.getOrCreateSymbol(wp.index)?.let { symbol ->
                    btIcon.setImageResource(symbol.drawableId)
                    // When no photo is set, any leftover photo fragment is removed.
                    if (photoUri == null)
                        clearPhotoFragment()
                }
                markDirty()
            }
        }
    }

    override fun onPhotoReady(imgView: ImageView, uri: Uri?, file: File?) {
        // The view, uri and file passed in are not used; the full-size viewer always opens
        // photoUri, and nothing happens when it is null.
        photoUri ?: return
        val i = Intent(this, ViewPhotoActivity::class.java)
        // Falls back to the generic photo title when the waypoint or its name is null.
        i.putExtra("title", waypoint?.name ?: getString(R.string.photo))
        i.putExtra("photo_uri", photoUri.toString())
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_waypoint)

        findViewById<View>(R.id.optional_panel).visibility = View.GONE
        mapIcons = IconFactory(this)
        wpMan = WaypointStore.factory.getInstance(this)

        // -1 is used only when the intent carries no extras at all.
        val wpId = intent.extras?.getLong("wpId") ?: -1

        waypoint = wpMan.findById(wpId)
        // A missing waypoint ends the activity before any view field is set up, so no later code
        // runs with uninitialised lateinit fields.
        if (waypoint == null) {
            Toast.makeText(
                this,
                getString(R.string.x_not_found, getString(R.string.waypoint)),
                Toast.LENGTH_SHORT
            )
                .show()
            finish()
            return
        }

        btIcon = findViewById<ImageButton>(R.id.bt_icon).also {
            it.setOnClickListener {
                val dlg = MapIconPickerDialog()
                val args = Bundle()
                args.putInt("action", ACTION_PICK_ICON)
                dlg.arguments = args
                DialogHelper.showInActivity(this@EditWaypointActivity, dlg)
            }
        }

        wpName = findViewById<EditText>(R.id.et_name).also {
            it.setText(waypoint?.name)
            it.addTextChangedListener(this)
        }

        wpDesc = findViewById<EditText>(R.id.et_desc).also {
            it.setText(waypoint?.description)
            it.addTextChangedListener(this)
            it.setOnEditorActionListener(this)
        }

        waypoint?.let {
            viewSwitcherPhoto = findViewById<ViewSwitcher>(R.id.viewswitcher_photo)
            // btPhoto and ivPhotoThumb are initialised only when photos are enabled; otherwise the
            // whole photo switcher is hidden.
            if (resources.getBoolean(R.bool.photos_enabled)) {
                btPhoto = findViewById<FloatingActionButton>(R.id.bt_fab).also {
                    it.setOnClickListener {
                        launchPhotoPicker()
                    }
                    it.visibility = View.VISIBLE
                }

                ivPhotoThumb = findViewById<ImageView>(R.id.iv_photo_thumb).also {
                    it.setOnClickListener {
                        launchPhotoPicker()
                    }
                }

                // Only the first stored photo is shown; its URI and hasPhoto are set here so the
                // fragment setup below and the menu pick them up.
                val photos = wpMan.findPhotos(it.id)
                if (photos.isNotEmpty()) {
                    val p = photos.first()
                    val f = File(p.fPath)
                    val uri = PhotoUtils.getFileUri(this, f)
                    loadThumbnail(this, f)
                    photoUri = uri
                    hasPhoto = true
                }
            } else {
                viewSwitcherPhoto.visibility = View.GONE
            }

            mapIcons.getOrCreateSymbol(it.index)?.let {
                btIcon.setImageResource(it.drawableId)
            }
        }

        // On first creation the photo fragment is added with rounded corners if a stored photo
        // exists; after recreation none is added here, since the fragment manager restores the
        // existing one.
        if (savedInstanceState == null) {
            val fragment = PhotoFragment()
            photoUri?.let { uri ->
                val args = Bundle()
                args.putString("photo_uri", uri.toString())
                args.putBoolean("rounded_corners", true)
                fragment.arguments = args
                supportFragmentManager.beginTransaction()
                    .add(R.id.photo_container, fragment, "vpFrag")
                    .commit()
            } ?: clearPhotoFragment()
        }

        // A photo picked but not yet saved before recreation is restored from its temp path,
        // overriding the stored photo's URI set above.
        if (savedInstanceState != null) {
            val path = savedInstanceState.getString("tpPath")
            if (path != null) {
                val f = File(path)
                val uri = PhotoUtils.getFileUri(this, f)
                loadThumbnail(this, f)
                tempPhotoFile = f
                photoUri = uri
                hasPhoto = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the unsaved pick is kept; a photo already stored is reloaded from WaypointStore in
        // onCreate.
        tempPhotoFile?.let { f ->
            outState.putString("tpPath", f.absolutePath)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.add(
            Menu.NONE,
            ACTION_DELETE_PHOTO,
            Menu.NONE,
            R.string.delete_photo
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Pressing Done on the description field saves and closes the screen; other actions fall
        // through to default handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveChanges()
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ACTION_DELETE_PHOTO -> {
                // Deletion waits for the positive button, which arrives in onPositive
                // with ACTION_DELETE_PHOTO.
                val dlg = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", getString(R.string.delete_photo))
                args.putString("msg", getString(R.string.delete_photo_confirm))
                args.putString("bt.pos.txt", getString(R.string.delete))
                args.putInt("action", ACTION_DELETE_PHOTO)
                dlg.arguments = args
                DialogHelper.showDialog(supportFragmentManager, dlg)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Shows delete-photo only while a photo is present, e.g. after a pick or when a stored
        // photo was loaded.
        menu.findItem(ACTION_DELETE_PHOTO).isVisible = hasPhoto
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The picker is relaunched only when the first permission was granted and the request was
        // the photo request.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CODE_PHOTO) {
                launchPhotoPicker()
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //nop
    }

    /**
     * The temp photo is attached before the trimmed text fields are written, and finish runs even
     * when no waypoint is loaded.
     */
    override fun saveChanges() {
        waypoint?.let { wp ->
            tempPhotoFile?.let { f -> wpMan.addPhoto(wp.id, f) }

            wp.name = wpName.text.toString().trim()
            wp.description = wpDesc.text.toString().trim()
            wpMan.update(wp)

            // Publishes the edited waypoint as the selected one before the screen closes.
            SharedState.selectedId = wp.id
            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
