/*
 * Lets the user pick a folder of map tiles, scans it in the background and turns it into a local
 * file-cache layer. onFolderPicked starts ScanCacheFolderTask, whose doInBackground reads the one-
 * or two-digit zoom subfolders and walks them with TileFileVisitor until a file with a supported
 * image extension turns up. The visitor records suffix and separator in the shared CacheFolderInfo
 * and stores the file in firstFoundTileFile. onPostExecute keeps the result in cacheFolderInfo,
 * fills the form and enables the test button only for a valid scan. Testing builds a preview layer
 * centered on that first tile, and saveCacheLayer inserts the layer and finishes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.asynctask.ProgressTask
import app.geo.CancelableCallback
import app.geo.FileUtils
import app.layers.LayerManager
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File
import java.util.regex.Pattern

/**
 * Add layers from local folder-layout.
 */
class AddLocalCacheLayerFragment : androidx.fragment.app.Fragment() {

    /**
     * Scan local folder.
     */
    inner class ScanCacheFolderTask(ctx: androidx.fragment.app.FragmentActivity) : ProgressTask<File, Void, CacheFolderInfo>(ctx, false, true) {

        /**
         * Test if the file name is a number of one or two digits.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun matchesNumericName(pattern: Pattern, f: File, s: String): Boolean {
            // The whole name must match, so "7" and "18" pass while "123" or "7a" fail; the
            // directory argument f is ignored.
            return pattern.matcher(s).matches()
        }

        override fun doInBackground(vararg params: File): CacheFolderInfo {
            val folder = params[0]

            val ret = CacheFolderInfo(folder)

            val pattern = Pattern.compile("[0-9]{1,2}")
            // list returns null when folder is not a readable directory, and that case ends the
            // scan at once with an invalid result.
            val zoomFolderNames = folder.list { f, s -> matchesNumericName(pattern, f, s) }
                    ?: return ret.apply {
                        isValid = false
                    }

            // An empty listing starts out invalid; the walk loop then finds no folder, so the
            // check after it returns the result as invalid anyway.
            ret.isValid = zoomFolderNames.isNotEmpty()

            // get zoomlevel min-max
            var min = Int.MAX_VALUE
            var max = Int.MIN_VALUE

            for (name in zoomFolderNames) {
                val zoomLevel = Integer.parseInt(name)
                min = kotlin.math.min(zoomLevel, min)
                max = kotlin.math.max(zoomLevel, max)
            }
            // Clamps the observed range to 0..21; for example, folders 3, 9 and 12 give minZoom 3
            // and maxZoom 12.
            ret.minZoom = kotlin.math.max(0, min)
            ret.maxZoom = kotlin.math.min(21, max)

            // iterate through all zoomlevel subfolders and get some meta-data
            val fDelegate = TileFileVisitor(ret, this@AddLocalCacheLayerFragment)

            var lastZoomFolder : File? = null
            val stringComparator = FolderNameComparator()
            // Numeric sort so the walk starts at the lowest zoom: "2", "10", "9" become 2, 9, 10
            // instead of the string order 10, 2, 9.
            zoomFolderNames.sortWith(stringComparator)
            for (name in zoomFolderNames) {
                // look for a tile file in this zoom-level folder
                val path = File(folder, name)
                FileUtils.walkFiles(path, fDelegate)
                // lastZoomFolder is set only after the visitor found a supported tile, so it stays
                // null when no folder holds one.
                if (fDelegate.isCancelled) {
                    lastZoomFolder = path
                    break
                }
            }

            // no zoom-levels with one file found at all .. ?
            if (lastZoomFolder == null) {
                ret.isValid = false
                return ret
            }

            // Derives the preview center from the layout zoom/x/y.suffix: for
            // .../12/2200/1343.png, previewZoom is 12, tileX is 2200 and tileY is 1343, converted
            // to lon/lat by TileMath. ret.suffix is set by the visitor together with
            // firstFoundTileFile, so it is non-null here.
            firstFoundTileFile?.let { firstTileFile ->
                val parts = firstTileFile.absolutePath.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.size > 2) {
                    val fileName = parts[parts.size - 1]
                    val tileX = parts[parts.size - 2].toLong()
                    // indexOf still finds the suffix when the separator follows it, so "1343.png_"
                    // with suffix ".png" yields 1343.
                    val tileY = fileName.substring(0, fileName.indexOf(ret.suffix!!)).toLong()
                    ret.previewZoom = parts[parts.size - 3].toInt()
                    ret.centerLon = tileIndexCalculator.tileXToLon(tileX, ret.previewZoom, 256)
                    ret.centerLat = tileIndexCalculator.tileYToLat(tileY, ret.previewZoom, 256)
                }
            }
            return ret
        }

        override fun onPostExecute(result: CacheFolderInfo?) {
            super.onPostExecute(result)

            cacheFolderInfo = result
            // Disabling first means a failed rescan leaves the test button off even after an
            // earlier valid scan, while the form fields keep their old text.
            btTest.isEnabled = false
            result?.let {
                if (it.isValid) {
                    etPath.setText(it.folder.absolutePath)
                    etName.setText(it.folder.name)
                    etMinZoom.setText(it.minZoom.toString())
                    etMaxZoom.setText(it.maxZoom.toString())
                    btTest.isEnabled = true
                }
            }
        }

        /**
         * Iterate through the file-tree and test some files.
         */
        inner class TileFileVisitor(
            /**
             * The result object for the cache-folder.
             */
            private val cacheFolder: CacheFolderInfo,
            private val fragment: AddLocalCacheLayerFragment
        ) : CancelableCallback.FileCallback() {

            /** Set once a tile file with a supported extension has been found. */
            private var cancelled = false

            /**
             * Files without an extension are skipped; otherwise a trailing underscore is stripped
             * and remembered as the separator, so "png_" counts as png.
             */
            override fun deliver(f: File) {
                val ext = FileUtils.getFileExtension(f)
                if (ext == null || ext.isEmpty()) {
                    return
                }

                var extension = ext.trim()
                // remove trailing _ from extension
                if (extension.endsWith("_")) {
                    cacheFolder.separator = "_"
                    extension = extension.substring(0, extension.length - 1)
                }

                // A match records the suffix with its dot and the file, and sets the flag that
                // doInBackground checks after each folder walk.
                if (SUPPORTED_EXTENSIONS.contains(extension)) {
                    cacheFolder.suffix = ".$extension"
                    fragment.firstFoundTileFile = f
                    cancelled = true
                }
            }

            override var isCancelled: Boolean
                get() = cancelled
                set(value) {
                    cancelled = value
                }
        }
    }

    /**
     * Holds the results of scanning a cache-folder.
     */
    class CacheFolderInfo(
            /** The original cache-folder. */
            val folder: File) {
        var minZoom: Int = 0
        var maxZoom: Int = 0
        var suffix: String? = null
        var centerLon: Double = 0.0
        var centerLat: Double = 0.0
        var previewZoom: Int = 0
        var separator: String? = null
        var isValid = false
    }

    /**
     * Compares names of dirs that are numbers, so sorting gets more intuitive.
     */
    private class FolderNameComparator : Comparator<String> {

        /**
         * Orders numeric names by value, so "9" sorts before "10"; if either name is not an
         * integer, it falls back to plain string order.
         */
        override fun compare(lhs: String, rhs: String): Int {
            try {
                val lhsF = Integer.parseInt(lhs)
                val rhsF = Integer.parseInt(rhs)
                return lhsF - rhsF

            } catch (nfe: NumberFormatException) {
                return lhs.compareTo(rhs)
            }

        }
    }

    private lateinit var etPath: EditText
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText

    private lateinit var btBrowse: Button
    private lateinit var btTest: Button

    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /** Holds the scan results of the local cache folders. */
    private var cacheFolderInfo: CacheFolderInfo? = null

    private val tileIndexCalculator = TileMath()

    /** The first tile file found; used to center the map preview. */
    private var firstFoundTileFile: File? = null

    /**
     * Requires a valid scan in cacheFolderInfo. It is reached only from the test button, which
     * onPostExecute enables only for a valid result. It builds a layer from the edited name and
     * the scanned path, suffix and zoom range. It then shows that layer in the child preview
     * fragment at the scanned center and preview zoom, reveals the map container and notifies the
     * host, which must be an AddLocalCacheLayerFragmentActivity.
     */
    private fun createLayerAndPreview() {
        val ctx = requireContext()
        val cl = FileCacheLayer()
        cl.initialize(ctx,
                TiledMapLayer.LayerParams("", etName.text.toString().trim(),
                        cacheFolderInfo!!.folder.absolutePath,
                        cacheFolderInfo!!.suffix,
                        cacheFolderInfo!!.minZoom,
                        cacheFolderInfo!!.maxZoom, 256, true, false), null)
        mapPreviewFragment.applyConfig(ctx, TileMapPreviewFragment.MapInitConfig(cl, cacheFolderInfo!!.centerLat,
                cacheFolderInfo!!.centerLon, cacheFolderInfo!!.previewZoom, true, true, true))
        mapViewRoot.visibility = View.VISIBLE
        (activity as AddLocalCacheLayerFragmentActivity).onLayerAdded()
    }

    /**
     * Start the FileBrowseActivity.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onBrowseClick(v: View) {
        // startActivityForResult is called on the activity with request code 1, so the picked
        // folder comes back to the activity's onActivityResult rather than to this fragment.
        val i = Intent(activity, FileBrowseActivity::class.java)
        i.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.select_cache_folder))
        i.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        activity?.startActivityForResult(i, 1)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTestClick(v: View) {
        createLayerAndPreview()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.add_local_cache_layer, container, false)

        etPath = root.findViewById(R.id.et_path)
        etName = root.findViewById(R.id.et_layer_name)
        etMinZoom = root.findViewById(R.id.et_min_zoom)
        etMaxZoom = root.findViewById(R.id.et_max_zoom)

        btBrowse = root.findViewById(R.id.bt_browse)
        btBrowse.setOnClickListener {v -> onBrowseClick(v) }

        btTest = root.findViewById(R.id.bt_test)
        btTest.setOnClickListener {v -> onTestClick(v) }
        // Stays disabled until a scan returns a valid result.
        btTest.isEnabled = false

        mapViewRoot = root.findViewById(R.id.ll_mapview)
        // The preview fragment is declared inside the inflated layout, so it is looked up through
        // childFragmentManager.
        mapPreviewFragment = childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment

        return root
    }

    /**
     * Starts the scan for the chosen folder; the work runs in doInBackground, and its result
     * reaches the form through onPostExecute.
     */
    fun onFolderPicked(folder: Uri) {
        val folderFile = File(folder.path)
        val ctx = requireActivity()
        ScanCacheFolderTask(ctx).execute(folderFile)
    }

    /**
     * Adds the scanned cache folder as a new local layer.
     */
    fun saveCacheLayer() {
        // Does nothing until a scan has produced a valid result.
        val info = cacheFolderInfo?.takeIf { it.isValid } ?: return

        val ctx = requireContext()

        val cl = FileCacheLayer()
        cl.initialize(ctx,
                TiledMapLayer.LayerParams("", etName.text.toString().trim(),
                        info.folder.absolutePath,
                        info.suffix,
                        info.minZoom,
                        info.maxZoom, 256, true, false), null)

        // The activity is finished only when insertLocalLayer returns a non-null result; otherwise
        // the screen stays open with no message.
        val inserted = LayerManager.holder.getInstance(ctx).insertLocalLayer(ctx, cl, info.folder)
        if (inserted != null) {
            Toast.makeText(activity, R.string.layer_added,
                    Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    companion object {
        /** A list of supported extensions so we are able to test if this is really a cache directory. */
        private val SUPPORTED_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "gif")
    }
}
