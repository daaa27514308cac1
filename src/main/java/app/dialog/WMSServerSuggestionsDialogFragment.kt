/*
 * Lets the user browse a downloaded list of WMS servers and pass the chosen server's URL to the
 * hosting activity. onCreateView inflates a two-page ViewSwitcher and sets up a map preview, then
 * starts loadLayerSuggestions. That method fetches and parses JSON off the main thread, then fills
 * the list on the main thread or shows a Snackbar. Clicking an item stores it in selectedServer,
 * fills the detail text views, fits the map to its bounding box and flips to the second page. The
 * back image returns to the list, and the select button hands gcUrl to the activity when it
 * implements AlertWebViewDialogFragment.WebViewClickListener.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.AppLog
import app.geo.TextFetcher
import app.layers.LayerManager
import com.miberen.mapapp.R
import com.miberen.mapapp.LocalizedStrings
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.MiberenWebUtils as WebUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.track.BoundingBox
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a dialog fragment with WMS server suggestions to pick a server url from. As this needs network access,
 * loading errors are only reported to the user.
 */
class WMSServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * Carries either the parsed list or, with servers null, the exception that stopped loading;
     * loadLayerSuggestions shows the list whenever it is non-null and otherwise reports the error.
     */
    private class ServerResult(val servers: ArrayList<WMSServerInfo>?) {
        var error: Throwable? = null
    }

    /**
     * One parsed server entry; each field stays null when its key is absent from the entry's
     * "server" object.
     */
    private class WMSServerInfo {
        var region: String? = null
        var area: String? = null
        var gcUrl: String? = null
        var title: String? = null
        var abstract: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null


        /**
         * Falls back to an empty string so a missing title never yields null from a non-null
         * String return.
         */
        override fun toString(): String {
            return title ?: ""
        }
    }

    private class ServerListAdapter(context: Context, private val inflater: LayoutInflater, servers: ArrayList<WMSServerInfo>) : ArrayAdapter<WMSServerInfo>(context, R.layout.listitem_wms_server, servers) {

        private class ViewHolder {
            lateinit var tvAreaAndRegion: TextView
            lateinit var tvTitle: TextView
        }

        /**
         * A new row is inflated and its two text views are cached in a ViewHolder stored as the
         * view tag; a recycled row reads that tag back, so recycled rows must come from this
         * method.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {

            val rootView: View
            val viewHolder: ViewHolder
            if (_convertView == null) {
                rootView = inflater.inflate(R.layout.listitem_wms_server, parent, false)

                viewHolder = ViewHolder()
                viewHolder.tvAreaAndRegion = rootView.findViewById(R.id.tv_region_and_area)
                viewHolder.tvTitle = rootView.findViewById(R.id.tv_title)
                rootView.tag = viewHolder
            } else {
                rootView = _convertView
                viewHolder = rootView.tag as ViewHolder
            }

            // The region goes through LocalizedStrings.translate, and the area is appended after a
            // comma only when present; with no area, the row shows just the translated region.
            getItem(position)?.let {
                val sb = StringBuilder(LocalizedStrings.translate(it.region))
                if (it.area != null) {
                    sb.append(", ")
                    sb.append(it.area)
                }
                viewHolder.tvAreaAndRegion.text = sb.toString()
                viewHolder.tvTitle.text = it.title
            }

            return rootView
        }
    }

    private lateinit var listView: ListView
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView
    private lateinit var map: TileMapPreviewFragment
    private var selectedServer: WMSServerInfo? = null

    /** Downloads and parses the server info. */
    private fun getServerResult(): ServerResult {

        // Any failure in fetching, JSON parsing or the casts below is caught, logged and returned
        // as an error result instead of being thrown to the coroutine.
        try {
            val jsonStr = TextFetcher().fetch(WebUtils.getLocationUrl(requireContext())).result

            val servers = ArrayList<WMSServerInfo>()
            // A null fetch result gives an empty list rather than an error, so the list simply
            // shows no rows.
            jsonStr?.let {
                val root = JSONObject(jsonStr)
                val jsonServers = root.getJSONArray("wmsindex")
                for (i in 0 until jsonServers.length()) {
                    // Null array slots are skipped, but an entry that is not an object or lacks
                    // "server" throws, and that discards the whole list.
                    if (jsonServers.isNull(i)) {
                        continue
                    }
                    val obj = jsonServers.get(i) as JSONObject
                    val serverObj = obj.get("server") as JSONObject

                    val info = WMSServerInfo()
                    info.gcUrl = optStringOrNull(serverObj, "gcurl")
                    info.region = optStringOrNull(serverObj, "region")
                    info.area = optStringOrNull(serverObj, "area")
                    info.title = optStringOrNull(serverObj, "title")
                    info.abstract = optStringOrNull(serverObj, "abstract")
                    info.crs = optStringOrNull(serverObj, "crs")
                    info.bbox = optStringOrNull(serverObj, "bbox")
                    info.formats = optStringOrNull(serverObj, "formats")

                    // Only entries with a non-blank title are kept; a missing title or one like "
                    // " drops the entry.
                    info.title?.also {
                        if (!it.isBlank()) {
                            servers.add(info)
                        }
                    }
                }

            }

            return ServerResult(servers)
        } catch (e: Exception) {
            AppLog.logError(e)
            return ServerResult(null).also { servResult ->
                servResult.error = e
            }
        }
    }

    /**
     * Gets a string from the json object.
     *
     * @return The string or 'null' if the json object has no such key.
     */
    private fun optStringOrNull(json: JSONObject, name: String): String? {
        return if (json.has(name)) {
            json.getString(name)
        } else null
    }


    /**
     * Shows the first page of the switcher.
     */
    private fun showFirstPage(v: View) {
        // Child 0 is the server list and child 1 the detail page that onItemClick switches to.
        viewSwitcher.displayedChild = 0
    }


    /**
     * Will be called if the user clicks on the 'select' button.
     */
    private fun onSelectClick(v: View) {
        // Does nothing without a selection, a gcUrl or an activity implementing the listener; the
        // dialog is dismissed only after the URL was delivered.
        selectedServer?.gcUrl?.also {
            (activity as? AlertWebViewDialogFragment.WebViewClickListener)?.also { listener ->
                listener.onUrlClicked(it)
                dialog?.dismiss()
            }
        }
    }


    /**
     * Load layer suggestions and show them (or showing error if the loading fails).
     */
    private fun loadLayerSuggestions() {
        // The view lifecycle scope cancels the download when the view is destroyed; the network
        // call runs on IO and every view update switches back to Main.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val result = getServerResult()
            withContext(Dispatchers.Main) {
                result.servers?.also {
                    listView.adapter = ServerListAdapter(requireContext(), layoutInflater, it)
                } ?: run {
                    // Uses a generic error string when the exception carries no message.
                    Snackbar.make(viewSwitcher, result.error?.message ?: getString(R.string.error_occurred), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val window = dialog?.window

        // request a window without the title
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        val rootView = inflater.inflate(R.layout.dlg_wms_server_suggestions, container, false)
        listView = rootView.findViewById(R.id.listview)
        viewSwitcher = rootView.findViewById(R.id.viewswitcher)

        // Init back button
        val ivBack = rootView.findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { v -> showFirstPage(v) }

        // Init TextViews with content
        tvTitle = rootView.findViewById(R.id.tv_title)
        tvAbstract = rootView.findViewById(R.id.tv_abstract)
        tvCRS = rootView.findViewById(R.id.tv_crs)
        tvFormats = rootView.findViewById(R.id.tv_formats)

        // Init 'select' fab
        val fab = rootView.findViewById<FloatingActionButton>(R.id.fab_select)
        fab.setOnClickListener { v -> onSelectClick(v) }

        // init the map preview
        map = childFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment
        // The preview starts at 0,0 on the fallback layer at its default zoom, with zoom controls
        // and map toggle hidden; it only moves when an item is picked.
        requireContext().also { ctx ->
            val layer = LayerManager.getInstance(ctx).getLayerWithFallback(ctx, -1L, true, null)!!
            val mapInitConfig = TileMapPreviewFragment.MapInitConfig(layer, 0.0, 0.0, layer.getDefaultZoomLevel(), false, false, false)
            mapInitConfig.showZoomControls = false
            mapInitConfig.showMapToggle = false

            map.applyConfig(ctx, mapInitConfig)
        }

        // init the listview
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // This fragment handles clicks itself through onItemClick.
        listView.onItemClickListener = this

        // load the suggestions
        loadLayerSuggestions()

        return rootView
    }

    /**
     * The list items are the WMSServerInfo objects given to ServerListAdapter, so the cast
     * matches; null fields leave the matching text view empty.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        (listView.getItemAtPosition(position) as WMSServerInfo).also { server ->
            selectedServer = server

            tvTitle.text = server.title
            tvAbstract.text = server.abstract
            tvCRS.text = server.crs
            tvFormats.text = server.formats

            // Without a bbox the map keeps whatever area it showed before.
            server.bbox?.also { bboxStr ->
                map.fitBBox(BoundingBox.FACTORY.fromString(bboxStr))
            }

            viewSwitcher.displayedChild = 1
        }
    }
}
