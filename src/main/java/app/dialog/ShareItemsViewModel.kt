/*
 * Exports or shares a chosen set of waypoints, tracks, routes or shapes in a chosen format.
 * Callers set dbItemType, selectedIds or items, isExport and format, then call export, which sends
 * the work to exportFile or shareFile. Both start a new coroutine on the main dispatcher and write
 * the file on the IO dispatcher. Back on the main thread, they show a result dialog, start a
 * share, or show the error as a toast. Waypoints go through WaypointStore, and a non-empty items
 * list wins over selectedIds; other types go through the ItemExporter chosen by findItemHandler.
 * describeItems, getShareLabel and getFormats give labels and format choices that match the same
 * dbItemType.
 */
package app.dialog

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.ShareUtils as FileShareHelper
import app.geo.getErrorMessage
import app.layers.RouteStore
import app.layers.ShapeStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.track.Waypoint
import com.miberen.mapapp.StorageHelper as AppUtils
import com.miberen.mapapp.ItemExporter
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.StringUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * ViewModel for sharing/exporting items - waypoints, tracks, routes or shapes.
 */
class ShareItemsViewModel : ViewModel() {

    //the type this VM works on. Default is 0 -> waypoints
    var dbItemType = 0

    //ids of the items to work on; for waypoints only used if items is empty
    var selectedIds: LongArray? = null

    /**
     * Waypoints to work on directly, used only when dbItemType is 0; when non-empty, resolveItems
     * returns this list and selectedIds is ignored.
     */
    val items = ArrayList<Waypoint>()

    //if set to true export is used, otherwise share
    var isExport = false

    /**
     * Passed to every exporter; TEXT is handled only by the waypoint share path, where it produces
     * a string instead of a file.
     */
    var format = ShareUtils.ExportFormat.GPX

    /**
     * Returns at once, because both paths do their work in a coroutine launched on a scope of
     * their own.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (isExport) exportFile(activity, exportName)
        else shareFile(activity, exportName)
    }

    private fun exportFile(activity: FragmentActivity, exportName: String) {
        val context = activity.applicationContext

        // Chooses the target folder by type: 10 shapes, 2 tracks, 3 routes, and any other value,
        // including 0, the waypoints folder.
        val file = when (dbItemType) {
            10 -> AppUtils.getShapesDir(context)
            2 -> AppUtils.getTracksDir(context)
            3 -> AppUtils.getRoutesDir(context)
            else -> AppUtils.getWaypointsDir(context)!!
        }

        // A new scope is made for each call rather than the ViewModel's own scope, so clearing the
        // ViewModel does not cancel this work.
        CoroutineScope(Dispatchers.Main).launch {

            // The IO block always returns an ExportResult; if all its fields stay null, the code
            // below neither shows a dialog nor a toast.
            val result = withContext(Dispatchers.IO) {
                val res = ExportResult()
                if (dbItemType == 0) {
                    val theItems = resolveItems(context)
                    // With no waypoints at all, the empty result makes the export end without any
                    // feedback.
                    if (theItems.isNullOrEmpty())
                        return@withContext res

                    try {
                        val exportedFile = WaypointStore.factory.get(context).exportWithFormat(context, format, file, exportName, theItems)
                        // On Android 10 and later, the exported file is also copied into Downloads
                        // through MediaStore. An IOException from that copy lands in the catch, so
                        // resultFile stays null and the error toast is shown instead of a dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            res.uri = insertIntoDownloads(context, exportedFile)
                        }
                        res.resultFile = exportedFile
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        res.error = e
                    }
                } else {
                    // Other types need both an exporter and selectedIds; if either is missing, an
                    // empty result comes back silently.
                    val itemsHandler = findItemHandler(context, dbItemType) ?: return@withContext res
                    val ids = selectedIds ?: return@withContext res
                    try {
                        // A null file from exportItems also gives an empty result.
                        val exportedFile = itemsHandler.exportItems(context, format, file, exportName, ids) ?: return@withContext res
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            res.uri = insertIntoDownloads(context, exportedFile)
                        }
                        res.resultFile = exportedFile
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        res.error = e
                    }
                }
                res
            }

            val theUri = result.uri
            val theFile = result.resultFile
            // Order of preference: the MediaStore content uri, then a plain file uri, then the
            // error toast. With a uri, the dialog gets it as "furi" and the private copy's path as
            // "cPath".
            if (theUri != null) {
                val frag = ExportResultDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("furi", theUri)

                        theFile?.let { f ->
                            putString("cPath", f.absolutePath)
                        }
                    }
                }
                DialogHelper.showInActivity(activity, frag)
            } else if (theFile != null) {
                val frag = ExportResultDialogFragment().apply {
                    arguments = Bundle().apply {
                        // This branch is reached before Android 10, or when the MediaStore insert
                        // returned null; only a file uri is passed and there is no "cPath".
                        putParcelable("furi", Uri.fromFile(theFile))
                    }
                }
                DialogHelper.showInActivity(activity, frag)
            } else {
                result.error?.run {
                    showError(context, this)
                }
            }
        }
    }

    private fun shareFile(activity: Activity, exportName: String) {
        // Shared files are written to FileShareHelper's shared folder and are never copied into
        // Downloads.
        val file = FileShareHelper.getSharedDir(activity)

        val coroutineScope = CoroutineScope(Dispatchers.Main)

        if (dbItemType == 0) {
            coroutineScope.launch {
                val result = withContext(Dispatchers.IO) {
                    val res = ExportResult()
                    val theItems = resolveItems(activity)
                    if (theItems.isNullOrEmpty())
                        return@withContext res

                    try {
                        val store = WaypointStore.factory.get(activity)
                        when (format) {
                            // TEXT fills res.text, so the file branch below is skipped and the
                            // text is shared instead.
                            ShareUtils.ExportFormat.TEXT -> {
                                res.text = WaypointStore.factory.buildShareText(activity, theItems)
                            }
                            else -> {
                                res.resultFile = store.exportWithFormat(activity, format, file, exportName, theItems)
                            }
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        res.error = e
                    }
                    res
                }

                val resFile = result.resultFile
                val resText = result.text
                val resError = result.error
                if (resFile != null) {
                    // The share title is the trimmed file name; a blank name falls back to the
                    // singular waypoint string.
                    FileShareHelper.shareFile(activity, resFile, null, if (resFile.name.isNotBlank()) resFile.name.trim() else activity.getString(R.string.waypoint))
                } else if (resText != null) {
                    ShareUtils.shareText(activity, "", StringUtils.concat(activity.getString(R.string.app_name), ": ", StringUtils.getStringWithSuffix(activity, R.string.share_text_title)), resText)
                } else {
                    // Reached when both file and text are null; without an error, as with an empty
                    // selection, nothing is shown.
                    resError?.run {
                        showError(activity, this)
                    }
                }
            }
        } else {
            // An unknown type returns before any coroutine is launched. Here the exception is
            // caught outside withContext, so the toast appears right on the main thread.
            val itemsHandler = findItemHandler(activity, dbItemType) ?: return
            coroutineScope.launch {
                val exportedFile = try {
                    withContext(Dispatchers.IO) {
                        // A null selectedIds yields a null file, and nothing is shared.
                        selectedIds?.let {
                            itemsHandler.exportItems(activity, format, file, exportName, it)
                        }
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                    showError(activity, e)
                    null
                }

                exportedFile?.let {
                    // Unlike the waypoint branch, a blank file name falls back to getShareLabel,
                    // for example "Share track".
                    FileShareHelper.shareFile(activity, exportedFile, null, if (exportedFile.name.isNotBlank()) exportedFile.name.trim() else getShareLabel(activity))
                }
            }
        }
    }

    /**
     * Copies the given file into the public downloads folder and returns its content uri.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @Throws(IOException::class)
    private fun insertIntoDownloads(ctx: Context, fileToExport: File): Uri? {
        val downloadUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relFolderPath = Environment.DIRECTORY_DOWNLOADS + "/" + ctx.getString(R.string.app_name)

        // run yields its last expression, so the function returns the inserted uri, or null when
        // the insert fails.
        return ContentValues().run {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileToExport.name)
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, relFolderPath)
            // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are being
            // written.
            put(MediaStore.Files.FileColumns.IS_PENDING, 1)

            val resolver = ctx.contentResolver
            // If insert returns null, nothing is written; exportFile then falls back to the file
            // uri.
            resolver.insert(downloadUri, this)?.also { theUri ->
                resolver.openFileDescriptor(theUri, "w").use {
                    // Reads the whole file into memory and writes it in one call; use closes the
                    // descriptor afterwards.
                    val inputAsBytes = fileToExport.readBytes()
                    ParcelFileDescriptor.AutoCloseOutputStream(it).write(inputAsBytes)
                }

                // The values are cleared so the update only flips IS_PENDING to 0, which makes the
                // finished entry visible.
                clear()
                put(MediaStore.Files.FileColumns.IS_PENDING, 0)
                resolver.update(theUri, this, null, null)
            }
        }
    }

    /**
     * Maps 10, 2 and 3 to their stores; 0 and unknown types give null. The as cast throws
     * ClassCastException if a store is not an ItemExporter.
     */
    private fun findItemHandler(ctx: Context, dbItemType: Int): ItemExporter? {
        return when (dbItemType) {
            10 -> ShapeStore.holder.get(ctx)
            2 -> TrackRepository.factory.get(ctx)
            3 -> RouteStore.get(ctx)
            else -> null
        } as ItemExporter?
    }

    /**
     * For example, if items holds 3 waypoints, those 3 are returned and selectedIds is never
     * queried.
     */
    private fun resolveItems(ctx: Context): List<Waypoint>? {
        return if (items.isNotEmpty())
            items
        else {
            WaypointStore.factory.get(ctx).loadWaypoints(selectedIds)
        }
    }

    /**
     * Shows the given exception as a toast.
     */
    private fun showError(context: Context, e: Exception) {
        Toast.makeText(
            context,
            e.getErrorMessage(
                context
            ),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * @param ctx Context to be used.
     * @return A label for the items to be shared.
     */
    fun describeItems(ctx: Context): String {
        // Waypoints use resolveItems; only a null list gives no_items, while an empty list still
        // goes to buildCountLabel. Other types need selectedIds.
        when (dbItemType) {
            0 -> {
                val theItems = resolveItems(ctx)
                return if (theItems == null) {
                    ctx.getString(R.string.no_items)
                } else
                    ShareUtils.buildCountLabel(ctx.getString(R.string.waypoint), ctx.getString(R.string.waypoints), theItems)
            }
            10 -> {
                return if (selectedIds == null) {
                    ctx.getString(R.string.no_items)
                } else {
                    // The shape lookup has no null fallback, unlike the route and track lookups
                    // below.
                    ShapeStore.holder.get(ctx).findByIds(selectedIds!!).run {
                        ShareUtils.buildCountLabel(ctx.getString(R.string.shape), ctx.getString(R.string.shapes), this)
                    }
                }
            }
            3 -> {
                return if (selectedIds == null) {
                    ctx.getString(R.string.no_items)
                } else {
                    // A null result from the route query falls back to no_items; the track branch
                    // below does the same.
                    RouteStore.get(ctx).queryRoutesByLongIds(selectedIds!!)?.run {
                        ShareUtils.buildCountLabel(ctx.getString(R.string.route), ctx.getString(R.string.routes), this)
                    } ?: ctx.getString(R.string.no_items)
                }
            }
            2 -> {
                return if (selectedIds == null) {
                    ctx.getString(R.string.no_items)
                } else {
                    TrackRepository.factory.get(ctx).getTrackInfos(selectedIds!!)?.run {
                        ShareUtils.buildCountLabel(ctx.getString(R.string.track), ctx.getString(R.string.tracks), this)
                    } ?: ctx.getString(R.string.no_items)
                }
            }
            else -> {
                return ctx.getString(R.string.no_items)
            }
        }
    }

    /**
     * Fills the export or share format string with the type's singular noun; unknown types use the
     * generic share string.
     */
    fun getShareLabel(ctx: Context): String {
        return ctx.getString(
            if (isExport) R.string.export_0 else R.string.share_0,
            when (dbItemType) {
                10 -> ctx.getString(R.string.shape)
                0 -> ctx.getString(R.string.waypoint)
                2 -> ctx.getString(R.string.track)
                3 -> ctx.getString(R.string.route)
                else -> ctx.getString(R.string.share)
            }
        )
    }

    /**
     * @return All possible export formats.
     */
    fun getFormats(): List<ShareUtils.ExportFormat> {
        // Type 0 offers the waypoint formats, plus TEXT on a copy when sharing. Types 2 and 3
        // offer GPX, KML and KMZ, type 10 offers JSON and KML, and any other type offers none.
        return when (dbItemType) {
            0 -> {
                if (isExport) {
                    WaypointStore.factory.getAllFormats()
                } else {
                    ArrayList(WaypointStore.factory.getAllFormats()).apply {
                        // plain text is only offered when sharing
                        add(ShareUtils.ExportFormat.TEXT)
                    }
                }
            }
            2, 3 -> {
                listOf(ShareUtils.ExportFormat.GPX, ShareUtils.ExportFormat.KML, ShareUtils.ExportFormat.KMZ)
            }
            10 -> {
                listOf(ShareUtils.ExportFormat.JSON, ShareUtils.ExportFormat.KML)
            }
            else -> {
                emptyList()
            }
        }
    }

    /**
     * Holds one outcome of the IO block: exportFile reads uri, resultFile and error, while
     * shareFile reads resultFile, text and error.
     */
    private class ExportResult(
            var resultFile: File? = null
    ) {
        var uri: Uri? = null
        var text: String? = null
        var error: Exception? = null
    }
}
