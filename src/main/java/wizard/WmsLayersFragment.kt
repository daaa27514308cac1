/*
 * Lets the user choose one or more named layers, a projection and an image format from the WMS
 * capabilities held in the activity-shared view model, and previews the result in a child map
 * fragment. onCreateView binds the views, then onShow fills both spinners and the layer list and
 * initializes the single stale tile layer, which it hands to the preview. Each tap in the list
 * calls updateMapLayer through the adapter's listener; that call rebuilds the layer's URL provider
 * from the current spinners and selection, then refits the map. process then passes that same
 * layer and its settings to the view model. Anything that reads the selection or spinners needs
 * onShow to have set the adapter and adapters first.
 */
package wizard

import kotlin.math.max
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.HtmlText
import app.geo.WmsBboxFormatter
import app.track.BoundingBox
import app.wms.WmsCapabilities
import app.wms.WmsCapsInfoDialogFragment
import app.wms.WmsTileUrlBuilderConfig
import app.wms.WmsTileUrlProvider
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.view.BottomSheetHeaderView
import com.miberen.mapapp.view.IdLabelView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONObject

/**
 * Choose the layer itself.
 */
class WmsLayersFragment : MapWizardPageFragment() {

    /**
     * Made visible whenever the selection is empty, and hidden again by the first update that has
     * a selected layer.
     */
    private lateinit var viewNoLayer: View
    /**
     * Shows the count of named layers from the capabilities, set in onShow.
     */
    private lateinit var headerLayers: BottomSheetHeaderView
    /**
     * Shows the joined names of the selected layers and is refreshed after every update.
     */
    private lateinit var headerSelectedLayer: TextView

    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    private lateinit var mapProjectionSpinner: Spinner
    private lateinit var imgFormatSpinner: Spinner
    private lateinit var recyclerView: RecyclerView
    private lateinit var wmsLayerAdapter: LayerListAdapter

    /**
     * The one tile layer object this page ever uses: onShow initializes it, each selection change
     * replaces its URL builder and bounding box, and process stores it in the view model.
     */
    private val wmsLayer = StaleWmsTileLayer()

    /**
     * Reported as false to the wizard base class; nothing on this page changes it.
     */
    override var isUserInputEnabled: Boolean = false

    override val hintRes: Int
        get() = R.string.wms_select_layers

    /**
     * Falls back to "1.3.0" when no capabilities are loaded or they carry no version.
     */
    private fun getWmsVersion(): String {
        return viewModel.capsInfo?.version ?: "1.3.0"
    }

    /**
     * Snapshot of the current choices. The CRS entry is the mapped code from getSelectedCrs, so a
     * chosen EPSG:4326 appears as 432623857.
     */
    fun toJson(): JSONObject {
        val context = requireContext()

        return JSONObject().apply {
            val mapView = mapFragment.getMapView()

            val mapCenter = mapView.getMapCenter()
            put(
                "Map Center",
                CoordFormatFactory.instance.fromDefaultPreferences(context).formatPoint(mapCenter)
            )
            put("GetMapUrl", viewModel.getMapUrl)
            put("Layers", layersParam)
            put("ImageFormat", selectedImageFormat)
            put("CRS", getSelectedCrs())
            put("WMS version", getWmsVersion())
        }
    }

    /**
     * Returns null without a GetMap URL. Otherwise it builds a new provider from the spinners and
     * selection as they are now, passing an empty string as the last config value.
     */
    private fun createRequest(): WmsTileUrlProvider? {
        val getMapUrl = viewModel.getMapUrl ?: return null
        val wmsVersion = getWmsVersion()

        val config = WmsTileUrlBuilderConfig.create(
            wmsVersion,
            getMapUrl,
            getSelectedCrs(),
            layersParam,
            selectedImageFormat,
            ""
        )
        return WmsTileUrlProvider(config)
    }

    /**
     * Drawing is off from setDoDraw(false) to setDoDraw(true), so the URL builder, bounding box,
     * centre and zoom all change before the next draw. With an empty selection only the no-layer
     * view is shown, and the layer keeps its previous URL builder.
     */
    private fun updateMapLayer() {
        val selLayers = selectedLayers
        AppLog.d("updateMapLayer: $layersParam")
        if (selLayers.isNotEmpty()) {
            val mapView = mapFragment.getMapView()
            mapView.setDoDraw(false)
            mapView.refresh()
            mapView.resetTiles()

            // Stamped before the new URL builder is set, on every non-empty selection change.
            wmsLayer.lastUpdate = System.currentTimeMillis()
            wmsLayer.urlBuilder = createRequest()
            AppLog.d("wmsUrlBuilder: ${wmsLayer.urlBuilder?.config?.layers}")

            // The view is fitted to the selected layers' combined box, not the top-level layer
            // bounds used by onShow.
            val layerBBox = unionLayerBounds(selLayers)
            val zoom = mapView.getZoomLevelToFit(layerBBox)
            val center = layerBBox.getCenter()
            wmsLayer.updateBbox(layerBBox)
            AppLog.d("layerBBox: $layerBBox")

            mapView.setMapCenter(center)
            mapView.setZoomLevelIfSupported(zoom)

            mapView.setDoDraw(true)
            mapView.recycle()
            mapView.redrawWithOverlays()

            if (viewNoLayer.visibility == View.VISIBLE) {
                viewNoLayer.visibility = View.GONE
            }
        } else {
            viewNoLayer.visibility = View.VISIBLE
        }

        headerSelectedLayer.text = layersParam
    }

    /**
     * Scoped to the activity, so other wizard pages see the same capabilities and receive the
     * chosen layer.
     */
    private val viewModel: WmsCapsViewModel by activityViewModels()

    /**
     * Uses the top-level layer's box, or the world box when capabilities or that box are missing.
     */
    private fun getLayerBounds(): BoundingBox {
        return viewModel.capsInfo?.capability?.layer?.latLonBounds ?: BoundingBox.FACTORY.getWorld()
    }

    /**
     * Same rule as the image format: an empty projection spinner makes this cast throw. The
     * layer's tiles are web mercator tiles, so EPSG:4326 is asked for in mode 432623857 (requested
     * in EPSG:4326, tiled with a web mercator projection).
     */
    private fun getSelectedCrs(): Int {
        // For example, a spinner entry that parses to 3857 is passed on unchanged, while one that
        // parses to 4326 becomes 432623857.
        return WmsBboxFormatter.parseSrid(mapProjectionSpinner.selectedItem as String).let { if (it == 4326) 432623857 else it }
    }

    /**
     * Returns null when capabilities, the GetMap URL or the top-level envelope are missing. The
     * envelope and bounds come from the top-level layer, whatever layers are selected.
     */
    private fun createWmsTileLayer(): CustomWMSTiledMapLayer.WmsExtra? {
        val info = viewModel.capsInfo ?: return null
        val wmsVersion = getWmsVersion()
        val crs = getSelectedCrs()

        val getMapUrl = viewModel.getMapUrl ?: return null
        val layers = layersParam
        val envelope = info.capability?.layer?.envelope ?: return null

        return CustomWMSTiledMapLayer.WmsExtra(
            wmsVersion,
            crs,
            info.baseUrl,
            getMapUrl,
            layers,
            "",
            selectedImageFormat,
            envelope,
            getLayerBounds()
        )
    }

    /**
     * Layers without a lat/lon box are skipped. The first layer's box is copied in and every later
     * box is merged into it with union.
     */
    private fun unionLayerBounds(layers: List<WmsCapabilities.Capability.Layer>): BoundingBox {
        if (layers.isEmpty()) {
            return BoundingBox.FACTORY.getWorld()
        }

        val res = BoundingBox()
        for ((idx, layer) in layers.withIndex()) {
            val bb = layer.latLonBounds ?: continue
            if (idx == 0) {
                res.copyFrom(bb)
            } else {
                res.union(bb)
            }
        }

        return res
    }

    /**
     * The cast to a non-null String throws when the spinner has no selected item, as happens when
     * the capabilities list no map formats.
     */
    private val selectedImageFormat: String
        get() = imgFormatSpinner.selectedItem as String

    /**
     * Null whenever createWmsTileLayer is null. The file extension is derived from the selected
     * MIME format, and both identifiers are fixed to "test_wms".
     */
    private fun createTileLayerConfig(): CustomWMSTiledMapLayer.WmsInitConfig? {
        val wmsExtra = createWmsTileLayer() ?: return null
        val imgExtension = WmsBboxFormatter.getImageExtension(selectedImageFormat)
        return CustomWMSTiledMapLayer.WmsInitConfig(
            wmsExtra,
            "test_wms",
            "test_wms",
            imgExtension,
            0,
            20,
        )
    }

    /**
     * Fails when the capabilities carry no base URL. Otherwise it hands the shared layer and the
     * joined layer names to the view model. The callback runs exactly once on either path.
     */
    override fun process(cb: (ProcessResult) -> Unit) {
        val capsUrl = viewModel.capsInfo?.baseUrl
        if (capsUrl == null) {
            cb(WizardPageTabFragment.ProcessResult(false))
            return
        }

        viewModel.layer = wmsLayer
        // The CRS and format chosen on this page since onShow reach the stored layer too.
        viewModel.layerSettings = createWmsTileLayer() ?: viewModel.layerSettings
        // Runs after the fallback above, so it updates whichever settings object ended up stored;
        // when both are null, the safe call skips it.
        viewModel.layerSettings?.layerNames = layersParam

        cb(WizardPageTabFragment.ProcessResult(true))
    }

    /**
     * This is the adapter's live list, not a copy, so its order is the initial checked item
     * followed by taps in the order they happened.
     */
    private val selectedLayers: ArrayList<WmsCapabilities.Capability.Layer>
        get() {
            return wmsLayerAdapter.getSelectedLayers()
        }

    private val layersParam: String
        get() {
            // Names are joined in selection order, so tapping B then A gives a different parameter
            // than tapping A then B.
            return WmsBboxFormatter.joinLayerNames(selectedLayers)
        }

    /**
     * Keeps selection in two places, the isChecked flag on each item and the selectedLayers list,
     * and the click handler updates both before notifying.
     */
    private class LayerListAdapter(
        private val fragmentManager: FragmentManager,
        private val inflater: LayoutInflater,
        private val wmsLayerListItems: List<WMSLayerListItem>,
        private val viewModel: WmsCapsViewModel,
        private val selectionListener: LayerSelectionListener?
    ) :
        RecyclerView.Adapter<LayerListAdapter.LayerViewHolder>() {

        class LayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val infoSwitcher: ViewSwitcher = itemView.findViewById(R.id.viewswitcherInfo)
            private val idLabelView: IdLabelView = itemView.findViewById(R.id.idLabelView)
            val checkView: View = itemView.findViewById(R.id.checkview)
            val titleText: TextView = itemView.findViewById(R.id.tv_layer_title)
            val nameText: TextView = itemView.findViewById(R.id.tv_layer_name)
            val descText: TextView = itemView.findViewById(R.id.tv_layer_desc)
            val infoButton: ImageButton = itemView.findViewById(R.id.bt_info)
        }

        /**
         * Seeded in init from the items that are already checked, which is normally the first
         * listed layer.
         */
        private val selectedLayers = ArrayList<WmsCapabilities.Capability.Layer>()

        init {
            wmsLayerListItems.forEach { item ->
                if (item.isChecked) {
                    selectedLayers.add(item.wmsLayer)
                }
            }
        }

        /**
         * The listener receives the checked layers in list order, which can differ from
         * selectedLayers' tap order; the fragment's listener ignores the argument and reads the
         * adapter again.
         */
        private fun notifySelectionChanged() {
            val listener = selectionListener ?: return
            listener.onLayersSelected(wmsLayerListItems.filter { it.isChecked }.map { it.wmsLayer })
        }

        override fun getItemCount(): Int {
            return wmsLayerListItems.size
        }

        fun getSelectedLayers(): ArrayList<WmsCapabilities.Capability.Layer> {
            return selectedLayers
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            return LayerViewHolder(
                inflater.inflate(
                    R.layout.list_item_wms_layer,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: LayerViewHolder, pos: Int) {
            val item = wmsLayerListItems[pos]

            // Set again on every bind, replacing the previous listener, so a recycled view always
            // toggles the item at its current position.
            holder.itemView.setOnClickListener { v: View? ->
                item.isChecked = !item.isChecked
                val checked = item.isChecked
                holder.checkView.visibility = if (checked) View.VISIBLE else View.GONE
                (holder.itemView as CheckableLinearLayout).isChecked = checked

                val array = selectedLayers
                val layer = item.wmsLayer
                if (checked) {
                    array.add(layer)
                } else {
                    array.remove(layer)
                }

                notifySelectionChanged()
            }

            // Bound views are recycled, so the check mark and checkable state are restored from
            // the item on every bind.
            val checked = item.isChecked
            holder.checkView.visibility = if (checked) View.VISIBLE else View.GONE
            (holder.itemView as CheckableLinearLayout).isChecked = checked

            holder.titleText.text = item.wmsLayer.title
            holder.nameText.text = item.wmsLayer.name

            val desc = item.wmsLayer.abstractText
            HtmlText.setTextOrHide(holder.descText, desc)

            // Opens the capabilities info dialog for this layer by name, using the view model's
            // capabilities URL, with the service group hidden.
            holder.infoButton.setOnClickListener { view: View ->
                val frag = WmsCapsInfoDialogFragment()
                val args = Bundle()
                args.putString("capsUrl", viewModel.url)
                args.putString("layerId", item.wmsLayer.name)
                args.putBoolean("hideServiceGroup", true)
                frag.arguments = args

                DialogHelper.showDialog(fragmentManager, frag)
            }
        }

        interface LayerSelectionListener {
            fun onLayersSelected(selectedLayers: List<WmsCapabilities.Capability.Layer>)
        }

    }

    /**
     * isChecked is mutable because the adapter flips it in place on every tap.
     */
    private data class WMSLayerListItem(
        val wmsLayer: WmsCapabilities.Capability.Layer,
        var isChecked: Boolean
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.frag_wiz_wms_layer_select, container, false)

        headerLayers = root.findViewById(R.id.tv_header_layers)
        headerSelectedLayer = root.findViewById(R.id.tv_selected_layers)

        bottomSheet = root.findViewById(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

        /**
         * Only wide layouts override the peek height; other layouts keep the value from the
         * layout.
         */
        if (resources.getBoolean(R.bool.wide_layout)) {
            bottomSheetBehavior.peekHeight =
                resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
        }

        mapProjectionSpinner = root.findViewById(R.id.spinner_map_projection)
        imgFormatSpinner = root.findViewById(R.id.spinner_img_format)
        recyclerView = root.findViewById(R.id.recyclerview)
        viewNoLayer = root.findViewById(R.id.view_no_layer)

        /**
         * The preview map is a child fragment declared in this page's layout, so it exists once
         * the layout is inflated.
         */
        mapFragment = childFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        mapFragment.setToggleVisible(false)

        return root
    }

    override fun onShow() {
        // Without capabilities or a capability section, nothing is rebuilt and the adapter stays
        // unset.
        val caps = viewModel.capsInfo ?: return
        val capability = caps.capability ?: return
        val namedLayers = capability.getNamedLayers()

        val context = requireContext()

        // Left empty when usableCrs is null or empty, which leaves the projection spinner with
        // no selectable item.
        val crsList = ArrayList<String>()
        capability.getUsableCrs()?.let { list ->
            if (list.isNotEmpty()) {
                crsList.addAll(list)
            }
        }

        val projAdapter = ArrayAdapter(context, R.layout.lv_item_default, crsList)
        mapProjectionSpinner.adapter = projAdapter
        // Both spinner listeners have empty bodies, so changing the projection or format does not
        // refresh the preview. The new value is used at the next layer tap or in process.
        if (crsList.size > 1) {
            mapProjectionSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        }

        val formatAdapter =
            ArrayAdapter(context, R.layout.lv_item_default, capability.mapFormats)
        imgFormatSpinner.adapter = formatAdapter
        if (capability.mapFormats.size > 1) {
            imgFormatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        val items = ArrayList<WMSLayerListItem>()
        namedLayers.forEach { layer ->
            val bb = layer.latLonBounds
            if (bb == null || !bb.isValid()) {
                return@forEach
            }

            // Only the first layer kept is checked, because items is empty only then. With layers
            // A (no box), B and C, B starts checked.
            val listItem = WMSLayerListItem(layer, items.isEmpty())
            items.add(listItem)
        }

        // Counts every named layer, including those skipped above for a missing or invalid box,
        // so the header can show more layers than the list holds.
        headerLayers.headerText = resources.getQuantityString(
            R.plurals.wms_layer_count,
            namedLayers.size,
            namedLayers.size
        )

        val frgManager = childFragmentManager
        val inflater = LayoutInflater.from(context)

        val listener = object : LayerListAdapter.LayerSelectionListener {
            override fun onLayersSelected(selectedLayers: List<WmsCapabilities.Capability.Layer>) {
                updateMapLayer()
            }
        }

        wmsLayerAdapter =
            LayerListAdapter(
                frgManager,
                inflater,
                items,
                viewModel,
                listener
            )
        recyclerView.adapter = wmsLayerAdapter

        val columns = if (recyclerView.resources.getBoolean(R.bool.wide_layout)) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(context, columns)

        headerSelectedLayer.text = layersParam

        // Stops here when capabilities, the GetMap URL or the envelope are missing, leaving the
        // preview unconfigured.
        val tileLayerConfig = createTileLayerConfig() ?: return

        val messageCollector = MessageCollector()

        wmsLayer.initialize(requireContext(), tileLayerConfig, messageCollector)
        // Stored before the error check, so the settings reach the view model even when
        // initialization reported errors.
        viewModel.layerSettings = tileLayerConfig.wmsExtra

        // When errors are reported, only a dialog is shown and the preview map is not configured.
        if (messageCollector.hasErrors()) {
            val dlg = AlertDialogFragment()
            val args = Bundle()
            args.putString("title", messageCollector.title)
            args.putString("msg", messageCollector.buildMessage())
            dlg.arguments = args
            DialogHelper.showDialog(childFragmentManager, dlg)
            return
        }

        val bbox = getLayerBounds()
        val center = bbox.getCenter()
        val mapW = mapFragment.mapViewWidth
        val mapH = mapFragment.mapViewHeight
        // Fits the top-level layer bounds to the map view's size, but never goes below the layer's
        // minimum zoom.
        val zoomLevel = max(GeoMath.zoomForBox(
            bbox,
            mapW, mapH,
            1f,
            20
        ), wmsLayer.minZoom)

        val config = TileMapPreviewFragment.MapInitConfig(
            wmsLayer,
            center.latitude,
            center.longitude,
            zoomLevel,
            false,
            true,
            true
        )
        // The page itself receives the preview's callbacks.
        config.callback = this

        mapFragment.applyConfig(context, config)
    }
}
