/*
 * Lets the user define an online tiled map layer, test it by downloading one tile, preview it and
 * save it. The fields can be typed in by hand, or filled from a layer list that loadLayerList
 * fetches and parseLayerList turns into a picker. The test button runs submitForm, which checks
 * the fields and builds layerInfo; UrlCheckTask then downloads one tile URL built by buildTileUrl
 * and sets testPassed from the outcome. The fields layerInfo, testPassed, bbox and selectedLayer
 * are shared by the form, the dialog callbacks, the background task and the menu. Saving is
 * offered only after a test has passed for the current layerInfo, so submitForm has to run before
 * saveLayer.
 */
package wizard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.asynctask.ProgressTask
import app.dialog.AlertDialogFragment
import app.dialog.AlertWebViewDialogFragment
import app.dialog.ItemPickerDialog
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.JsonUtils
import app.geo.NetworkUtils
import app.geo.setErrorIfEmpty
import app.layers.LayerManager
import app.track.BoundingBox

import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.R
import com.miberen.mapapp.SpecifyBBoxOnMapDialogFragment
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.miberen.tilemapview.tcs.CustomTileCacheInfo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONException
import org.json.JSONObject

/**
 * Results come back through three callback routes: list picks arrive in onDialogResult, alert
 * buttons in onPositive and the other three callbacks, and map boxes in onBboxSelected. Each route
 * is told apart by the request codes in the companion object.
 */
class AddTiledOnlineLayerFragment : Fragment(), ItemPickerDialog.ResultListener,
    AlertDialogFragment.Callback, SpecifyBBoxOnMapDialogFragment.SpecifyBBoxCallback {

    private lateinit var scrollView: ScrollView
    private lateinit var etBaseUrl: EditText
    private lateinit var etLayerName: EditText
    private lateinit var etUrlSuffix: EditText
    private lateinit var etLocalCache: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var spUrlScheme: Spinner
    private lateinit var spImgExt: Spinner
    private lateinit var cbOverlay: CheckBox
    private lateinit var cbCache: CheckBox
    /**
     * Besides its click action, the button's selected state records whether the last test passed,
     * and that state decides what a tap does.
     */
    private lateinit var btTest: FloatingActionButton
    private lateinit var tvBBox: TextView
    /**
     * The preview container is shown after a test downloads a real image, and hidden again when a
     * layer is picked from the list.
     */
    private lateinit var mapViewRoot: View

    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Holds the last list that parsed without error. It stays null until then, and later menu
     * requests show the picker from it without another download. Positions in the picker match
     * indexes in this list.
     */
    private var layerList: ArrayList<LayerEntry>? = null

    /**
     * This is the entry last picked from the list. Only a picked entry triggers the caching
     * warning and the terms-of-use link, and typing into the fields by hand does not clear it.
     */
    private var selectedLayer: LayerEntry? = null

    /**
     * submitForm builds this value. UrlCheckTask, saveLayer and the menu's save item read it.
     */
    private var layerInfo: CustomTileCacheInfo? = null

    /**
     * Null means no box has been chosen. buildTileUrl then uses BoundingBox.createDefault(), and
     * the null is passed on to the cache info and to saveLayer as it is.
     */
    private var bbox: BoundingBox? = null

    /**
     * This is reset to false at the start of each submitForm and each test result. It turns true
     * only when a test tile decodes as an image.
     */
    private var testPassed = false

    private val tileMath = TileMath()

    /**
     * Downloads the list only once. After the first successful parse, the stored list is shown
     * without using the network.
     */
    private fun onLayerListRequested() {
        val list = layerList
        if (list == null) {
            loadLayerList()
        } else {
            showLayerPicker(list)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the fragment's menu items would not be added to the activity's
        // options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(0, MENU_LAYER_LIST, 0, R.string.layer_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_LAYER_SAVE, 0, R.string.save_layer).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The save item is hidden until a cache info exists and its test has passed. A later
        // submitForm resets testPassed, so editing and testing again hides the item until the new
        // test passes.
        menu.findItem(MENU_LAYER_SAVE)?.isVisible = layerInfo != null && testPassed
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_LAYER_LIST -> {
                onLayerListRequested()
                true
            }

            MENU_LAYER_SAVE -> {
                // The activity is closed only when the layer was stored. On failure the user stays
                // on this page.
                if (saveLayer()) {
                    activity?.finish()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A null box clears the label. Buttons do not update, and a test already passed is not
     * repeated; saveLayer passes whatever box is current at save time.
     */
    override fun onBboxSelected(box: BoundingBox?) {
        bbox = box
        tvBBox.text = box?.toString()
    }

    private fun onBboxClicked(v: View) {
        val bboxDialog = SpecifyBBoxOnMapDialogFragment()
        // The target fragment is how the dialog delivers its result back to onBboxSelected.
        bboxDialog.setTargetFragment(this, 0)
        DialogHelper.showInActivity(activity, bboxDialog)
    }

    private fun onTestClicked(v: View) {
        // After a passed test, onPostExecute leaves the button selected, so the next tap moves the
        // wizard forward instead of testing again.
        if (btTest.isSelected) {
            (activity as AddTiledOnlineLayerFragmentActivity).showNextPage()
        } else {
            submitForm()
        }
    }

    private fun loadLayerList() {
        val ctx = requireContext()
        // When offline, only a toast is shown, no progress dialog is opened, and layerList stays
        // as it was.
        if (!NetworkUtils.isOnline(ctx)) {
            Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_LONG).show()
            return
        }

        val msgFragment = ProgressDialogFragment()
        msgFragment.arguments = Bundle().apply {
            putBoolean("prg_ind", true)
            putString("msg", getString(R.string.loading))
        }
        // The tag "pgr_tag" must match the one removeProgressFragment looks up. Otherwise the
        // loading dialog would stay on screen.
        DialogHelper.showOrAdd(parentFragmentManager, msgFragment, true, "pgr_tag")

        val url = MiberenWebUtils.getSearchUrl(ctx)
        // The success path goes to parseLayerList. The error path has to remove the progress
        // dialog itself, because parseLayerList is not called then.
        MiberenWebUtils.fetchAsyncFromTC(ctx, url, { parseLayerList(it) }, object : ErrorListener {
            override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
                removeProgressFragment()
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun parseLayerList(json: JSONObject) {
        // The progress dialog is removed first, so it closes even when parsing fails below.
        removeProgressFragment()

        val tmpList = ArrayList<LayerEntry>()

        try {
            // A missing "result" array, or a missing required key in any entry, throws
            // JSONException. The whole list is then dropped: no picker appears and layerList keeps
            // its old value.
            val searchResult = json.getJSONArray("result")
            val cnt = searchResult.length()
            for (i in 0 until cnt) {
                val layerData = searchResult.getJSONObject(i)
                val layerEntry = LayerEntry()
                layerEntry.name = layerData.getString("name")
                layerEntry.baseUrl = layerData.getString("baseUrl")
                // The optional keys get defaults: urlSuffix "", minz 0 and termsOfUseHref null.
                // The keys name, baseUrl, cachingAllowed, imgExt and urlScheme are required.
                layerEntry.urlSuffix =
                    if (layerData.has("urlSuffix")) layerData.getString("urlSuffix") else ""
                layerEntry.cachingAllowed = layerData.getBoolean("cachingAllowed")
                layerEntry.minZoom = if (layerData.has("minz")) layerData.getInt("minz") else 0
                // The maximum zoom is read through JsonUtils.getIntByAnyKey with the keys "maxz"
                // and "maxZoomLevel".
                layerEntry.maxZoom = JsonUtils.getIntByAnyKey(layerData, "maxz", "maxZoomLevel")
                layerEntry.imgExt = layerData.getString("imgExt")
                layerEntry.termsHref =
                    if (layerData.has("termsOfUseHref")) layerData.getString("termsOfUseHref") else null
                // The text is mapped to a spinner index by LayerEntry.setUrlScheme.
                layerEntry.setUrlScheme(layerData.getString("urlScheme"))

                tmpList.add(layerEntry)
            }

            showLayerPicker(tmpList)
        } catch (e: JSONException) {
            AppLog.logError(e)
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun removeProgressFragment() {
        val fm = parentFragmentManager
        val msgFragment = fm.findFragmentByTag("pgr_tag")

        if (msgFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the fragment manager
            // has saved its state, which can happen when the download finishes while the screen is
            // in the background.
            fm.beginTransaction().remove(msgFragment).commitAllowingStateLoss()
        }
    }

    private fun showLayerPicker(tmpList: ArrayList<LayerEntry>) {
        val d = ItemPickerDialog()
        d.arguments = Bundle().apply {
            putInt("action", LAYER_PICKER_REQUEST_CODE)
            // The list is stored here, so it is saved only when a picker is actually shown.
            // onDialogResult uses it to turn a picked position back into its entry.
            layerList = tmpList
            // The names array is built in list order, so the position the picker returns indexes
            // the same entry in layerList.
            val arr = Array(tmpList.size) { i -> tmpList[i].name }
            putStringArray("slct.arr", arr)
        }
        d.setTargetFragment(this, LAYER_PICKER_REQUEST_CODE)
        DialogHelper.showInParent(this, d)
    }


    /**
     * Only LAYER_PICKER_REQUEST_CODE is handled. Any other request code is ignored.
     */
    override fun onDialogResult(requestCode: Int, position: Int, result: Intent?) {
        when (requestCode) {
            LAYER_PICKER_REQUEST_CODE -> {
                layerList?.let { lList ->
                    val selectedEntry = lList[position]
                    selectedEntry?.let { selected ->
                        selectedLayer = selected

                        // Errors left over from an earlier submit are cleared before the picked
                        // values replace the text.
                        etBaseUrl.error = null
                        etLayerName.error = null
                        etMinZoom.error = null
                        etMaxZoom.error = null

                        // Setting the layer name also triggers its text watcher, which rewrites
                        // the local cache field from the new name.
                        etBaseUrl.setText(selected.baseUrl)
                        etUrlSuffix.setText(selected.urlSuffix)
                        etLayerName.setText(selected.name)
                        etMinZoom.setText(selected.minZoom.toString())
                        etMaxZoom.setText(selected.maxZoom.toString())
                        selectUrlScheme(selected.urlScheme)
                        selectImgExt(selected.imgExt)
                        // Setting the box after selectedLayer is set fires onCacheToggled only if
                        // the state actually changes. The box follows the layer's cachingAllowed, so
                        // a layer that disallows caching starts unchecked and checking it shows the
                        // warning. The line after it then sets the cache field's enabled
                        // state from the layer rather than from the box.
                        cbCache.isChecked = selected.cachingAllowed
                        etLocalCache.isEnabled = selected.cachingAllowed

                        // The test can be started once a layer has filled the form.
                        btTest.isEnabled = true

                        // A preview from an earlier layer is hidden, because it no longer matches
                        // the fields.
                        mapViewRoot.visibility = View.GONE
                        // The soft keyboard is kept hidden so the filled-in form stays in view.
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                        // The terms dialog is shown only when the entry has a terms link. Its
                        // positive button reaches onPositive with REQUEST_CODE_OPEN_TERMS_OF_USE,
                        // which opens the link from selectedLayer.
                        selected.termsHref?.let { href ->
                            val dialog = AlertWebViewDialogFragment()
                            dialog.arguments = Bundle().apply {
                                putString("title", selected.name)
                                putString("bt.pos.txt", getString(R.string.open_link))
                                putString("bt.neg.txt", getString(R.string.close))
                                putString("msg_href", href)
                            }
                            dialog.setTargetFragment(this, REQUEST_CODE_OPEN_TERMS_OF_USE)
                            DialogHelper.showInParent(this, dialog)
                        }
                    }
                }
            }
        }
    }

    /**
     * LayerEntry.setUrlScheme only yields 0, 1 or 2. Other values leave the spinner where it was.
     */
    private fun selectUrlScheme(scheme: Int) {
        if (scheme in 0..2) {
            spUrlScheme.setSelection(scheme)
        }
    }

    /**
     * The warning is shown only for a layer picked from the list that disallows caching, and only
     * when the box becomes checked. The local cache field is enabled or disabled to match the box
     * in every case.
     */
    private fun onCacheToggled(buttonView: CompoundButton, isChecked: Boolean) {
        selectedLayer?.let { selected ->
            if (selected.cachingAllowed.not() && isChecked) {
                // Confirming the dialog reaches onPositive with REQUEST_CODE_NO_CACHE.
                val dialog = AlertDialogFragment()
                dialog.arguments = Bundle().apply {
                    putString("msg", getString(R.string.caching_not_allowed))
                    putString("bt.pos.txt", getString(R.string.enable_caching))
                }
                dialog.setTargetFragment(this@AddTiledOnlineLayerFragment, REQUEST_CODE_NO_CACHE)
                DialogHelper.showInParent(this@AddTiledOnlineLayerFragment, dialog)
            }
        }
        // When caching is turned off, the cache name field is disabled but keeps its text.
        etLocalCache.isEnabled = isChecked
    }


    /**
     * The checks stop at the first problem, in this order: base URL, name, min zoom, max zoom,
     * cache folder, then zoom order. Each failing check shows its error on the field involved and
     * starts no test.
     */
    private fun submitForm() {
        // Only an empty base URL is rejected here. Its format is checked only when the test
        // download is tried.
        if (etBaseUrl.setErrorIfEmpty(getString(R.string.field_required))) {
            return
        }
        val baseUrl = etBaseUrl.text.toString().trim()

        if (etLayerName.setErrorIfEmpty(getString(R.string.field_required))) {
            return
        }
        val layerName = etLayerName.text.toString().trim()

        // The local cache text is read without an empty check. It is checked only further down,
        // and only when caching is on.
        val localCache = etLocalCache.text.toString().trim()

        // The minimum zoom must be between 0 and 15. For example, "16" or "-1" puts an error on
        // the field and returns -1.
        val minZoom = parseZoom(etMinZoom, 0, 15)
        if (minZoom == -1) return

        // minZoom is at most 15 here, so the range check inside parseZoom never fails. A maximum
        // below the minimum is caught by the zoom order check further down.
        val maxZoom = parseZoom(etMaxZoom, minZoom, 21)
        if (maxZoom == -1) return

        // A blank suffix is passed on as null rather than as an empty string.
        val urlSuffix_ = etUrlSuffix.text.toString().trim()
        val urlSuffix = if (urlSuffix_.isBlank()) null else urlSuffix_
        val urlScheme = getSelectedUrlScheme()

        // layerInfo is replaced and testPassed cleared before the cache and zoom checks. An early
        // return below still leaves the save item hidden, because testPassed is false.
        testPassed = false
        layerInfo = buildCacheInfo(urlScheme, baseUrl, urlSuffix, layerName, localCache, cbCache.isChecked, getSelectedImgExt(), minZoom, maxZoom)

        val ctx = requireActivity()

        if (cbCache.isChecked) {
            if (etLocalCache.setErrorIfEmpty(getString(R.string.field_required))) {
                return
            }

            val tckRoot = AppUtils.getCacheRootDir(ctx)
            // The folder name comes from the built cache info's localCacheName, inside
            // "tilecache/" under the app's cache root.
            val tckDir = File(File(tckRoot, "tilecache/"), layerInfo?.localCacheName)
            // An existing folder is reported with its full path, so a new layer cannot take over
            // another layer's cache folder.
            if (tckDir.exists()) {
                etLocalCache.error = getString(R.string.cache_already_exists, tckDir.getAbsolutePath())
                return
            }

            etLocalCache.error = null
        } else {
            System.currentTimeMillis().toString()
        }

        // parseZoom does not compare the two fields with each other. For example, min 5 and max 3
        // both pass their own checks and are flagged together here.
        if (minZoom > maxZoom) {
            etMinZoom.error = getString(R.string.invalid_zoom)
            etMaxZoom.error = getString(R.string.invalid_zoom)
            return
        }

        etMinZoom.error = null
        etMaxZoom.error = null

        try {
            // The task runs the download away from the UI thread and reports to this fragment in
            // onPostExecute.
            UrlCheckTask(ctx, this, minZoom, maxZoom).execute()
        } catch (e: NumberFormatException) {
            etMaxZoom.error = e.localizedMessage
        }
    }

    /**
     * Lowercasing first means both "http" and "https" URLs, in any letter case, count. A null URL
     * returns false.
     */
    private fun isHttpUrl(url: String?): Boolean {
        val u = url?.lowercase(Locale.getDefault()) ?: return false
        return u.startsWith("http")
    }

    /**
     * Any position outside 0..4, including -1 when nothing is selected, becomes 0, so
     * urlSchemeName always gets a known index.
     */
    private fun getSelectedUrlScheme(): Int {
        val sel = spUrlScheme.selectedItemPosition
        return if (sel in 0..4) sel else 0
    }

    /**
     * Position 0 and any other position give null.
     */
    private fun getSelectedImgExt(): String? {
        return when (spImgExt.selectedItemPosition) {
            1 -> ".jpg"
            2 -> ".png"
            else -> null
        }
    }

    /**
     * Only "" and ".jpg" map to their own positions. A null or any other value selects position 2,
     * the ".png" entry.
     */
    private fun selectImgExt(ext: String?) {
        val idx = when (ext) {
            "" -> 0
            ".jpg" -> 1
            else -> 2
        }
        spImgExt.setSelection(idx)
    }

    /**
     * The index follows the order of the scheme spinner. These are the names handed to
     * CustomTileCacheInfo as its URL scheme.
     */
    private fun urlSchemeName(urlScheme: Int): String? = when (urlScheme) {
        0 -> "osm"
        1 -> "google"
        2 -> "bing"
        3 -> "zyx"
        4 -> "tms"
        else -> null
    }

    /**
     * This is called only by submitForm, with an index from getSelectedUrlScheme.
     */
    private fun buildCacheInfo(
        urlScheme_: Int,
        baseUrl: String,
        urlSuffix: String?,
        layerName: String,
        localCache: String?,
        canBeCached: Boolean,
        imgExt: String?,
        minZoom_: Int,
        maxZoom: Int
    ): CustomTileCacheInfo {
        var minZoom = minZoom_

        // Index 2 ("bing") needs a minimum zoom of at least 1. For example, min 0 is raised to 1,
        // and the field shows the new value.
        if (urlScheme_ == 2 && minZoom < 1) {
            etMinZoom.setText(1.toString())
            minZoom = 1
        }

        // getSelectedUrlScheme limits the index to 0..4, so a name is always found here.
        val urlScheme = urlSchemeName(urlScheme_)!!

        val tcInfo = CustomTileCacheInfo()
        // The tile size is fixed at 256, the same size buildTileUrl uses to compute tile numbers.
        // The current bbox field is copied in at build time.
        val cacheParams = CustomTileCacheInfo.TileCacheParams(
            urlScheme, baseUrl, urlSuffix, layerName, localCache, imgExt,
            bbox, minZoom, maxZoom, 256, canBeCached, false
        )
        tcInfo.initialize(requireContext(), cacheParams, null)

        return tcInfo
    }

    /**
     * This runs on the background thread of UrlCheckTask. It returns null when no cache info
     * exists, and doInBackground turns that into an error result.
     */
    private fun buildTileUrl(tcInfo: TiledMapLayer?, minZoomLevel: Int, maxZoomLevel: Int): String? {
        val bbox = bbox ?: BoundingBox.createDefault()

        val ctx = requireActivity()

        // The screen size is read so that the chosen zoom matches what the device could show at
        // once.
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // The shorter side of the screen is used for both width and height, so the box must fit
        // inside a square.
        val minSize = min(metrics.heightPixels, metrics.widthPixels)

        // zoom level at which the bbox fits the screen, then the tile at the bbox center
        val zoom = max(
            GeoMath.zoomForBox(bbox, minSize, minSize, 1f, maxZoomLevel, 256), minZoomLevel
        )
        // The tile picked is the one that holds the box's center at that zoom.
        val pos = bbox.getCenter()

        // For example, a center at longitude 0 and latitude 0 at zoom 1 falls where the four tiles
        // meet, and the two calls then pick one of them.
        val x = tileMath.lonToTileX(pos.longitude, zoom, 256)
        val y = tileMath.latToTileY(pos.latitude, zoom, 256)

        // The tile URL is built by the layer itself.
        return tcInfo?.getTileUrl(x, y, zoom)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_add_tiled_online_layer, container, false).also { rootView ->
            scrollView = rootView.findViewById(R.id.scrollview)

            etBaseUrl = rootView.findViewById(R.id.et_base_url)
            etUrlSuffix = rootView.findViewById(R.id.et_url_suffix)
            etLayerName = rootView.findViewById(R.id.et_layer_name)
            etLocalCache = rootView.findViewById(R.id.et_local_cache)
            // Each change to the name, including one made by the layer picker, overwrites the
            // local cache field. For example, " My Map_1 " becomes "MyMap1".
            etLayerName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    val str = stripSpaceUnderscore(s.toString().trim())
                    etLocalCache.setText(str)
                }
            })
            etMinZoom = rootView.findViewById(R.id.et_min_zoom)
            etMaxZoom = rootView.findViewById(R.id.et_max_zoom)
            spUrlScheme = rootView.findViewById(R.id.sp_tiling_scheme)
            spImgExt = rootView.findViewById(R.id.sp_img_ext)
            cbOverlay = rootView.findViewById(R.id.cb_overlay)
            cbCache = rootView.findViewById(R.id.cb_cache)
            // The box is checked before its listener is attached, so this first state does not run
            // onCacheToggled.
            cbCache.isChecked = true
            cbCache.setOnCheckedChangeListener { buttonView, isChecked ->
                onCacheToggled(buttonView, isChecked)
            }

            btTest = rootView.findViewById(R.id.bt_test)
            btTest.setOnClickListener { onTestClicked(it) }
            tvBBox = rootView.findViewById(R.id.tv_bbox)
            tvBBox.setOnClickListener { onBboxClicked(it) }
            mapViewRoot = rootView.findViewById(R.id.ll_mapview)
            // The preview must be declared in the layout as a child fragment with this id. Here it
            // only gets its label and visibility settings; its map is configured after a
            // successful test.
            mapPreviewFragment =
                childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
            mapPreviewFragment.apply {
                setLabel(getString(R.string.preview))
                setToggleVisible(false)
                setCoordsVisible(true)
            }
        }
    }

    /**
     * Only positive buttons are acted on. Each request code matches a dialog shown elsewhere in
     * this class.
     */
    override fun onPositive(requestCode: Int, result: Intent?) {
        when (requestCode) {
            // The box is already checked at this point, so setting it again does not run
            // onCacheToggled a second time.
            REQUEST_CODE_NO_CACHE -> cbCache.isChecked = true

            REQUEST_CODE_OPEN_TERMS_OF_USE -> {
                selectedLayer?.termsHref?.let {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(it)
                    startActivity(intent)
                }
            }

            // The URL comes from the "url" extra of the result Intent, matching the Intent that
            // onPostExecute stores under "returnData". Failing to start a viewer is shown as a
            // toast.
            REQUEST_CODE_LOADING_ERROR_GOOGLE -> try {
                val url = result?.getStringExtra("url")
                url?.let {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(it)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Cancelling the caching warning does not uncheck the box.
     */
    override fun onNegative(requestCode: Int, result: Intent?) {}

    override fun onNeutral(requestCode: Int) {}

    override fun onDismissed(requestCode: Int) {}

    /**
     * It returns true only when the layer was stored. onOptionsItemSelected then closes the
     * activity.
     */
    fun saveLayer(): Boolean {
        // Without a built cache info it returns false and shows nothing.
        val tcInfo = layerInfo ?: return false
        val ctx = requireActivity()
        try {
            val dbLayerSvc = LayerManager.getInstance(ctx)

            // The checkbox states and the bbox are read at save time, so changes made after the
            // test are saved too.
            val layer = dbLayerSvc.insertTileCacheLayer(
                requireContext(), tcInfo, cbCache.isChecked, cbOverlay.isChecked, bbox
            )
            if (layer != null) {
                val desc = getString(R.string.layer_added_msg, layer.label)
                // The new layer's id, overlay flag and messages are handed to TileMapActivity as
                // pending info.
                TileMapActivity.setPendingLayerInfo(
                    TileMapActivity.LayerInfo(layer.id, layer.isOverlay, getString(R.string.layer_added), desc, bbox)
                )

                Toast.makeText(ctx, R.string.layer_saved, Toast.LENGTH_SHORT).show()

                return true
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        // This return is reached when the insert gives null or throws.
        return false
    }

    /**
     * It returns -1 when setErrorIfEmpty returns true, when the text is not an integer (the
     * exception's message then goes on the field), or when the range check fails.
     */
    private fun parseZoom(et: EditText, min: Int, max: Int): Int {
        return if (et.setErrorIfEmpty(getString(R.string.field_required)).not()) {
            try {
                val result =
                    Integer.parseInt(et.text.toString().trim())

                // The result is rejected when it is negative, above max or when the range itself is
                // empty. A non-negative value below min is not rejected here. Callers treat -1 as
                // "invalid, error already shown on the field".
                if (max < min || result < 0 || result > max) {
                    et.error = getString(R.string.invalid_zoom)
                    return -1
                }

                et.error = null
                result
            } catch (e: NumberFormatException) {
                et.error = e.localizedMessage
                -1
            }
        } else -1
    }

    /**
     * Only spaces and underscores are removed; every other character is kept. For example, "a_b c"
     * becomes "abc".
     */
    private fun stripSpaceUnderscore(label: String): String {
        return label.replace(" ", "").replace("_", "")
    }

    /**
     * Holds one entry from the downloaded layer list until it is picked and copied into the form.
     */
    class LayerEntry {
        var name: String? = null
        var baseUrl: String? = null
        var urlSuffix: String? = null
        var imgExt: String? = null
        var minZoom: Int = 0
        var maxZoom: Int = 0
        var urlScheme: Int = 0
            private set
        var cachingAllowed: Boolean = false
        var termsHref: String? = null

        /**
         * A null value leaves the index at its current value. Otherwise the text is trimmed and
         * lowercased, so " Bing " gives 2. Any name other than google or bing gives 0, so list
         * entries never select the zyx or tms positions.
         */
        fun setUrlScheme(urlScheme: String?) {
            val scheme = urlScheme ?: return
            val schemeValue = scheme.trim().lowercase(Locale.getDefault())
            this.urlScheme = when (schemeValue) {
                "google" -> 1
                "bing" -> 2
                else -> 0
            }
        }
    }

    /**
     * Carries the test result from the background thread to onPostExecute. A non-null exception
     * marks a failure; otherwise the status code and image flag decide the outcome.
     */
    class ConnectionCheckResult {
        var exception: Exception? = null
            private set

        var responseMsg: String? = null
            private set
        var checkedUrl: String? = null
            private set
        var statusCode: Int = 0
            private set
        var servesBitmap: Boolean = false
            private set

        /**
         * This constructor is used when no URL could be built. checkedUrl then stays null.
         */
        constructor(errMsg: String) {
            exception = IllegalStateException(errMsg)
        }

        /**
         * This constructor is used when building the URL or downloading failed. The status code
         * keeps its default of 0.
         */
        constructor(checkedUrl: String, e: Exception) {
            this.checkedUrl = checkedUrl
            this.exception = e
        }

        /**
         * This constructor is used when the server answered. The image flag records whether the
         * body decoded as an image.
         */
        constructor(
            checkedUrl: String,
            responseMsg: String,
            connectionStatusCode: Int,
            servesBitmap: Boolean
        ) {
            this.checkedUrl = checkedUrl
            this.responseMsg = responseMsg
            this.statusCode = connectionStatusCode
            this.servesBitmap = servesBitmap
        }
    }

    /**
     * The task keeps a reference to the fragment and reads and writes its views and fields
     * directly from its callbacks.
     */
    @SuppressLint("StaticFieldLeak")
    private class UrlCheckTask(
        activity: FragmentActivity,
        private val fragment: AddTiledOnlineLayerFragment,
        private val minZoom: Int,
        private val maxZoom: Int
    ) : ProgressTask<Void, Void, ConnectionCheckResult>(activity) {

        /**
         * Runs on the UI thread before the download. The base URL field is overwritten with the
         * base URL from the built cache info, or emptied when none exists.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val et = fragment.etBaseUrl
            et.setText(fragment.layerInfo?.baseUrl ?: "")
        }

        /**
         * It returns a result object in every case, so onPostExecute always gets a result to act
         * on.
         */
        override fun doInBackground(vararg params: Void?): ConnectionCheckResult? {
            // Holds the URL once it is built, so the catch block can report which URL failed.
            var url_: String? = null
            var conn: HttpURLConnection? = null
            try {
                val url = fragment.buildTileUrl(fragment.layerInfo, minZoom, maxZoom)
                if (url == null) return ConnectionCheckResult("URL is null!!!")

                url_ = url

                // openConnection does not send the request yet. The request goes out with the
                // reads below.
                conn = URL(url).openConnection() as HttpURLConnection

                val respMsg = conn.responseMessage
                // The body is decoded only to learn whether it is an image. The bitmap is recycled
                // at once, because only the result of the decode is used.
                val bmp = BitmapFactory.decodeStream(conn.inputStream)
                val servesBitmap = bmp != null
                bmp?.recycle()

                return ConnectionCheckResult(url, respMsg, conn.responseCode, servesBitmap)
            } catch (e: Exception) {
                // When the failure happened before a URL was built, the exception's message takes
                // the place of the URL.
                return ConnectionCheckResult(url_ ?: e.localizedMessage, e)
            } finally {
                // The connection is closed on every path, whether the method returned normally or
                // threw.
                conn?.disconnect()
            }
        }

        private fun scrollToBottom() {
            fragment.scrollView.fullScroll(ScrollView.FOCUS_DOWN)
        }

        /**
         * The outcome falls into one of four cases: an exception, a bad status code, a good status
         * with an image, or a good status without an image. Only the image case sets testPassed to
         * true.
         */
        override fun onPostExecute(result: ConnectionCheckResult?) {
            super.onPostExecute(result)

            // The flag is cleared first, so every path except a real image ends as failed.
            fragment.testPassed = false

            result?.let {
                it.exception?.let { e ->
                    AlertDialogFragment().also { neg ->
                        neg.arguments = Bundle().apply {
                            putString("title", getString(R.string.connection_error))
                            putString("msg", StringBuilder().apply {
                                if (e.localizedMessage != null) {
                                    append(e.localizedMessage)
                                    append("\n")
                                }
                                append(it.checkedUrl)
                            }.toString())
                        }
                        // The "open link" button is offered only for http(s) URLs. Otherwise the
                        // dialog's positive button is hidden.
                        if (fragment.isHttpUrl(it.checkedUrl)) {
                            neg.arguments!!.putString("bt.pos.txt", getString(R.string.open_link))
                            neg.arguments!!.putInt("action", REQUEST_CODE_LOADING_ERROR_GOOGLE)
                            val resultData = Intent()
                            resultData.putExtra("url", it.checkedUrl)
                            neg.arguments!!.putParcelable("returnData", resultData)
                            neg.setTargetFragment(fragment, REQUEST_CODE_LOADING_ERROR_GOOGLE)
                        } else {
                            neg.arguments!!.putBoolean("bt.pos.visible", false)
                        }

                        neg.arguments = neg.arguments

                        DialogHelper.showInActivity(fragment.activity, neg)
                    }
                    // Any exception ends the test as failed.
                    fragment.testPassed = false
                } ?: run {
                    try {
                        // A status of -1, or any status of 400 or more except 403, is a failure.
                        // For example, 404 shows this dialog, while 403 goes on to the image
                        // check.
                        if (it.statusCode == -1 || (it.statusCode >= 400 && it.statusCode != 403)) {
                            val neg2 = AlertDialogFragment()
                            neg2.arguments = Bundle().apply {
                                putString("title", getString(R.string.connection_error))
                                putString("msg", StringBuilder().apply {
                                    append("Status code: ").append(it.statusCode.toString())
                                    if (it.responseMsg != null) {
                                        append("\n")
                                        append(it.responseMsg)
                                    }
                                }.toString())
                            }
                            // As in the exception branch, the link button is shown only for
                            // http(s) URLs.
                            if (fragment.isHttpUrl(it.checkedUrl)) {
                                neg2.arguments!!.putString("bt.pos.txt", getString(R.string.open_link))
                                neg2.arguments!!.putInt(
                                    "action",
                                    REQUEST_CODE_LOADING_ERROR_GOOGLE
                                )
                                val resultData = Intent()
                                resultData.putExtra("url", it.checkedUrl)
                                neg2.arguments!!.putParcelable("returnData", resultData)
                                neg2.setTargetFragment(
                                    fragment,
                                    REQUEST_CODE_LOADING_ERROR_GOOGLE
                                )
                            } else {
                                neg2.arguments!!.putBoolean("bt.pos.visible", false)
                            }

                            neg2.arguments = neg2.arguments

                            DialogHelper.showInActivity(
                                fragment.activity,
                                neg2
                            )
                        } else {
                            // A status below 400, or 403, is accepted only if the body decoded as
                            // an image.
                            if (it.servesBitmap) {
                                fragment.mapViewRoot.visibility = View.VISIBLE

                                // The preview starts at zoom 1 or higher. For example, a layer
                                // minimum of 0 gives 1, and a minimum of 7 gives 7.
                                val zoom = max(
                                    1, fragment.layerInfo!!.minZoom
                                )


                                // The preview is centered on latitude 0 and longitude 0.
                                fragment.mapPreviewFragment.applyConfig(
                                    fragment.activity!!,
                                    TileMapPreviewFragment.MapInitConfig(
                                        fragment.layerInfo!!,
                                        0.0,
                                        0.0,
                                        zoom,
                                        false,
                                        true,
                                        true
                                    )
                                )

                                (fragment.activity as AddTiledOnlineLayerFragmentActivity).onLayerTestSuccess()

                                // Scrolling is posted rather than done at once, so it runs after
                                // this callback, once the preview made visible above has had a
                                // chance to be laid out.
                                fragment.scrollView.post { scrollToBottom() }
                                // testPassed is set after a successful preview, so the button
                                // is selected and the next tap moves to the next page.
                                fragment.testPassed = true
                            } else {
                                // A response that is not an image always offers the link button,
                                // without the http check used in the other dialogs.
                                val neg = AlertDialogFragment()
                                neg.arguments = Bundle().apply {
                                    putString("title", getString(R.string.no_tile_image))
                                    putString("msg", StringBuilder().apply {
                                        append(getString(R.string.no_tile_image))
                                        append("\n")
                                        append(it.checkedUrl)
                                    }.toString())
                                    // The same "url" extra and request code are used as in the
                                    // error dialogs, so onPositive opens this URL too.
                                    putString("bt.pos.txt", getString(R.string.open_link))
                                    putInt("action", REQUEST_CODE_LOADING_ERROR_GOOGLE)
                                    val resultData = Intent()
                                    resultData.putExtra("url", it.checkedUrl)
                                    putParcelable("returnData", resultData)
                                }
                                neg.setTargetFragment(fragment, REQUEST_CODE_LOADING_ERROR_GOOGLE)
                                DialogHelper.showInActivity(fragment.activity, neg)
                            }
                        }
                    } catch (ex: Exception) {
                        // Errors while showing the result are only logged. testPassed then stays
                        // false unless the failure came after it was set.
                        AppLog.logError(ex)
                    }
                }
                // The test button ends up selected whenever testPassed is true at this point. A
                // selected button advances to the next wizard page instead of running the test
                // again (see onTestClicked).
                fragment.btTest.isSelected = fragment.testPassed
            }
        }
    }

    /**
     * The menu ids and the dialog request codes are separate sets of numbers, so
     * LAYER_PICKER_REQUEST_CODE can share the value 2 with MENU_LAYER_LIST.
     */
    companion object {
        private const val MENU_LAYER_LIST = 2
        private const val MENU_LAYER_SAVE = 3

        private const val REQUEST_CODE_NO_CACHE = 23
        private const val REQUEST_CODE_OPEN_TERMS_OF_USE = 24
        private const val REQUEST_CODE_LOADING_ERROR_GOOGLE = 25

        private const val LAYER_PICKER_REQUEST_CODE = 2
    }
}
