/*
 * Lets a caller pick a file or a folder by browsing directories in a list. The intent action's
 * suffix picks file or folder mode, and extras supply extension filters, flags, a title, a hint
 * and a start directory. onCreate reads these and calls browseTo. For a directory, browseTo
 * rebuilds items through populateList, which filters with isAcceptable, picks icons, sorts and
 * prepends a ".." row, and hands the list to FileAdapter. For a file, browseTo opens a
 * confirmation dialog whose positive button returns the file in the result intent.
 * currentDirectory is the shared state that row clicks resolve against, and it is saved and
 * restored across recreation.
 */
package com.miberen.mapapp.util

import android.app.Activity
import android.app.ListActivity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.io.File

import app.geo.FileUtils
import app.geo.getMessageOrDefault

import com.miberen.mapapp.R

/**
 * Usage:
 * ```
 * val intent = Intent("com.miberen.filebrowser.PICK_FILE")
 * val startDir = File("path_to_my_data")
 * intent.putExtra("de.miberen.tilemapview.util.FILEEXT", ".mbtiles")
 * intent.putExtra("start.dir", startDir.absolutePath)
 * startActivityForResult(intent, 0)
 * ```
 */
class FileBrowseActivity : ListActivity() {

    private lateinit var pathTV: TextView
    private lateinit var hintTV: TextView

    /**
     * Set only from the action suffix in onCreate, so an action matching neither suffix leaves
     * file mode.
     */
    private var pickFolder = false
    /**
     * Only the value 2 is tested, in onContextItemSelected, where it makes a non-writable file be
     * refused with a toast.
     */
    private var pickFlags = 0

    /**
     * Entries are compared with ".ext" built from the lowercased extension, so they must carry the
     * leading dot and be lowercase to match. When this is empty, every non-hidden file is
     * accepted.
     */
    private var fileExtensions: ArrayList<String> = ArrayList()

    /**
     * The same list instance is handed to FileAdapter, so list positions and indices here line up,
     * including the ".." row at index 0.
     */
    private val items: ArrayList<FileItem> = ArrayList()
    private var currentDirectory: File = File("/")

    /**
     * The ".." row is built from the label-only constructor, so its file stays null. Code that
     * needs a real file must check for that.
     */
    private class FileItem(val label: String, val icon: Drawable) : Comparable<FileItem> {

        var file: File? = null
            private set

        constructor(file: File, icon: Drawable) : this(file.name, icon) {
            this.file = file
        }

        // directories sort before files
        private fun sortKeyFor(f: File) = if (f.isDirectory) " ${f.name.lowercase()}" else f.name.lowercase()

        // When both items have files, their sort keys are compared. For example, directory "Maps"
        // gives " maps", which sorts before file "a.gpx" because a space is lower than any letter.
        // Otherwise the labels are compared ignoring case.
        override fun compareTo(other: FileItem): Int {
            val thisFile = file
            val otherFile = other.file
            return if (thisFile != null && otherFile != null) sortKeyFor(thisFile).compareTo(sortKeyFor(otherFile))
            else label.compareTo(other.label, true)
        }
    }

    /**
     * Keeps a reference to the activity's list rather than a copy, so it shows whatever
     * populateList last put there.
     */
    private class FileAdapter(ctx: Context, private val mItems: ArrayList<FileItem>) : BaseAdapter() {

        private val inflater = LayoutInflater.from(ctx)

        override fun getCount(): Int {
            return mItems.size
        }

        override fun getItem(position: Int): Any {
            return mItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only when a
         * row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cView: View
            val holder: ViewHolder

            if (null == convertView) {
                cView = inflater.inflate(R.layout.file_browser_item, parent, false)
                holder = ViewHolder()
                holder.icon = cView.findViewById(R.id.iv_icon)
                holder.label = cView.findViewById(R.id.tv_label)
                cView.tag = holder
            } else {
                cView = convertView
                holder = convertView.tag as ViewHolder
            }

            holder.label.text = mItems[position].label
            holder.icon.setImageDrawable(mItems[position].icon)

            return cView
        }
    }

    private class ViewHolder {
        lateinit var label: TextView
        lateinit var icon: ImageView
    }

    /**
     * Folder mode shows the absolute path in the message, while file mode shows only the name.
     * Cancel just dismisses the dialog.
     */
    private fun showConfirmDialog(file: File) {
        val listener = DialogInterface.OnClickListener { _, _ ->
            returnResult(file)
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(if (pickFolder) R.string.select_folder else R.string.select_file)
        builder.setIcon(R.drawable.ic_confirm)
        builder.setMessage(getString(if (pickFolder) R.string.confirm_select_folder else R.string.confirm_select_file, if (pickFolder) file.absolutePath else file.name))
        builder.setPositiveButton(if (pickFolder) R.string.select_folder else R.string.select_file, listener)
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            // ignore
        }
        builder.create().show()
    }

    private fun browseTo(file: File) {
        // The path label is updated before the type check, so choosing a file shows that file's
        // path while the list stays on its directory.
        pathTV.text = file.absolutePath
        try {
            if (file.isDirectory) {
                currentDirectory = file
                populateList(file.listFiles())
            } else {
                showConfirmDialog(file)
            }
        } catch (e: Exception) {
            // Failures such as a denied listing appear in the hint view instead of ending the
            // activity.
            showHint(
                e.getMessageOrDefault(
                    getString(R.string.error_occurred)
                )
            )
        }
    }

    /**
     * The match is a case-sensitive suffix test, and an empty array gives false.
     */
    private fun endsWithAny(checkItsEnd: String, fileEndings: Array<String>): Boolean {
        for (end in fileEndings) {
            if (checkItsEnd.endsWith(end)) {
                return true
            }
        }
        return false
    }

    /**
     * A null array, as returned for an unreadable directory, leaves only the ".." row, or no rows
     * at root.
     */
    private fun populateList(files: Array<File>?) {
        items.clear()
        val res = resources
        if (files != null) {
            for (file in files) {

                if (!isAcceptable(file)) continue

                val fileName = file.name

                // The first matching group wins, in the order image, web, package, audio, ".gpx",
                // ".kml", then the generic icon. For example, "track.gpx" gets ic_file_gpx unless
                // one of the earlier resource arrays also ends-matches it.
                val iconId = if (file.isDirectory) {
                    R.drawable.ic_folder
                } else {
                    val imageExt = res.getStringArray(R.array.extImage)
                    if (endsWithAny(fileName, imageExt)) {
                        R.drawable.ic_file_image
                    } else {
                        val webExt = res.getStringArray(R.array.extWebText)
                        if (endsWithAny(fileName, webExt)) {
                            R.drawable.ic_file_web
                        } else {
                            val packageExt = res.getStringArray(R.array.extPackage)
                            if (endsWithAny(fileName, packageExt)) {
                                R.drawable.ic_file_package
                            } else {
                                val audioExt = res.getStringArray(R.array.extAudio)
                                if (endsWithAny(fileName, audioExt)) {
                                    R.drawable.ic_file_audio
                                } else if (fileName.endsWith(".gpx")) {
                                    R.drawable.ic_file_gpx
                                } else if (fileName.endsWith(".kml")) {
                                    R.drawable.ic_file_kml
                                } else {
                                    R.drawable.ic_file
                                }
                            }
                        }
                    }
                }

                val drawable = ContextCompat.getDrawable(this, iconId)!!
                items.add(FileItem(file, drawable))
            }
        }
        // Sorting happens before ".." is inserted at index 0, so that row always stays on top.
        items.sort()
        // A root such as "/" has no parent, so it gets no ".." row.
        if (null != currentDirectory.parent) {
            val icon = res.getDrawable(R.drawable.ic_arrow_upward_black_24dp)
            items.add(0, FileItem("..", icon))
        }

        listAdapter = FileAdapter(this, items)
    }

    /**
     * Walks up until an ancestor exists. For example, "/a/b/c" with only "/a" present gives "/a".
     * If no ancestor exists, the original dir is returned.
     */
    private fun nearestExistingParent(dir: File): File {
        var file: File? = dir
        while (true) {
            file = file?.parentFile ?: return dir
            if (file.exists()) return file
        }
    }

    private fun returnResult(file: File) {
        // The launching intent is reused, so the caller receives its original extras plus a file
        // URI as data.
        intent.data = Uri.fromFile(file)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showHint(hint: String) {
        hintTV.text = hint
        hintTV.visibility = View.VISIBLE
    }

    /**
     * At root this does nothing, which matches populateList showing no ".." row there.
     */
    private fun goUp() {
        if (null != currentDirectory.parent) {
            val parent = currentDirectory.parentFile
            browseTo(parent)
        }
    }

    /**
     * The checks run in this order. Dot-prefixed names are rejected even for directories. Any
     * other directory is accepted. In folder mode every file is rejected. For example,
     * "Area.MBTiles" yields ".mbtiles" and matches a filter entry ".mbtiles".
     */
    private fun isAcceptable(file: File): Boolean {
        val name = file.name

        if (name.startsWith(".")) return false
        if (file.isDirectory) return true
        if (pickFolder) return false
        if (fileExtensions.size == 0) return true

        val ext = FileUtils.getFileExtension(file)?.lowercase()
        if (ext != null) {
            val fext = ".$ext"
            for (e in fileExtensions) {
                if (fext == e) return true
            }
        }

        return false
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Id 1 is the only item added by onCreateContextMenu. The ".." row has a null file and is
        // skipped.
        if (item.itemId == 1) {
            val menuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo

            val entryAtPos = listView.getItemAtPosition(menuInfo.position)
            if (null != entryAtPos && entryAtPos is FileItem) {
                val file = entryAtPos.file
                if (file != null) {
                    if ((pickFlags and 2 == 2) && !file.canWrite()) {
                        Toast.makeText(this, R.string.file_not_writable, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    showConfirmDialog(file)
                }
            }
            return true
        }
        return super.onContextItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.file_browser)
        pathTV = findViewById(R.id.tv_path)
        hintTV = findViewById(R.id.tv_hint)

        val intent = intent
        val action = intent.action

        // Only the suffix is checked, so any package prefix on the action works.
        if (action != null && action.endsWith("PICK_FILE")) {
            pickFolder = false
        } else if (action != null && action.endsWith("PICK_FOLDER")) {
            pickFolder = true
        }

        var extString: String? = null
        if (!pickFolder) {
            extString = intent.getStringExtra("de.miberen.tilemapview.util.FILEEXT")

            if (extString != null) {
                fileExtensions = ArrayList()
                // Trailing empty pieces are dropped, and the rest are kept untrimmed. For example,
                // ".mbtiles,.gpx," gives [".mbtiles", ".gpx"].
                val exts = extString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (ext in exts) {
                    fileExtensions.add(ext)
                }
            }

            // The array extra is read only when the string extra is missing or produced no
            // entries.
            if (fileExtensions.isEmpty()) {
                val array = intent.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY")
                if (array != null) {
                    fileExtensions = ArrayList(array.asList())
                }
            }
        }

        if (intent.hasExtra("com.miberen.filebrowser.FILE_PICK_ATTR")) {
            pickFlags = intent.getIntExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 0)
        }

        if (intent.hasExtra("com.miberen.filebrowser.TITLETEXT")) {
            val titletext = intent.getStringExtra("com.miberen.filebrowser.TITLETEXT")
            if (titletext != null && !titletext.isBlank()) {
                setTitle(titletext)
            }
        }

        val hintText = intent.getStringExtra("de.miberen.tilemapview.util.HINTTEXT")
        if (!hintText.isNullOrBlank()) {
            showHint(hintText)
        }

        // The saved directory is reopened if it still exists, else its nearest existing ancestor.
        if (savedInstanceState != null) {
            val curDirPath = savedInstanceState.getString("current_directory")
            if (null != curDirPath) {
                val cd = File(curDirPath)
                browseTo(if (cd.exists()) cd else nearestExistingParent(cd))
            }
        } else {
            // evaluate start dir extra param

            var startDir: File = Environment.getExternalStorageDirectory()
            // A start.dir that no longer exists falls back to its nearest existing ancestor.
            // Without the extra, browsing starts at external storage.
            if (intent.hasExtra("start.dir")) {
                intent.getStringExtra("start.dir")?.let {
                    File(it)
                }?.also {
                    startDir = (if (it.exists()) it else nearestExistingParent(it))
                }
            }
            browseTo(startDir)
        }
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // A long press then opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView)
    }

    /**
     * The menu entry is added only in folder mode, which keeps long-press selection from applying
     * to files.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)

        if (pickFolder) {
            menu.add(0, 1, 0, if (pickFolder) R.string.select_folder else R.string.select_file)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // A tap is resolved by label against currentDirectory, so a row is rebuilt as a child File
        // by name rather than taken from its stored file.
        if (".." == items[position].label) {
            goUp()
        } else {
            browseTo(File(currentDirectory, items[position].label))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written under the key that onCreate reads when savedInstanceState is non-null.
        outState.putString("current_directory", currentDirectory.absolutePath)
    }

    companion object {
    }
}
