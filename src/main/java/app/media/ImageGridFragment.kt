/*
 * Shows the entries of a photo folder as a grid of thumbnails, each with its pixel size in dp and
 * its file size, and opens a tapped photo in a viewer screen. The options menu switches between
 * the pictures and thumbnails folders or empties the current one, and every switch builds a fresh
 * adapter through loadDirectory. The adapter uses a per-adapter bitmap cache and otherwise starts
 * a background task per cell that loads or creates a scaled thumbnail. A long press starts an
 * action mode, and the selectionMode flag it sets decides whether a tap opens a photo or only
 * changes the selection.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.miberen.mapapp.R
import com.miberen.mapapp.ViewPhotoActivity

import app.geo.BitmapCache
import app.geo.FileUtils
import app.geo.PhotoUtils
import app.geo.UnitFormatter

import java.io.File
import java.lang.ref.WeakReference

class ImageGridFragment : Fragment(){

    private lateinit var gridView: GridView
    private lateinit var tvPath: TextView
    private var adapter: ImageFileAdapter? = null
    private var currentDir: File? = null
    /**
     * True only between onCreateActionMode and onDestroyActionMode; the item click listener
     * branches on it.
     */
    private var selectionMode: Boolean = false
    /**
     * Holds the mode started by the last long press so a click can end it or refresh its menu.
     */
    private var actionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(0, 1, 0, R.string.delete_folder)
        menu.add(0, 2, 0, R.string.pictures)
        menu.add(0, 3, 0, R.string.thumbnails)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_grid, container, false)

        val ctx = context!!
        currentDir = PhotoUtils.getPicturesDir(ctx)

        gridView = view.findViewById(android.R.id.list)
        gridView.emptyView = view.findViewById(R.id.list_empty_view)

        // In multiple choice mode every click toggles the item's checked state, including clicks
        // outside selection mode.
        gridView.choiceMode = GridView.CHOICE_MODE_MULTIPLE
        tvPath = view.findViewById(R.id.tvPath)
        loadDirectory(ctx)

        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (!selectionMode) {
                // Undoes the check the tap just toggled, so outside selection mode a tap opens the
                // photo and leaves nothing selected.
                gridView.setItemChecked(position, false)
                val file = adapter?.getItem(position)
                if (file != null) {
                    openPhoto(file)
                }
            } else if (gridView.checkedItemCount == 0) {
                // Clearing the last check ends the mode; otherwise invalidate makes
                // onPrepareActionMode re-evaluate whether exactly one item is checked.
                actionMode?.finish()
            } else {
                actionMode?.invalidate()
            }
        }
        gridView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            gridView.setItemChecked(position, true)
            // Returning true consumes the long press, so no click event follows and the item stays
            // checked.
            actionMode = activity?.startActionMode(ActionModeCallback())
            true
        }

        return view
    }

    private fun loadDirectory(ctx: Context, createThumbs: Boolean = true) {
        // listFiles gives null for a missing or unreadable folder, and then the old adapter and
        // path label stay in place; otherwise every entry of the folder becomes a cell,
        // unfiltered.
        currentDir?.listFiles()?.let { files ->
            adapter = ImageFileAdapter(ctx, files, createThumbs)
            gridView.adapter = adapter
            tvPath.text = currentDir?.absolutePath ?: ""
        }
    }

    private fun openPhoto(photoFile: File) {
        val ctx = requireActivity()
        val uri = PhotoUtils.getFileUri(ctx, photoFile)
        val intent = Intent(ctx, ViewPhotoActivity::class.java)
        // The viewer receives the photo as a URI string under the "photo_uri" extra.
        intent.putExtra("photo_uri", uri.toString())
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                currentDir?.let {
                    FileUtils.deleteRecursively(it)
                    // The folder is recreated after deletion so it stays available and the reload
                    // shows an empty grid.
                    if (!it.exists()) {
                        it.mkdir()
                    }
                    val ctx = requireContext()
                    loadDirectory(ctx)
                }
            }
            2 -> {
                val ctx = context!!
                currentDir = PhotoUtils.getPicturesDir(ctx)
                loadDirectory(ctx)
            }
            3 -> {
                val ctx = context!!
                currentDir = PhotoUtils.getThumbsDir(ctx)
                // Files in the thumbnails folder are decoded directly instead of getting
                // thumbnails of their own.
                loadDirectory(ctx, false)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The layout id -1 is never inflated because getView builds every cell itself. All caches live
     * only as long as this adapter, so each loadDirectory starts them empty.
     */
    private class ImageFileAdapter(ctx: Context, objects: Array<File>, val createThumbNails: Boolean) : ArrayAdapter<File>(ctx, -1, objects) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val bitmapCache: BitmapCache = BitmapCache(ctx)
        /**
         * Keyed by absolute path; only successful reads are stored, so a file whose info cannot be
         * read is read again on each bind.
         */
        private val infoCache = HashMap<String, PhotoUtils.ImageInfo>()
        private val context = ctx
        /**
         * Pixel size of one dp, used as the divisor in formatInfo.
         */
        private val pxPerDp = context.resources.getDimensionPixelSize(R.dimen.one_dp)

        /**
         * Ids equal positions, which stay tied to the same files because the file array is fixed
         * for this adapter.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            val viewHolder: ViewHolder
            // New cells get a ViewHolder stored in the view tag; recycled cells reuse it and skip
            // the findViewById lookups.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.thumb_grid_item_view, parent, false)
                viewHolder = ViewHolder()
                viewHolder.imageView = rowView.findViewById(R.id.imageView)
                viewHolder.tvImgDimension = rowView.findViewById(R.id.tvImgDimension)
                viewHolder.tvFileSize = rowView.findViewById(R.id.tvFileSize)
                viewHolder.tvLabel = rowView.findViewById(R.id.tvLabel)
                rowView.tag = viewHolder
            } else {
                rowView = convertView
                viewHolder = convertView.tag as ViewHolder
            }
            val photoFile = getItem(position)
            if (photoFile != null) {
                viewHolder.tvLabel.text = photoFile.name

                val bmp = bitmapCache.get(photoFile.name)
                if (bmp == null) {
                    // The tag records which file this image view is waiting for; a task whose file
                    // no longer matches, because the cell was recycled, discards its result.
                    viewHolder.imageView.tag = photoFile.name

                    ThumbnailTask(context, viewHolder.imageView, viewHolder.tvImgDimension, viewHolder.tvFileSize, bitmapCache).execute(photoFile)
                } else {
                    // Clearing the tag makes any task still pending for this view ignore its
                    // result, so it cannot replace the cached bitmap.
                    viewHolder.imageView.tag = null
                    viewHolder.imageView.setImageBitmap(bmp)

                    loadPhotoInfo(photoFile)?.let {
                        viewHolder.tvImgDimension.text = formatInfo(it)
                        viewHolder.tvFileSize.text = UnitFormatter.formatBytesText(context, it.fileSize)
                    }

                }
            }

            return rowView
        }

        /**
         * Returns the cached info for the path, or reads it and caches a non-null result; null
         * means the info could not be read.
         */
        private fun loadPhotoInfo(photoFile: File): PhotoUtils.ImageInfo? {
            val key = photoFile.absolutePath
            return if (infoCache.containsKey(key)) {
                infoCache[key]
            } else {
                PhotoUtils.readImageInfo(photoFile)?.let {
                    infoCache[key] = it
                    it
                }
            }
        }

        // image dimensions expressed in dp
        private fun formatInfo(photoInfo: PhotoUtils.ImageInfo): String {
            // Integer division drops the remainder: a 1080 by 1920 px image with 3 px per dp gives
            // "360dp x 640dp".
            return "${photoInfo.width / pxPerDp}dp x ${photoInfo.height / pxPerDp}dp"
        }

        private class ViewHolder {
            lateinit var imageView: ImageView
            lateinit var tvImgDimension: TextView
            lateinit var tvFileSize: TextView
            lateinit var tvLabel: TextView
        }

        /**
         * The views are held weakly so a pending task does not keep a discarded cell alive. As an
         * inner class it reaches createThumbNails, loadPhotoInfo and formatInfo of its adapter.
         */
        private inner class ThumbnailTask(ctx: Context, imageView: ImageView, tvImgDimension: TextView, tvFileSize: TextView, private val cache: BitmapCache) : AsyncTask<File, Void, Bitmap?>() {
            private val imageRef = WeakReference(imageView)
            private val dimensionsRef = WeakReference(tvImgDimension)
            private val fileSizeRef = WeakReference(tvFileSize)
            private lateinit var photoFile: File
            private lateinit var fileName: String
            private val context = ctx
            private val thumbSizePx = context.resources.getDimensionPixelSize(R.dimen.grid_thumb_size)

            override fun doInBackground(vararg params: File): Bitmap? {
                // Only the first file passed to execute is used.
                photoFile = params[0]
                fileName = photoFile.name

                val thumbPath = if (createThumbNails) {
                    val thumbFile = PhotoUtils.getThumbFile(context, "GRIDTHUMB_", photoFile.name)
                    if (thumbFile.exists()) {
                        thumbFile.absolutePath
                    } else {
                        // A missing thumbnail is created from the photo within a square of
                        // thumbSizePx, and the returned bitmap is used directly without reading
                        // the saved file back.
                        return PhotoUtils.scaleAndSave(photoFile, thumbFile, thumbSizePx, thumbSizePx, true)
                    }
                } else {
                    // Without thumbnails the file itself is decoded at full size.
                    photoFile.absolutePath
                }
                return BitmapFactory.decodeFile(thumbPath)
            }

            override fun onPreExecute() {
                val iv = imageRef.get()
                iv?.setImageResource(placeholderRes)
            }

            override fun onPostExecute(result: Bitmap?) {
                var bmp = result
                // A cancelled task shows the placeholder instead of its bitmap.
                if (isCancelled) {
                    bmp = null
                }

                val ctx = this@ImageFileAdapter.getContext() ?: return

                val iv = imageRef.get()
                val tvDimension = dimensionsRef.get()
                val tvFileSize = fileSizeRef.get()
                // Results apply only when the view still exists and still awaits this file.
                if (iv != null && fileName == iv.tag) {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp)

                        loadPhotoInfo(photoFile)?.let {
                            tvDimension?.text = formatInfo(it)
                            tvFileSize?.text = UnitFormatter.formatBytesText(ctx, it.fileSize)
                        }

                        // Clearing the tag marks the cell as done, and the cache then lets later
                        // binds of the same name skip the task.
                        iv.tag = null

                        cache.put(fileName, bmp)
                    } else {
                        iv.setImageDrawable(ContextCompat.getDrawable(ctx, placeholderRes))
                        // On failure the size text comes from the file itself while the dimension
                        // text is left unchanged.
                        tvFileSize?.text = UnitFormatter.formatFileSize(ctx, photoFile)
                    }
                }
            }
        }
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // The edit item opens the photo only when exactly one file is checked, and the
                // click counts as handled either way.
                10 -> {
                    val files = collectCheckedFiles()
                    if (files.size == 1) {
                        files.firstOrNull()?.let { openPhoto(it) }
                    }
                    return true
                }
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 10, 0, R.string.edition)
            selectionMode = true
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Unchecks every item however the mode ends, so the next tap outside selection mode
            // starts from an empty selection.
            gridView.run {
                for (i in 0 until count) {
                    gridView.setItemChecked(i, false)
                }
            }
            selectionMode = false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Matches the check in onActionItemClicked: the edit item is enabled for exactly one
            // checked file.
            menu.findItem(10).isEnabled = gridView.checkedItemCount == 1
            return true
        }
    }

    private fun collectCheckedFiles(): ArrayList<File> {
        val li = ArrayList<File>()
        // The sparse array can hold false entries for items that were checked and then unchecked,
        // so each value is tested before its key is used.
        val ar = gridView.checkedItemPositions
        val size = ar.size()
        for (i in 0 until size) {
            if (ar.valueAt(i)) {
                val selFile = gridView.getItemAtPosition(ar.keyAt(i)) as File
                li.add(selFile)
            }
        }
        return li
    }

    companion object {

        /**
         * Shown while a thumbnail loads and when loading fails.
         */
        private val placeholderRes = R.drawable.photo_placeholder
    }
}
