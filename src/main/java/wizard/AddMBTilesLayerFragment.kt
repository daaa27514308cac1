/*
 * Runs a two-page wizard that takes an .mbtiles file path from the fragment arguments, shows the
 * file's metadata, then previews the tiles on a map and adds them as a layer. The host fragment
 * puts the file into companion state in onCreate, and both pages read it from there. The info page
 * loads metadata off the main thread. Its process step publishes accepted metadata to
 * selectedMetadata, which the import page needs for both its preview and its layer creation. Until
 * that happens, the import page's updateUI returns early and its process reports failure.
 */
package wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.OobTileLayer
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import app.geo.AppLog
import app.geo.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.LayerManager
import mbtiles.MBTilesMetadata
import app.track.BoundingBox
import java.io.File

/**
 * Wizard that adds an .mbtiles file as map layer.
 */
class AddMBTilesLayerFragment : AbstractWizardFragment<AddMBTilesLayerFragment.MBTilesPagerAdapter>() {

    override fun createAdapter(fragment: Fragment): MBTilesPagerAdapter {
        return MBTilesPagerAdapter(fragment)
    }

    /**
     * Yields no LayerInfo; the import page adds the layer through LayerManager in its own process
     * step.
     */
    override fun buildResult(): LayerManager.LayerInfo? {
        return null
    }

    /**
     * Pager with the file info page and the import page.
     */
    class MBTilesPagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Position 1 gets the import page, and every other position (here only 0) gets the
            // info page.
            val f: WizardPageTabFragment = if (position == 1) {
                MBTileFileImportFragment()
            } else {
                MBTileFileInfoFragment()
            }

            registerPage(position, f)

            return f
        }
    }

    /**
     * Show info about the selected .mbtiles file.
     */
    class MBTileFileInfoFragment : WizardPageTabFragment() {

        /**
         * Set by showError and never cleared in this class, so once any error has been shown,
         * process ends the wizard instead of advancing.
         */
        private var hasError = false

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView

        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView

        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView

        private lateinit var errorContainer: View
        private lateinit var tvError: TextView

        private lateinit var coordStringProvider: CoordinateFormatter

        private var metadata: MBTilesMetadata? = null

        private var loadJob: Job? = null

        private fun showError(s: String) {
            tvError.text = s
            errorContainer.visibility = View.VISIBLE
            hasError = true
        }

        private fun showException(e: Throwable) {
            // Falls back from the localized message, to the raw message, to a generic string
            // resource.
            val msg = e.localizedMessage ?: e.message ?: getString(R.string.error_occurred)
            showError(msg)
        }

        override fun process(cb: (ProcessResult) -> Unit) {
            // An earlier error, including the rejected vector-tile format, makes the callback
            // report success with wizardFinished set, closing the wizard rather than opening the
            // import page.
            if (hasError) {
                cb(ProcessResult(true, wizardFinished = true))
                return
            }

            val f = mbtilesFile
            val md = metadata

            // Metadata is still null if loading failed or the coroutine has not finished yet, and
            // either case is reported as a generic error.
            val res = if (f != null && md != null) {
                // The comparison ignores case, so "PBF" is rejected too; a null format passes
                // because the safe call yields null, not true.
                if (md.format?.equals("pbf", ignoreCase = true) == true) {
                    showError("Currently VectorTiles are not supported")
                    ProcessResult(false)
                } else {
                    // Only metadata accepted here reaches the companion, where the import page
                    // reads it.
                    selectedMetadata = md
                    ProcessResult(true)
                }
            } else {
                showError(getString(R.string.error_occurred))
                ProcessResult(false)
            }
            cb(res)
        }

        override fun updateUI() {
            val f = mbtilesFile ?: return

            // Captured by the IO lambda on failure and read afterwards on the main thread to
            // choose what to display.
            var error: Throwable? = null

            // Cancels any earlier load so two loads cannot race to write metadata and the views.
            loadJob?.cancel()
            loadJob = CoroutineScope(Dispatchers.Main).launch {
                // reading the metadata touches the database, keep it off the main thread
                metadata = withContext(Dispatchers.IO) {
                    try {
                        MBTilesMetadata(f)
                    } catch (e: Exception) {
                        AppLog.e(e)
                        error = e
                        null
                    }
                }

                withContext(Dispatchers.Main) {
                    // Throws if the fragment is detached; onDestroyView cancels the job so this
                    // block does not run after the view is gone.
                    val ctx = requireContext()
                    tvFilePath.text = f.absolutePath
                    tvFileSize.text = UnitFormatter.formatBytesText(ctx, f.length())

                    // On success the fields are filled; otherwise the captured exception is shown
                    // in the error container.
                    metadata?.let { md ->
                        tvMetaName.text = md.name
                        tvMetaType.text = md.type
                        tvMetaDesc.text = md.description
                        tvMetaVersion.text = md.version
                        tvMetaFormat.text = md.format
                        // For example, minZoom 3 and maxZoom 14 show "3 - 14", and tileSize 256
                        // shows "256 x 256".
                        tvMetaZoom.text = StringBuilder().append(md.minZoom).append(" - ").append(md.maxZoom)
                        tvTileSize.text = StringBuilder().append(md.tileSize).append(" x ").append(md.tileSize)
                        tvMetaBounds.text = md.bounds

                        // Prefers the declared bbox and falls back to tilesBBox; if both are null,
                        // the field text is set to null.
                        val bbox = md.bbox ?: md.tilesBBox
                        tvMetaBBox.text = bbox?.let { coordStringProvider.formatBbox(it) }
                    } ?: error?.let { t ->
                        showException(t)
                    }


                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The coordinate format is read from preferences once per fragment creation, so later
            // preference changes do not apply to this page.
            coordStringProvider = CoordFormatFactory.fromDefaultPreferences(requireContext())
        }

        override fun onDestroyView() {
            // Stops a pending load from writing into views of a destroyed layout.
            loadJob?.cancel()
            loadJob = null
            super.onDestroyView()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.frag_add_mbtiles_info, container, false)

            tvFilePath = view.findViewById(R.id.tv_file_path)
            tvFileSize = view.findViewById(R.id.tv_file_size)

            tvMetaName = view.findViewById(R.id.tv_meta_name)
            tvMetaType = view.findViewById(R.id.tv_meta_type)
            tvMetaDesc = view.findViewById(R.id.tv_meta_desc)
            tvMetaVersion = view.findViewById(R.id.tv_meta_version)
            tvMetaFormat = view.findViewById(R.id.tv_meta_format)
            tvMetaZoom = view.findViewById(R.id.tv_meta_zoom)
            tvTileSize = view.findViewById(R.id.tv_tilesize)
            tvMetaBounds = view.findViewById(R.id.tv_meta_bounds)
            tvMetaBBox = view.findViewById(R.id.tv_meta_bbox)

            tvError = view.findViewById(R.id.tv_error)
            errorContainer = view.findViewById(R.id.error_container)

            // Must run after every lateinit view above is bound, because the load coroutine writes
            // into all of them.
            updateUI()

            return view
        }
    }

    /**
     * Page that previews the .mbtiles file on a map and adds it as layer.
     */
    class MBTileFileImportFragment : WizardMapPreviewPageFragment() {

        override val titleRes2: Int = R.string.preview

        override fun process(cb: (ProcessResult) -> Unit) {
            val f = mbtilesFile
            val md = selectedMetadata

            val res = if (f != null && md != null) {
                val ctx = requireContext()
                val lm = LayerManager.getInstance(ctx)

                // Layers without a name in the metadata get the generic mbtiles name resource.
                val layerName = md.name ?: ctx.getString(R.string.format_name_mbtiles)

                // If no layer is returned, no layer info is passed to the map activity, yet the
                // step still reports success and finishes the wizard.
                lm.addMbTilesLayer(f, layerName, md)?.let {
                    BaseMapActivity.setLayerInfo(com.miberen.mapapp.TileMapActivity.LayerInfo.create(ctx, it))
                }

                ProcessResult(true, wizardFinished = true)
            } else {
                ProcessResult(false)
            }

            cb(res)
        }

        override fun updateUI() {
            val f = mbtilesFile ?: return
            val md = selectedMetadata ?: return
            val ctx = requireContext()

            val oobLayer = MBTilesTCInfo()
            val layerName = md.name ?: ctx.getString(R.string.format_name_mbtiles)
            // Falls back from the declared bbox, to tilesBBox, to a default box; the cache config
            // below prefers tilesBBox, so the two can differ.
            val bbox = md.bbox ?: md.tilesBBox ?: BoundingBox.createDefault()
            val ccfg = OobTileLayer.CachePackConfig(
                f.absolutePath, md.tilesBBox ?: bbox,
                layerName, null, md.minZoom, md.maxZoom, md.tileSize
            )

            val mc = MessageCollector()
            oobLayer.initialize(ctx, ccfg, mc)
            // When initialization collects errors, the map preview is simply left unconfigured and
            // nothing is shown to the user.
            if (!mc.hasErrors()) {
                // The preview is centred on the chosen bbox and opens at the file's minimum zoom.
                val center = bbox.getCenter()
                val tmConfig = TileMapPreviewFragment.MapInitConfig(
                    oobLayer, center.latitude,
                    center.longitude, md.minZoom, true, true, true
                )
                tmConfig.callback = this

                mapFragment.applyConfig(ctx, tmConfig)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.frag_add_mbtiles_preview, container, false)
            // The preview map is a child fragment declared in the layout; the cast fails if that
            // id is missing.
            mapFragment = childFragmentManager.findFragmentById(R.id.tilemap_preview) as TileMapPreviewFragment
            mapFragment.setToggleVisible(false)

            return view
        }
    }

    // shared by the pages of the wizard
    companion object {
        /**
         * Companion state is shared by all instances and outlives a single wizard run; the
         * separate page fragments exchange the file and metadata only through these fields.
         */
        var selectedMetadata: MBTilesMetadata? = null
        var mbtilesFile: File? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an "fPath" argument, mbtilesFile keeps whatever value an earlier run left
        // behind.
        arguments?.getString("fPath")?.let {
            mbtilesFile = File(it)
        }
    }
}
