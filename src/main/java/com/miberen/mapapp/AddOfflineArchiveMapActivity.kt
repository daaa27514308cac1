package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.asynctask.ProgressTask
import app.dialog.AlertDialogFragment
import app.track.BoundingBox
import app.track.GeoPoint
import app.layers.LayerManager
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.ScreenUtils
import app.geo.ViewAnimations
import app.geo.getErrorMessage
import app.geo.AppLog.logError as logme
import java.io.File
import kotlin.math.min

/**
 * Activity to add new offline-archives.
 */
class AddOfflineArchiveMapActivity : BaseActivity(), AlertDialogFragment.Callback {

    private var archiveFile: File? = null
    private var cacheInfo: OfflineArchiveTileCacheInfo? = null

    private lateinit var tvPath: TextView
    private lateinit var tvErr: TextView
    private lateinit var etLabel: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private lateinit var groupPreview: View

    private var valid = false
    private var archiveInfo: TileSourceBase? = null

    /**
     * Determines the bounds of the archive in the background and shows them in the map preview.
     */
    @SuppressLint("StaticFieldLeak")
    internal class SaveArchiveTask(
        private val tileSource: TileSourceBase,
        private val activity: AddOfflineArchiveMapActivity,
        private val file: File,
        private val layer: OfflineArchiveTileCacheInfo
    ) :
        AsyncTask<Void, Void, BoundingBox?>() {

        /**
         * doInBackground fills this point and onPostExecute reads it. AsyncTask runs onPostExecute
         * after doInBackground has finished, so the value is complete by then.
         */
        private val center: GeoPoint = GeoPoint()

        private var error: Exception? = null

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to [AsyncTask.execute]
         * by the caller of this task.
         *
         *
         * This method can call [AsyncTask.publishProgress] to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         *
         * @return A result, defined by the subclass of this task.
         *
         * @see AsyncTask.onPreExecute
         * @see AsyncTask.onPostExecute
         * @see AsyncTask.publishProgress
         */
        override fun doInBackground(vararg params: Void?): BoundingBox? {
            // A null result only comes from the catch branch, because the bounds fall back to a
            // box from the factory.
            return try {
                (tileSource.bounds ?: BoundingBox.FACTORY.create()).apply {
                    getCenter(center)
                }
            } catch (e: Exception) {
                // Kept so onPostExecute can tell the user why no bounds were returned.
                error = e
                null
            }
        }

        /**
         * [Runs on the UI thread] Contrary to [.onCancelled] this
         * method won't be invoked if the task was cancelled.
         *
         * @param boundingBox The result of the operation computed by {@link .doInBackground}.
         *
         * @see .onPreExecute
         * @see .doInBackground
         * @see .onCancelled(Object)
         */
        override fun onPostExecute(boundingBox: BoundingBox?) {
            super.onPostExecute(boundingBox)

            if (boundingBox != null) {

                activity.showPreviewGroup()

                val cacheRootDir = StorageHelper.getCacheRootDir(activity)
                val now = System.currentTimeMillis().toString()
                val cpConfig = OobTileLayer.CachePackConfig(
                    file.absolutePath, boundingBox, now, null,
                    zoomFrom = tileSource.getItemId(),
                    zoomTo = tileSource.getIndex()
                )
                // The layer's maximum zoom is read below, after this pack has been attached.
                layer.addCachePack(activity, cpConfig, null)
                val mapSideLengthInPx = activity.resources.getDimensionPixelSize(R.dimen.map_item_side_length)
                val maxZoom = layer.maxZoom
                // A priority other than -1 is used directly as the preview zoom; -1 means the zoom
                // is derived from the bounds.
                val zoom = if (tileSource.getPriority() != -1) {
                    tileSource.getPriority()
                } else {
                    // The preview zoom is never above the layer's maximum zoom. If the layer's max
                    // zoom is 14 and the zoom that fits the box is 11, min(14, 12) gives 12. If
                    // the max zoom is 8, the max zoom, 8, is used.
                    min(maxZoom, GeoMath.zoomForBox(boundingBox, mapSideLengthInPx, mapSideLengthInPx, 1.0f, 20, 256) + 1)
                }
                TileMapPreviewFragment.MapInitConfig(layer, center.latitude, center.longitude, zoom, true, true, true).apply {
                    showMapToggle = false
                    cacheDir = cacheRootDir
                }.also {
                    activity.mapPreviewFragment.applyConfig(activity, it)
                }

            } else {
                error?.also {
                    DialogHelper.newTitledDialog(
                        activity.getString(R.string.error),
                        it.getErrorMessage(activity)
                    ).apply {
                        // Action code 4711 ties this dialog to onPositive, which then closes the
                        // activity.
                        arguments?.putInt("action", 4711)
                    }.also {
                        DialogHelper.showInActivity(activity, it)
                    }
                }
            }
        }
    }

    private fun createArchive(file: File, layer: OfflineArchiveTileCacheInfo, tileSource: TileSourceBase) {
        SaveArchiveTask(tileSource, this, file, layer).execute()
    }

    private fun showPreviewGroup() {
        ViewAnimations.animateShow(groupPreview)
    }

    /**
     * Save the archive to the layer database
     */
    private fun saveArchive() {
        // The label is read here on the UI thread, because the background task must not touch
        // views.
        val label = etLabel.text.toString().trim()

        object : ProgressTask<Void, Void, LayerManager.LayerInfo?>(this@AddOfflineArchiveMapActivity) {
            override fun doInBackground(vararg params: Void?): LayerManager.LayerInfo? {
                // Fields are checked again in the background. Any missing piece yields null, and
                // onPostExecute then keeps the activity open without a message.
                val ai = cacheInfo ?: return null
                val af = archiveFile ?: return null
                val archiveInfo = archiveInfo ?: return null

                // The file may have been removed since it was shown.
                if (!af.exists()) return null

                if (!archiveInfo.overlayData.isSuccessful) return null

                val layerMgr = LayerManager.holder.get(this@AddOfflineArchiveMapActivity.applicationContext)

                return layerMgr.insertVectorMapLayer(
                    ai,
                    af,
                    label,
                    null,
                    archiveInfo.bounds,
                    archiveInfo.getItemId(),
                    archiveInfo.getIndex(),
                    null,
                    true
                )
            }

            override fun onPostExecute(result: LayerManager.LayerInfo?) {
                super.onPostExecute(result)
                ScreenUtils.setOrientationLock(this@AddOfflineArchiveMapActivity, false)

                if (result != null) {
                    val ctx = this@AddOfflineArchiveMapActivity.applicationContext
                    val infoPack = TileMapActivity.LayerInfo.factory.create(ctx, result)
                    // The new layer is handed to TileMapActivity before this activity closes.
                    TileMapActivity.dispatch(infoPack)
                    finish()
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // Orientation is locked for the duration of the insert. onPostExecute releases it
                // on success and on failure, so a rotation cannot recreate the activity mid-task.
                ScreenUtils.setOrientationLock(this@AddOfflineArchiveMapActivity, true)
            }

        }.execute()
    }

    /**
     * Tries to show the archive specified by the given file.
     *
     * @param file - The archive file
     */
    private fun showArchive(file: File, oobTileLayer: OfflineArchiveTileCacheInfo) {
        tvPath.apply {
            text = file.absolutePath
        }

        val ctx = applicationContext
        val specifics = ActivityHelper.getSpecifics(ctx)
        // oobTileLayer must also be a UserAddedLayer, otherwise this cast throws.
        val tileSource = (oobTileLayer as UserAddedLayer).openMapFile(ctx, file, specifics.getDataStore(ctx))

        val od = tileSource.overlayData
        // On failure the function returns before cacheInfo, archiveFile and archiveInfo are set,
        // so a later save would find them null and return without inserting.
        if (!od.isSuccessful) {
            tvErr.text = od.errMsg
            tvErr.visibility = View.VISIBLE
            etLabel.isEnabled = false
            // valid drives the enabled state of the save item in onPrepareOptionsMenu, so the menu
            // must be invalidated on both paths.
            valid = false
            invalidateOptionsMenu()
            return
        } else {
            valid = true
            invalidateOptionsMenu()
        }

        cacheInfo = oobTileLayer
        archiveFile = file

        tileSource.getDescription()?.also {
            etLabel.setText(it)
        }

        // itemId and index are shown as min and max zoom; SaveArchiveTask passes the same two
        // values as zoomFrom and zoomTo.
        val minZoom = tileSource.getItemId()
        val maxZoom = tileSource.getIndex()

        etMinZoom.setText(minZoom.toString())
        etMaxZoom.setText(maxZoom.toString())

        archiveInfo = tileSource
        // The bounds are looked up in the background; the preview fills in when SaveArchiveTask
        // finishes.
        createArchive(file, oobTileLayer, tileSource)
    }

    /**
     * [AlertDialogFragment.Callback] on positive button click.
     */
    override fun onPositive(actionCode: Int, data: Intent?) {
        // 4711 is set only on the error dialog from SaveArchiveTask, so confirming it ends this
        // activity.
        if (actionCode == 4711) {
            finish()
        }
    }

    /**
     * [AlertDialogFragment.Callback] on negative button click.
     */
    override fun onNegative(actionCode: Int, data: Intent?) {
    }

    /**
     * [AlertDialogFragment.Callback] interface - dismissed
     */
    override fun onDismissed(actionCode: Int) {
    }

    /**
     * [AlertDialogFragment.Callback] interface - neutral button click.
     */
    override fun onNeutral(actionCode: Int) {

    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The soft keyboard starts hidden, although etLabel is editable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_add_oob_map)

        var clazz: Class<out OfflineArchiveTileCacheInfo>? = null
        intent?.apply {
            if (hasExtra("fpath")) {
                // When the "fpath" extra is present, it must hold a non-null string, or this
                // throws.
                archiveFile = File(getStringExtra("fpath")!!)
            }
            if (hasExtra("tc_classname")) {
                clazz = getStringExtra("tc_classname")?.let {
                    try {
                        // A name that cannot be found leaves clazz null, which ends the activity
                        // below.
                        Class.forName(it) as Class<out OfflineArchiveTileCacheInfo>
                    } catch (e: ClassNotFoundException) {
                        logme(e)
                        null
                    }
                }
            }
        }

        val specifics = ActivityHelper.getSpecifics(this)

        // This local shadows the cacheInfo field. The field is set only in showArchive, after the
        // archive opened successfully.
        var cacheInfo: OfflineArchiveTileCacheInfo? = null
        clazz?.apply {
            try {
                // Instantiation failures are only logged; cacheInfo then stays null and the
                // activity finishes with the toast.
                cacheInfo = specifics.instantiateLayer(this) as OfflineArchiveTileCacheInfo
            } catch (e: IllegalAccessException) {
                logme(e)
            } catch (e: InstantiationException) {
                logme(e)
            }

        }

        tvPath = findViewById(R.id.tv_path)
        tvErr = findViewById(R.id.tv_error)
        etLabel = findViewById(R.id.et_label)
        findViewById<View>(R.id.scale_group).apply {
            visibility = View.GONE
        }
        etMinZoom = findViewById(R.id.et_min_zoom)
        // The zoom fields are for display only and cannot take focus by touch.
        etMinZoom.isFocusableInTouchMode = false
        etMaxZoom = findViewById(R.id.et_max_zoom)
        // Same display-only setting as the minimum zoom field.
        etMaxZoom.isFocusableInTouchMode = false

        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_frag) as TileMapPreviewFragment
        groupPreview = findViewById(R.id.group_preview)
        findViewById<View>(R.id.progressbar).apply {
            visibility = View.GONE
        }

        val file = archiveFile
        // A missing file, or a layer that could not be created, ends the activity with the same
        // toast.
        if (file != null && file.exists() && cacheInfo != null) {
            showArchive(file, cacheInfo!!)
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     *
     *
     * This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * [.onPrepareOptionsMenu].
     *
     *
     * The default implementation populates the menu with standard system
     * menu items.  These are placed in the [Menu.CATEGORY_SYSTEM] group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     *
     *
     * You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     *
     *
     * When you add items to the menu, you can implement the Activity's
     * [.onOptionsItemSelected] method to handle them there.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     *
     * @see .onPrepareOptionsMenu
     *
     * @see .onOptionsItemSelected
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 must match the ids checked in onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(0, 1, 0, R.string.save)
            .setIcon(R.drawable.ic_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     *
     *
     * Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     *
     * @see .onCreateOptionsMenu
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                saveArchive()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     *
     *
     * The default implementation updates the system menu items based on the
     * activity's state.  Deriving classes should always call through to the
     * base class implementation.
     *
     * @param menu The options menu as last shown or first initialized by
     * onCreateOptionsMenu().
     *
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     *
     * @see .onCreateOptionsMenu
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.apply {
            // Enabled only after showArchive has opened a readable archive.
            isEnabled = valid
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * This method is called after [.onStart] when the activity is
     * being re-initialized from a previously saved state, given here in
     * `savedInstanceState`.  Most implementations will simply use [.onCreate]
     * to restore their state, but it is sometimes convenient to do it here
     * after all of the initialization has been done or to allow subclasses to
     * decide whether to use your default implementation.  The default
     * implementation of this method performs a restore of any view state that
     * had previously been frozen by [.onSaveInstanceState].
     *
     *
     * This method is called between [.onStart] and
     * [.onPostCreate].
     *
     * @param savedInstanceState the data most recently supplied in [.onSaveInstanceState].
     *
     * @see .onCreate
     *
     * @see .onPostCreate
     *
     * @see .onResume
     *
     * @see .onSaveInstanceState
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("vctr.map.fpath")) {
            File(savedInstanceState.getString("vctr.map.fpath")!!).exists()
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in [.onCreate] or
     * [.onRestoreInstanceState] (the [Bundle] populated by this method
     * will be passed to both).
     *
     *
     * This method is called before an activity may be killed so that when it
     * comes back some time in the future it can restore its state.  For example,
     * if activity B is launched in front of activity A, and at some point activity
     * A is killed to reclaim resources, activity A will have a chance to save the
     * current state of its user interface via this method so that when the user
     * returns to activity A, the state of the user interface can be restored
     * via [.onCreate] or [.onRestoreInstanceState].
     *
     *
     * Do not confuse this method with activity lifecycle callbacks such as [.onPause], which is always called when an activity is being placed
     * in the background or on its way to destruction, or [.onStop] which
     * is called before destruction.  One example of when [.onPause] and
     * [.onStop] is called and not this method is when a user navigates back
     * from activity B to activity A: there is no need to call [.onSaveInstanceState]
     * on B because that particular instance will never be restored, so the
     * system avoids calling it.  An example when [.onPause] is called and
     * not [.onSaveInstanceState] is when activity B is launched in front of activity A:
     * the system may avoid calling [.onSaveInstanceState] on activity A if it isn't
     * killed during the lifetime of B since the state of the user interface of
     * A will stay intact.
     *
     *
     * The default implementation takes care of most of the UI per-instance
     * state for you by calling [View.onSaveInstanceState] on each
     * view in the hierarchy that has an id, and by saving the id of the currently
     * focused view (all of which is restored by the default implementation of
     * [.onRestoreInstanceState]).  If you override this method to save additional
     * information not captured by each individual view, you will likely want to
     * call through to the default implementation, otherwise be prepared to save
     * all of the state of each view yourself.
     *
     *
     * If called, this method will occur before [.onStop].  There are
     * no guarantees about whether it will occur before or after [.onPause].
     *
     * @param outState Bundle in which to place your saved state.
     *
     * @see .onCreate
     * @see .onRestoreInstanceState
     * @see .onPause
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        archiveFile?.apply {
            // The path is stored under "vctr.map.fpath", the key read back in
            // onRestoreInstanceState.
            outState.putString("vctr.map.fpath", absolutePath)
        }
    }

}
