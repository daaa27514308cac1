/*
 * Shows the bundled help page in a WebView, with a right-hand drawer index read from a
 * semicolon-separated asset, in-page text search, stepped font sizing and printing of a bundled
 * PDF. onCreate loads the index through loadIndex into IndexGroup/IndexItem objects for
 * IndexAdapter, and group or child clicks load baseUrl with the entry's href as the fragment. Menu
 * items are created with the numeric ids 1, 2, 3, 4 and 6 and handled by id in
 * onOptionsItemSelected. fontStep is shared by the activity and FontSizeActionProvider and saved
 * in onPause. searchItem is assigned in onCreateOptionsMenu, and the back-key, home and
 * prepare-menu paths all read it.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ExpandableListView.OnChildClickListener
import android.widget.ExpandableListView.OnGroupClickListener
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ActionProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.geo.AppLog
import app.geo.AssetHelper
import app.geo.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat
import kotlin.concurrent.thread

class HelpActivity : AppCompatActivity(), OnChildClickListener, OnGroupClickListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var webview: WebView
    private lateinit var listIndex: ExpandableListView
    /**
     * Null until loadIndex finishes; stays null if reading or parsing the index throws, so the
     * click handlers return false.
     */
    private var indexAdapter: IndexAdapter? = null
    private var baseFontSize: Int = 0
    /**
     * Signed number of font steps from the WebView's default size, restored from and saved to
     * preferences under "ft.sz_n".
     */
    private var fontStep: Int = 0
    /**
     * Size change per step, set in onCreate to a quarter of baseFontSize.
     */
    private var fontScale = 0f
    private lateinit var searchItem: MenuItem
    private var pdfFile: File? = null
    /**
     * Asset URL of the help HTML without a fragment; click handlers append "#href" to it.
     */
    private var baseUrl: String? = null
    /**
     * Last submitted query, kept so the find listener can name it in the no-results toast.
     */
    private var searchQuery = ""

    /**
     * Uses the name from AssetHelper.localizedAssetName when that asset exists, otherwise the
     * default "help/help.html"; the two methods below choose their files the same way.
     */
    private fun findHelpHtml(): String {
        val assetManager = applicationContext.assets
        val fn = AssetHelper.localizedAssetName("help/help", ".html")
        return if (AssetHelper.assetExists(assetManager, fn)) fn else "help/help.html"
    }

    private fun findHelpPdf(): String {
        val assetManager = applicationContext.assets
        val fn = AssetHelper.localizedAssetName("help/help", ".pdf")
        return if (AssetHelper.assetExists(assetManager, fn)) fn else "help/help.pdf"
    }

    private fun findIndexFilename(): String {
        val assetManager = applicationContext.assets
        val fn = AssetHelper.localizedAssetName("help/index", ".csv")
        return if (AssetHelper.assetExists(assetManager, fn)) fn else "help/index.csv"
    }

    /**
     * Each line becomes an IndexItem. A level-0 line starts a new group and any other level is
     * added to the latest group, so lines before the first level-0 line are dropped. For example,
     * "Maps;maps;0" followed by "Layers;layers;1" gives group Maps with child Layers. One
     * malformed line throws, the catch below skips the whole adapter setup, and the index stays
     * empty.
     */
    private fun loadIndex(isIn: InputStream) {
        val groups = ArrayList<IndexGroup>()
        try {
            BufferedReader(InputStreamReader(isIn)).use { reader ->
                var currentGroup: IndexGroup? = null
                var line: String? = reader.readLine()

                while (line != null) {
                    val h = IndexItem(line)

                    if (h.level == 0) {
                        currentGroup = IndexGroup(h.name, h.href)
                        groups.add(currentGroup)
                    } else {
                        currentGroup?.let {
                            it.children.add(h)
                        }
                    }
                    line = reader.readLine()
                }
            }

            indexAdapter = IndexAdapter(layoutInflater, groups)
            listIndex.setAdapter(indexAdapter)
            listIndex.setOnChildClickListener(this)
            listIndex.setOnGroupClickListener(this)

            // expand each group
            for (i in groups.indices) {
                // The second argument animates the expansion, so the drawer opens with every group
                // already expanded.
                listIndex.expandGroup(i, true)
            }
        } catch (ioe: Exception) {
            AppLog.logErrorTag(ioe)
        }
    }

    /**
     * Prints the given PDF as monochrome ISO A4 under the help title, passing the file's bytes
     * through unchanged.
     */
    private fun printFile(pdfFile: File) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val attrBuilder = PrintAttributes.Builder()
        attrBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        attrBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        val printAttrs = attrBuilder.build()
        printManager.print(getString(R.string.help_title), object : PrintDocumentAdapter() {
            // Reports a document-type layout without a page count and flags it as changed, unless
            // cancellation was already requested.
            override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes,
                                  cancellationSignal: CancellationSignal, callback: LayoutResultCallback,
                                  extras: Bundle) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }

                val bldr = PrintDocumentInfo.Builder(getString(R.string.help_title))
                bldr.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)

                callback.onLayoutFinished(bldr.build(), true)
            }

            // Ignores the requested page ranges, copies the whole file to the print destination
            // and reports ALL_PAGES; any exception is logged and reported as a write failure.
            override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor,
                                 cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
                try {
                    val isIn = FileInputStream(pdfFile)
                    val osOut = FileOutputStream(destination.fileDescriptor)
                    FileUtils.copyChannel(isIn, osOut)
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (ioe: Exception) {
                    AppLog.logErrorTag(ioe)
                    callback.onWriteFailed(ioe.message)
                }

            }
        }, printAttrs)
    }

    /**
     * Copies the help PDF asset to cache/help.pdf on a background thread, then goes back to the UI
     * thread because Toast and printing need it there.
     */
    private fun exportPdf() {
        thread {
            val fn = findHelpPdf()
            val cacheDir = cacheDir
            val tgtFile = File(cacheDir, "help.pdf")
            try {
                val isIn = assets.open(fn)
                FileUtils.copyStreamToFile(isIn, tgtFile)
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
                // Deletes a partly written copy so that the existence check below shows the
                // not-found toast instead of printing a broken file.
                tgtFile.delete()
            }
            runOnUiThread {
                if (!tgtFile.exists()) {
                    Toast.makeText(this@HelpActivity, getString(R.string.file_not_found, tgtFile.name), Toast.LENGTH_SHORT).show()
                } else {
                    printFile(tgtFile)
                }
            }
        }
    }

    /**
     * Loads the child's anchor in the help page and closes the drawer. It returns false, leaving
     * the click to the list's default handling, when there is no adapter or baseUrl yet.
     */
    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val h = indexAdapter?.getChild(groupPosition, childPosition) as IndexItem? ?: return false

        val url = baseUrl ?: return false

        webview.loadUrl(StringBuilder(url).append("#").append(h.href).toString())
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    /**
     * Order matters here: the WebView, drawer and listIndex must be bound before loadIndex runs,
     * and baseUrl is set afterwards for later clicks. The stored fontStep is read here but is only
     * applied when the font action view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)
        webview = findViewById(R.id.webview)
        webview.settings.builtInZoomControls = false
        webview.webViewClient = HelpPageClient()
        baseFontSize = webview.settings.defaultFontSize
        // With a default size of 16 this gives 4, so each step changes the size by 25% of the
        // base.
        fontScale = baseFontSize / 4f

        val prefs = getPreferences(Context.MODE_PRIVATE)
        fontStep = prefs.getInt("ft.sz_n", 0)
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setScrimColor(Color.parseColor("#33000000"))
        listIndex = findViewById(R.id.index_list)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        val bundle = intent.extras
        val anchor = bundle?.getString("helpAnchorId")
        val indexIn = assets.open(findIndexFilename())
        loadIndex(indexIn)
        val htmlFileName = findHelpHtml()
        baseUrl = "file:///android_asset/$htmlFileName"

        val sb = StringBuilder(htmlFileName)
        // An optional "helpAnchorId" extra opens the page at that fragment, for example
        // help.html#layers.
        if (anchor != null) {
            sb.append("#$anchor")
        }

        webview.loadUrl("file:///android_asset/${sb}")
        webview.setFindListener { activeMAtchOrdinal, numberOfMatches, isDoneCounting ->
            AppLog.logMessage("activeMAtchOrdinal: $activeMAtchOrdinal, numberOfMatches: $numberOfMatches, isDoneCounting: $isDoneCounting")
            // Only a finished count of zero shows the toast. Partial counting callbacks are only
            // logged.
            if (numberOfMatches == 0 && isDoneCounting) {
                Toast.makeText(this@HelpActivity, getString(R.string.no_search_results, searchQuery), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The menu gets search (3), fonts (2), index toggle (1), print (4) and open-in-browser (6);
     * onOptionsItemSelected dispatches on these ids. The search view is built on the action bar's
     * themed context, so an action bar must exist.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.search)
        searchItem.setIcon(R.drawable.ic_search_white_24dp)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        val ab = supportActionBar
        val context = ab!!.themedContext
        val searchView = SearchView(context)
        searchView.setIconifiedByDefault(false)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Blank queries return false and trigger no search; anything else is stored and
                // highlighted with findAllAsync, whose results reach the find listener set in
                // onCreate.
                return if (query.isBlank()) false else {
                    searchQuery = query
                    webview.findAllAsync(query)
                    true
                }
            }
        })

        searchItem.actionView = searchView
        this.searchItem = searchItem
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Collapsing removes the search highlights and rebuilds the menu so
            // onPrepareOptionsMenu shows the font item again.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                webview.clearMatches()
                invalidateOptionsMenu()
                return true
            }

            // Expanding rebuilds the menu to hide the font item, focuses the search field and
            // toggles the soft keyboard.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                invalidateOptionsMenu()
                val searchView = item.actionView
                searchView?.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                return true
            }
        })
        // FontSizeActionProvider supplies this item's view, which replaces a plain title and icon.
        val fontSizeItem = menu.add(Menu.NONE, 2, Menu.NONE, "Fonts")
        MenuItemCompat.setActionProvider(fontSizeItem, FontSizeActionProvider(this))
        fontSizeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val toggleIndexItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.index)
        toggleIndexItem.setIcon(R.drawable.ic_index)
        toggleIndexItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val exportPdfItem = menu.add(Menu.NONE, 4, Menu.NONE, R.string.print)
        exportPdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val sendPdfItem = menu.add(Menu.NONE, 6, Menu.NONE, R.string.open_in_browser)
        sendPdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Same as onChildClick, but uses the group's href.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        val h = indexAdapter?.getGroup(groupPosition) as IndexGroup? ?: return false
        val url = baseUrl ?: return false
        webview.loadUrl(StringBuilder(url).append("#").append(h.href).toString())
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    /**
     * Back is handled in priority order: close an open drawer, else collapse an expanded search,
     * else finish with the close animation. Other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            } else {
                if (searchItem.isActionViewExpanded) {
                    searchItem.collapseActionView()
                    return true
                }
                finish()
                overridePendingTransition(R.anim.close_enter, R.anim.close_exit)
                return true
            }
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * The home button follows the same order as the back key, but finishes without the custom
     * transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
                return true
            }
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                } else if (searchItem.isActionViewExpanded) {
                    searchItem.collapseActionView()
                    return true
                }

                finish()
                return true
            }
            3 -> {
                searchItem.expandActionView()
                val searchView = searchItem.actionView
                searchView?.requestFocus()
                return true
            }
            4 -> {
                exportPdf()
                return true
            }
            // Acts only when pdfFile is non-null, sending a browsable VIEW intent that types the
            // file URI as text/html; the item counts as handled either way.
            6 -> {
                pdfFile?.let {
                    val uri = Uri.fromFile(it)
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    sendIntent.setDataAndType(uri, "text/html")
                    startActivity(sendIntent)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Saves the current step so the next onCreate restores it.
     */
    override fun onPause() {
        super.onPause()
        getPreferences(Context.MODE_PRIVATE).edit().putInt("ft.sz_n", fontStep).apply()
    }

    /**
     * findItem(2) is the font item added in onCreateOptionsMenu. It is hidden while the search
     * view is expanded, so the two do not share the action bar.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val fontItem = menu.findItem(2)
        fontItem.isVisible = !searchItem.isActionViewExpanded
        return true
    }

    /**
     * Action view with decrease/increase buttons and a percentage label. It changes the activity's
     * fontStep and the WebView's default font size directly.
     */
    private inner class FontSizeActionProvider(context: Context) : ActionProvider(context) {

        private lateinit var tv: TextView
        private lateinit var decBt: ImageButton
        private lateinit var incBt: ImageButton
        private val percentFormat: DecimalFormat = DecimalFormat("###%")

        private fun updateFontSize(stp: Int) {
            // The size is base + step × scale, truncated. With base 16 the steps -2..2 give 8, 12,
            // 16, 20 and 24. With base 15 (scale 3.75), step -1 gives 11.25, which truncates to
            // 11.
            val newFs = (baseFontSize + stp * fontScale).toInt()
            webview.settings.defaultFontSize = newFs
            val percent = newFs.toFloat() / baseFontSize.toFloat()

            // The "###%" pattern multiplies by 100, so 20/16 = 1.25 shows as "125%" and 11/15
            // shows as "73%".
            tv.text = percentFormat.format(percent.toDouble())

            updateButtons()
        }

        /**
         * Together with the click guards this keeps fontStep within -2..2: a button still works at
         * the inner limit (-1 or 1) and is disabled once the step reaches -2 or 2.
         */
        private fun updateButtons() {
            decBt.isEnabled = fontStep >= -1
            incBt.isEnabled = fontStep <= 1
        }

        override fun onCreateActionView(): View {
            // Inflates through a clone themed with android.R.style.Theme instead of the activity's
            // own inflater.
            val lInfl = layoutInflater.cloneInContext(ContextThemeWrapper(this@HelpActivity, android.R.style.Theme))
            val view = lInfl.inflate(R.layout.font_size_action, null)
            tv = view.findViewById(R.id.tv_font_size)
            decBt = view.findViewById<ImageButton>(R.id.bt_font_dec).also {
                it.setOnClickListener {
                    // The guard repeats updateButtons' limit, so a click on a disabled-state step
                    // cannot go below -2.
                    if (fontStep < -1) return@setOnClickListener
                    fontStep--
                    updateFontSize(fontStep)
                }
            }
            incBt = view.findViewById<ImageButton>(R.id.bt_font_inc).also {
                it.setOnClickListener {
                    if (fontStep > 1) return@setOnClickListener
                    fontStep++
                    updateFontSize(fontStep)
                }
            }
            // Applies the restored fontStep to the WebView and the label as soon as the view is
            // created.
            updateFontSize(fontStep)
            return view
        }
    }

    /**
     * Serves the parsed groups and their children to the ExpandableListView. Group and child ids
     * are their positions, which hasStableIds declares stable. Rows reuse convertView and cache
     * their TextView in a ViewHolder tag.
     */
    private class IndexAdapter(private val inflater: LayoutInflater,
                               private val itemGroups: ArrayList<IndexGroup>) : BaseExpandableListAdapter() {

        private class ViewHolder(val textView: TextView)

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return itemGroups[groupPosition].children[childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildTypeCount(): Int {
            return 1
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                                  parent: ViewGroup): View {
            val h = itemGroups[groupPosition].children[childPosition]
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                // Each layout's root is cast to TextView, so the layout must be a bare TextView.
                // Child rows inflate against the parent without attaching; group rows below
                // inflate with no parent.
                view = inflater.inflate(R.layout.help_index_child, parent, false) as TextView
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            holder.textView.text = h.name
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return itemGroups[groupPosition].children.size
        }

        override fun getGroup(groupPosition: Int): Any {
            return itemGroups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return itemGroups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                                  parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(R.layout.help_index_group, null) as TextView
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            val group = getGroup(groupPosition) as IndexGroup
            holder.textView.text = group.title
            return view
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * One index line in the form name;href;level. Trailing empty fields are dropped before
     * indexing, so "Intro;" leaves a single field and throws when href is read.
     */
    class IndexItem(s: String) {
        val level: Int
        val name: String
        val href: String

        init {
            val fields = Regex(";").split(s, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            name = fields[0]
            href = fields[1]
            var lvl: Int
            try {
                lvl = Integer.parseInt(fields[2])
            } catch (e: Exception) {
                lvl = 1
                AppLog.logErrorTag(e)
            }

            level = lvl
        }

        override fun toString(): String {
            return "$name ($href)"
        }
    }

    /**
     * Built from a level-0 line. children collects the following non-zero-level lines in file
     * order.
     */
    class IndexGroup(val title: String, val href: String) {
        val children: ArrayList<IndexItem>

        init {
            children = ArrayList()
        }
    }

    companion object
}
