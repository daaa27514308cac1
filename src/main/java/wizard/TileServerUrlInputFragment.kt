/*
 * Lets the user enter a tile server base URL and tests it by downloading one preview tile off the
 * main thread. If a decodable image comes back, the tiles are shown in an embedded map preview
 * with a zoom range seekbar; otherwise the problem is reported in an alert dialog. The
 * activity-scoped view model carries the ready and busy flags that decide the page title, the
 * progress display, whether seekbar moves are applied and what process() reports back to the
 * wizard. onCreateView must run before anything else here, since it binds every lateinit view and
 * mapFragment. Picking a suggestion applies its zoom range and reruns the tile check.
 */
package wizard

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import app.dialog.AlertDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.setErrorIfEmpty
import app.ui.binding.SeekbarFormBinding
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the zoom seekbar's listener, so moving its low and high thumbs edits the layer's min and
 * max zoom.
 */
class TileServerUrlInputFragment : MapWizardPageFragment(), SegmentsSeekbar.SeekbarChangeListener {

    /**
     * The view model.
     */
    private val viewModel: CustomLayerViewModel by activityViewModels()

    /**
     * Made visible only when the map preview is configured for the first time.
     */
    private lateinit var mapContainer: View
    private lateinit var baseUrlEdit: EditText

    private lateinit var zoomContainer: View
    private lateinit var touchIndicator: SegmentsSeekbarTouchIndicatorView
    private lateinit var zoomSeekbar: SegmentsSeekbar

    private var previewReady: Boolean = false

    /**
     * Builds the test tile info on the calling thread, fetches and decodes one tile on the IO
     * dispatcher, then back on the main thread either shows an error dialog or loads the layer
     * into the preview. The callback is called with true in every branch except when the fragment
     * is no longer added, in which case it is never called.
     */
    private fun checkAndSetPreviewAsync(callback: ((Boolean) -> Unit)? = null) {
        // The same tile info is used both to build the test URL and, on success, as the preview
        // layer and the seekbar's zoom range.
        val tileCacheInfo = viewModel.createTestTile(requireContext()).first

        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                var conn: HttpURLConnection? = null
                var urlStr: String? = null

                try {
                    // requireContext throws if the fragment has been detached meanwhile; the catch
                    // below turns that into a result carrying the exception.
                    urlStr = viewModel.getPreviewTileUrl(requireContext(), tileCacheInfo)
                    if (urlStr == null) {
                        return@withContext AddTiledOnlineLayerFragment.ConnectionCheckResult("URL is null!!!")
                    }
                    val url = URL(urlStr)
                    conn = url.openConnection() as HttpURLConnection
                    // Reading the response message makes HttpURLConnection send the request, so
                    // connection failures surface here.
                    val responseMsg = conn.responseMessage

                    // For HTTP error statuses getInputStream throws, so those responses end in the
                    // catch branch rather than the status check; a body that is not an image gives
                    // a null bitmap.
                    val bitmap = BitmapFactory.decodeStream(conn.inputStream)
                    val servesBitmap = bitmap != null
                    // Only whether decoding worked matters, so the bitmap's memory is freed at
                    // once.
                    bitmap?.recycle()

                    return@withContext AddTiledOnlineLayerFragment.ConnectionCheckResult(
                        urlStr,
                        responseMsg,
                        conn.responseCode,
                        servesBitmap
                    )
                } catch (ex: Exception) {
                    // When the failure happened before a URL was built, the exception text fills
                    // the URL slot so the dialog still shows something.
                    return@withContext AddTiledOnlineLayerFragment.ConnectionCheckResult(
                        urlStr ?: ex.localizedMessage,
                        ex
                    )
                } finally {
                    // Runs on every exit path, including the early return, where conn is still
                    // null.
                    conn?.disconnect()
                }
            }

            // Stops before touching views or resources of a detached fragment; the callback is
            // skipped too.
            if (!isAdded) return@launch

            // Set before any branch; only the success path clears it, so after any dialog or
            // logged failure process() reports failure through !busy.
            viewModel.busy = true

            if (result != null) {
                if (result.exception != null) {
                    val dlg = AlertDialogFragment()

                    val b = Bundle()
                    b.putString("title", getString(R.string.error))

                    val sb = StringBuilder()
                    if (result.exception?.localizedMessage != null) {
                        sb.append(result.exception?.localizedMessage ?: result.exception?.message).append("\n")
                    }
                    sb.append(result.checkedUrl)

                    b.putString("msg", sb.toString())

                    // Only http URLs get a "use anyway" button; the dialog receives action 123 and
                    // an Intent holding the URL, and for other schemes the positive button is
                    // hidden.
                    if (viewModel.isHttpUrl(result.checkedUrl)) {
                        b.putString("bt.pos.txt", getString(R.string.use_anyway))
                        b.putInt("action", 123)

                        val returnData = Intent()
                        returnData.putExtra("url", result.checkedUrl)
                        b.putParcelable("returnData", returnData)
                    } else {
                        b.putBoolean("bt.pos.visible", false)
                    }

                    dlg.arguments = b
                    DialogHelper.showInParent(this@TileServerUrlInputFragment, dlg)
                } else {
                    try {
                        // 403 still counts as a reachable server
                        if (result.statusCode == -1 ||
                            (result.statusCode >= 400 && result.statusCode != 403)
                        ) {
                            val dlg = AlertDialogFragment()
                            val b = Bundle()
                            b.putString("title", getString(R.string.error))

                            val sb = StringBuilder("Status code: ")
                                .append(result.statusCode.toString())
                            if (result.responseMsg != null) {
                                sb.append("\n").append(result.responseMsg)
                            }
                            b.putString("msg", sb.toString())

                            if (viewModel.isHttpUrl(result.checkedUrl)) {
                                b.putString("bt.pos.txt", getString(R.string.use_anyway))
                                b.putInt("action", 123)

                                val returnData = Intent()
                                returnData.putExtra("url", result.checkedUrl)
                                b.putParcelable("returnData", returnData)
                            } else {
                                b.putBoolean("bt.pos.visible", false)
                            }

                            dlg.arguments = b
                            DialogHelper.showInParent(this@TileServerUrlInputFragment, dlg)
                        } else {
                            if (result.servesBitmap) {
                                context?.let { ctx ->
                                    val defaultZoom = max(1, tileCacheInfo.minZoom)

                                    // An initialised map just swaps in the new layer and redraws;
                                    // otherwise the container is revealed and the preview is set
                                    // up from scratch at coordinates 0.0, 0.0.
                                    if (mapFragment.isMapReady()) {
                                        val mv = mapFragment.getMapView()
                                        mv.resetTiles()
                                        mv.setTiledMapLayer(tileCacheInfo)

                                        mv.setZoomLevelIfSupported(defaultZoom)

                                        mv.redrawWithOverlays()
                                    } else {
                                        mapContainer.visibility = View.VISIBLE
                                        val config = TileMapPreviewFragment.MapInitConfig(
                                            tileCacheInfo, 0.0, 0.0, defaultZoom, false, true, true
                                        )
                                        mapFragment.applyConfig(ctx, config)
                                    }

                                    // Resets both thumbs to the full zoom range of the tested
                                    // layer, discarding earlier choices.
                                    zoomSeekbar.minValue = tileCacheInfo.minZoom
                                    zoomSeekbar.valueLow = tileCacheInfo.minZoom
                                    zoomSeekbar.maxValue = tileCacheInfo.maxZoom
                                    zoomSeekbar.valueHigh = tileCacheInfo.maxZoom
                                    zoomSeekbar.invalidate()
                                    zoomContainer.visibility = View.VISIBLE
                                    // Marks the page ready, which switches the title to the
                                    // preview title, hides progress and makes process() finish the
                                    // page on the next call.
                                    viewModel.ready = true
                                    viewModel.busy = false
                                    (parentFragment as AbstractWizardFragment<*>).updateControls(this@TileServerUrlInputFragment)
                                }
                            } else {
                                // A server that answers without an image always gets the "use
                                // anyway" option, whatever the URL scheme.
                                val dlg = AlertDialogFragment()
                                val sb = StringBuilder(getString(R.string.no_image_received)).append("\n")
                                    .append(result.checkedUrl)

                                val b = Bundle()
                                b.putString("title", getString(R.string.no_image_received))
                                b.putString("msg", sb.toString())
                                b.putString("bt.pos.txt", getString(R.string.use_anyway))
                                b.putInt("action", 123)

                                val returnData = Intent()
                                returnData.putExtra("url", result.checkedUrl)
                                b.putParcelable("returnData", returnData)

                                dlg.arguments = b
                                DialogHelper.showInParent(this@TileServerUrlInputFragment, dlg)
                            }
                        }
                    } catch (ex: Exception) {
                        // Failures while building the preview are only logged, leaving busy true
                        // so the pending process() reports failure.
                        AppLog.logError(ex)
                    }
                }
            }

            // The argument is ignored by process(), which reads busy instead.
            callback?.invoke(true)
        }
    }

    private fun isBaseUrlValid(): Boolean {
        // The page counts as valid when setErrorIfEmpty reports no error for the URL field.
        return !baseUrlEdit.setErrorIfEmpty(getString(R.string.base_url_missing), true)
    }

    override val showsProgress: Boolean
        get() = !viewModel.ready

    override val isUserInputEnabled: Boolean
        get() = previewReady

    override val titleRes: Int
        get() = if (!viewModel.busy && viewModel.ready) R.string.title_preview else R.string.title_base_url

    /**
     * First call with a valid URL runs the tile check and reports success only if it cleared busy;
     * once ready, it fills in default names and reports whether the URL field is valid.
     */
    override fun process(cb: (WizardPageTabFragment.ProcessResult) -> Unit) {
        val baseUrlValid = isBaseUrlValid()

        if (baseUrlValid && !viewModel.ready) {
            checkAndSetPreviewAsync { _ ->
                cb.invoke(WizardPageTabFragment.ProcessResult(!viewModel.busy, false))
            }
        } else {
            viewModel.autoFillNames()
            cb.invoke(WizardPageTabFragment.ProcessResult(baseUrlValid))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SeekbarFormBinding.inflate(inflater, container, false)
        val v = binding.root

        binding.setViewModel(viewModel)

        baseUrlEdit = v.findViewById(R.id.et_base_url)
        // The keyboard's Go action calls the parent wizard's proceed(); any other action is left
        // to the default handling.
        baseUrlEdit.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> {
                    (parentFragment as AbstractWizardFragment<*>).proceed()
                    true
                }
                else -> false
            }
        }

        zoomContainer = v.findViewById(R.id.zoom_container)
        touchIndicator = v.findViewById(R.id.sbZoomLlevelTouchIndicator)

        zoomSeekbar = v.findViewById(R.id.sbZoomLlevel)
        // The seekbar shows its touch hints through the separate indicator view.
        zoomSeekbar.inidicatorView = touchIndicator
        zoomSeekbar.seekbarChangeListener = this
        mapContainer = v.findViewById(R.id.ll_mapview)

        // The preview map is a child fragment declared in the layout; its toggle control is hidden
        // on this page.
        mapFragment = childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
        mapFragment.setToggleVisible(false)

        return v
    }

    /**
     * Called when one of the suggestions was selected.
     *
     * @param selectedIndex The index of the selected suggestion.
     */
    fun onSuggestionSelected(selectedIndex: Int) {
        // Does nothing when there are no suggestions; an index outside the list throws.
        val suggs = viewModel.suggestions ?: return
        val tci = suggs[selectedIndex]
        viewModel.applySuggestion(tci)

        zoomSeekbar.minValue = tci.minZoom
        zoomSeekbar.valueLow = tci.minZoom
        zoomSeekbar.maxValue = tci.maxZoom
        zoomSeekbar.valueHigh = tci.maxZoom
        zoomSeekbar.postInvalidate()
        // Clears any hint text so the indicator starts empty for the new range.
        touchIndicator.hintText = null
        zoomContainer.visibility = View.VISIBLE

        // Rechecks even if a preview already exists, so the chosen suggestion replaces it; no
        // callback is passed.
        checkAndSetPreviewAsync()
    }

    override fun onValueLowChanged(curVal: Int) {
        // Thumb moves before a preview exists only move the seekbar and are not stored or applied.
        if (!viewModel.ready) {
            return
        }

        // Stores the new lower bound and jumps the preview to that level so the user sees the
        // tiles at the edge of the range.
        viewModel.minZoom = curVal

        val mv = mapFragment.getMapView()
        mv.setZoomLevelIfSupported(curVal)
    }

    override fun onValueHighChanged(curVal: Int) {
        if (!viewModel.ready) {
            return
        }

        // Same as the low thumb, but for the upper bound: the preview jumps to the new maximum
        // zoom.
        viewModel.maxZoom = curVal

        val mv = mapFragment.getMapView()
        mv.setZoomLevelIfSupported(curVal)
    }

    override fun onRelease() {
    }
}
