/*
 * Builds the list of render themes shown in a spinner and feeds the user's choices into the
 * RenderConfig. The list holds the built-in themes from two string resource arrays, then user
 * themes saved as JSON under "user_themes" in the activity's preferences, then the "User
 * defined..." entry, which opens a file browser. The host activity must forward its results to
 * handleOnActivityResult. That method imports an XML file directly, or unzips a ZIP on the IO
 * dispatcher and imports each XML file in it. Each import rebuilds the list, selects the new
 * entry, updates the config and rewrites the saved JSON. createView must run before any import,
 * because the spinners are lateinit.
 */
package app.mapsforge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.geo.AppLog
import app.geo.FileBrowser
import app.geo.ZipUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.miberen.mapapp.R
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import java.io.File
import kotlin.math.min

class MapsforgeRendererConfigPanel(activity: Activity, private val mfConfig: RenderConfig) {

    private lateinit var spTextScale: Spinner
    private lateinit var spTheme: Spinner
    private val fileChooser: FileBrowser by lazy { FileBrowser() }

    /**
     * Set to true only around the setSelection call in applyImportedTheme; while it is set, the
     * theme listener returns at once.
     */
    private var suppressSelection = false

    private val prefs: SharedPreferences

    /**
     * Order rule: built-in themes, then saved user themes, then userDefinedEntry as the last item.
     * createView relies on that last position for its fallback selection.
     */
    private var renderThemesEntries = mutableListOf<ThemeSpinnerEntry>()

    init {
        val res = activity.resources
        val renderThemeEntries = res.getStringArray(R.array.entries_rendertheme)
        val renderThemeAssetPaths = res.getStringArray(R.array.assetname_rendertheme)
        // A length mismatch cannot index past either array: 5 labels and 4 asset paths give 4
        // entries.
        val size = min(renderThemeEntries.size, renderThemeAssetPaths.size)

        var i = 0
        while (i < size) {
            val label = renderThemeEntries[i]
            val assetName = renderThemeAssetPaths[i]
            val rti = RenderConfig.RenderThemeInfo(assetName, true)
            renderThemesEntries.add(ThemeSpinnerEntry(label, rti))
            i++
        }

        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        this.prefs = prefs

        // If the key is absent, only the built-in themes and the browser entry are listed.
        prefs.getString("user_themes", null)?.also { jsonStr ->
            try {
                // A malformed entry throws JSONException, which ends the loop. Entries read before
                // it stay in the list; the rest are skipped.
                val jsonRendererArray = JSONArray(jsonStr)
                val jsonRendererCnt = jsonRendererArray.length()
                i = 0
                while (i < jsonRendererCnt) {
                    val themeObj = jsonRendererArray.getJSONObject(i)
                    // getJSONObject throws if "renderThemeInfo" is missing, which happens when
                    // toJson left it out. A null from fromJson just skips that entry.
                    themeObj.getJSONObject("renderThemeInfo").also { rtiJSON ->
                        RenderConfig.RenderThemeInfo.fromJson(rtiJSON)?.let { renderThemeInfo ->
                            val label = themeObj.getString("label")
                            renderThemesEntries.add(ThemeSpinnerEntry(label, renderThemeInfo))
                        }
                    }

                    i++
                }
            } catch (e: JSONException) {
                AppLog.logErrorTag(e)
            }
        }

        // Appended after everything else, so the file-browser entry is always the last item.
        renderThemesEntries.add(userDefinedEntry)
    }

    /**
     * Create the view for this panel.
     *
     * @param activity The activity used for the spinner adapter and the file browser.
     * @param inflater The layout inflater to use.
     * @return The view.
     */
    fun createView(activity: Activity, inflater: LayoutInflater): View {
        val v = inflater.inflate(R.layout.mapsforge_renderer_config_panel, null)
        spTextScale = v.findViewById(R.id.sp_text_scale)
        spTheme = v.findViewById(R.id.sp_theme)

        spTheme.adapter = ThemeSpinnerAdapter(activity, renderThemesEntries)

        // If the configured theme matches no entry, the last position is selected. A null
        // themeInfo matches userDefinedEntry, whose info is null.
        val sel = indexOfRenderTheme(mfConfig.themeInfo)
        if (sel != -1)
            spTheme.setSelection(sel)
        else
            spTheme.setSelection(spTheme.count - 1)

        spTextScale.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // toFloat throws NumberFormatException for a non-numeric item, so the text-scale
                // items must be numeric strings such as "1.5".
                val textScale = spTextScale.getItemAtPosition(position) as String
                mfConfig.setTextScale(textScale.toFloat())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        spTheme.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (suppressSelection) return

                val entry = spTheme.getItemAtPosition(position) as ThemeSpinnerEntry
                if (entry.isOpenFileBrowserEntry) {
                    // mkdir creates only the final folder, under the app's external files
                    // directory.
                    val userThemesDir = getUserThemesDir(activity)
                    if (!userThemesDir.exists()) userThemesDir.mkdir()

                    val options = FileBrowser.BrowseOptions()
                    // The result arrives in the host activity's onActivityResult, which must pass
                    // it to handleOnActivityResult.
                    fileChooser.start(activity, 123, options, userThemesDir)

                } else entry.renderThemeInfo?.also { ti -> mfConfig.setThemeInfo(ti) }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        return v
    }

    fun handleOnActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick, or one with no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null)
            return

        fileChooser.onActivityResult(activity, requestCode, resultCode, data) { result ->
            val selectedFile = result?.file ?: return@onActivityResult
            // The suffix check ignores case, so "Alps.XML" is accepted.
            if (selectedFile.name.endsWith(".xml", true)) {
                applyImportedTheme(activity, selectedFile)
            } else if (selectedFile.name.endsWith(".zip", true)) {
                val userThemesDir = getUserThemesDir(activity)
                // Drops the four-character ".zip" suffix, so "alps.ZIP" unzips into a folder named
                // "alps".
                val newDirFileName = selectedFile.name.substring(0, selectedFile.name.length - 4)
                val newDir = File(userThemesDir, newDirFileName)
                if (!newDir.exists()) {
                    newDir.mkdir()
                }

                // Unzipping and listing run on IO, and the imports resume on Main because
                // applyImportedTheme changes the spinner.
                CoroutineScope(Dispatchers.Main).launch {
                    val renderThemeFiles = withContext(Dispatchers.IO) {
                        val list = mutableListOf<File>()
                        ZipUtils.unzip(selectedFile, newDir)
                        // Only top-level files of the folder are scanned, so XML inside subfolders
                        // is not imported. A null listing yields an empty list.
                        newDir.listFiles()?.also { files ->
                            for (f in files) {
                                if (f.isFile && f.name.endsWith(".xml", true)) {
                                    list.add(f)
                                }
                            }
                        }

                        list
                    }

                    // Each import selects its own entry and sets the config, so the last file
                    // processed ends up as the active theme.
                    renderThemeFiles.forEach { renderThemeFile ->
                        applyImportedTheme(activity, renderThemeFile)
                    }
                }
            }
        }
    }

    /**
     * Adds an XML file as a user theme, makes it the current theme and saves all user themes. Any
     * exception is logged and passed to mfConfig.reportError.
     */
    private fun applyImportedTheme(context: Context, xmlFile: File) {
        try {
            // throws if the file can't be opened as a render theme
            ExternalRenderTheme(xmlFile)

            // Copies every entry except the browser entry, so the new theme goes before it and the
            // browser entry stays last.
            val newDataList = mutableListOf<ThemeSpinnerEntry>()
            renderThemesEntries.forEach {
                if (!it.isOpenFileBrowserEntry) newDataList.add(it)
            }

            val renderThemeInfo =
                RenderConfig.RenderThemeInfo(xmlFile.absolutePath, false, isUserDefined = true, resourceDir = xmlFile.parentFile)
            val newEntry = ThemeSpinnerEntry(xmlFile.name, renderThemeInfo)
            newDataList.add(newEntry)
            newDataList.add(userDefinedEntry)

            renderThemesEntries = newDataList

            // A new adapter is needed because renderThemesEntries now refers to a different list.
            spTheme.adapter = ThemeSpinnerAdapter(context, renderThemesEntries)
            suppressSelection = true
            // indexOfEntry compares by reference, and newEntry is the same instance just placed in
            // the adapter.
            indexOfEntry(newEntry).also { idx ->
                if (idx != -1)
                    spTheme.setSelection(idx)
            }
            suppressSelection = false

            mfConfig.setThemeInfo(renderThemeInfo)


            // Only user-defined entries are written; built-in ones are rebuilt from resources on
            // each start. The stored array is replaced as a whole.
            val jsonRendererArray = JSONArray()
            renderThemesEntries.forEach { entry ->
                if (!entry.isOpenFileBrowserEntry && entry.renderThemeInfo?.isUserDefined == true) {
                    jsonRendererArray.put(entry.toJson())
                }
            }

            val ed = prefs.edit()
            ed.putString("user_themes", jsonRendererArray.toString())
            ed.apply()
        } catch (e: Exception) {
            // If the ExternalRenderTheme check throws, the list, the spinner and the preferences
            // are left as they were.
            AppLog.logErrorTag(e)
            val errorMessage = e.localizedMessage ?: e.message ?: "Mapsforge error"
            mfConfig.reportError(errorMessage)
        }
    }

    /**
     * ThemeSpinnerEntry does not override equals, so == matches only the same instance. With no
     * match the first position, 0, is returned.
     */
    private fun indexOfEntry(item: ThemeSpinnerEntry): Int {
        val cnt = spTheme.count
        for (i in 0 until cnt) {
            if (spTheme.getItemAtPosition(i) == item)
                return i
        }

        return 0
    }

    /**
     * Compares with RenderThemeInfo's equals on the backing list rather than on the adapter; -1
     * means no match.
     */
    private fun indexOfRenderTheme(renderThemeInfo: RenderConfig.RenderThemeInfo?): Int {
        renderThemesEntries.forEachIndexed { i, re ->
            if (renderThemeInfo == re.renderThemeInfo)
                return i
        }

        return -1
    }

    private fun getUserThemesDir(ctx: Context): File {
        return File(ctx.getExternalFilesDir(null), "mapsforgeUserRenderThemes")
    }

    /** Adapter implementation for the theme spinner
     *
     * @param c An activity context to be able to access the resources.
     * @param objects The entries to show.
     */
    private inner class ThemeSpinnerAdapter(c: Context, objects: List<MapsforgeRendererConfigPanel.ThemeSpinnerEntry>) :
        ArrayAdapter<MapsforgeRendererConfigPanel.ThemeSpinnerEntry>(c, android.R.layout.simple_spinner_item, objects) {

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        /**
         * Ids are positions. They stay valid because the adapter is replaced, not changed,
         * whenever the list changes.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * isOpenFileBrowserEntry marks the item that starts the file browser instead of choosing a
     * theme; only that item has a null renderThemeInfo.
     */
    private class ThemeSpinnerEntry(val label: String, val renderThemeInfo: RenderConfig.RenderThemeInfo?,
                                    val isOpenFileBrowserEntry: Boolean = false) {
        /**
         * Output matches what init reads back: "label", plus "renderThemeInfo" only when
         * rti.toJson returns non-null.
         */
        fun toJson(): JSONObject {
            val jo = JSONObject()
            jo.put("label", label)

            renderThemeInfo?.also { rti ->
                val rtiJSON = rti.toJson()
                if (rtiJSON != null)
                    jo.put("renderThemeInfo", rtiJSON)
            }

            return jo
        }

        /**
         * ArrayAdapter shows toString() in simple_spinner_item, so the label is the visible text.
         */
        override fun toString(): String {
            return label
        }
    }

    companion object {
        /**
         * A single shared instance, so reference checks against it and the isOpenFileBrowserEntry
         * flag both identify it.
         */
        private val userDefinedEntry = ThemeSpinnerEntry("User defined...", null, true)
    }
}
