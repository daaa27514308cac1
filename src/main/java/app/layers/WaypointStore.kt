/*
 * Stores waypoints, folders and their photo files in a local SQLite database, and imports and
 * exports them in several file formats. A folder is a row in the same table with itemType 1, and
 * its members point to it through parentId. Inserts, updates and deletes go through this class so
 * that linked photo files are copied or removed and registered listeners are told which ids
 * changed. WaypointDbHelper creates and upgrades the schema. The companion object hands out
 * instances through the private constructor and also builds folder rows and share text.
 */
package app.layers

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager

import app.track.BrowseItem
import app.track.Waypoint

import app.overlay.ItemSource

import app.geo.AppLog
import app.geo.BitFlags
import app.geo.CoordType
import app.geo.CoordTypes
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.PhotoUtils
import app.geo.UnitFormatter

import app.kml.AtlWaypointExporter
import app.kml.AtlWaypointImporter
import app.kml.ElementListener
import app.kml.GpxFormat
import app.kml.GpxWaypointExporter
import app.kml.KmlReader
import app.kml.KmlWaypointExporter
import app.kml.KmzReader
import app.kml.KmzWayPointExporter
import app.kml.StreamWaypointImporter
import app.kml.TrackReader
import app.kml.TrackRecorder
import app.kml.WaypointCsvExporter

import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BooleanState
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DbCacheHolder
import com.miberen.mapapp.ExportTarget
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.ItemExporter
import com.miberen.mapapp.JsonWaypointExporter
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.ExportFormat
import com.miberen.mapapp.R
import com.miberen.mapapp.toInt

import export.ExportFacade

import collection.ItemSet

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * Instances come only from the companion's DbCacheHolder, because the constructor is private.
 */
class WaypointStore private constructor(ctx: Context) : DatabaseProvider, ItemSource, ItemExporter {

    private val appContext = ctx.applicationContext

    /**
     * Opened once, writable, when the store is built; every query and write in this class uses
     * this handle.
     */
    override val database: SQLiteDatabase = WaypointDbHelper(ctx).writableDatabase

    /**
     * Used only by insertWaypoint, which calls dataChanged after each insert.
     */
    private val backupManager: BackupManager = BackupManager(ctx)

    /**
     * Notify loops iterate over a snapshot of this list, so a listener added or removed during a
     * notification does not disturb the loop.
     */
    private val listeners = CopyOnWriteArrayList<ItemActionListener>()

    /**
     * Writes all given waypoints in one transaction, so either every row is updated or none is.
     */
    fun updateAll(wayPoints: List<Waypoint>) {
        database.beginTransaction()

        try {
            for (waypoint in wayPoints) {
                updateRow(waypoint)
            }

            database.setTransactionSuccessful()

            // Listeners are called before endTransaction commits, and they get onItemsAdded for
            // updates too; the ids keep the order of the input list.
            if (listeners.isNotEmpty()) {
                val ids = LongArray(wayPoints.size) { wayPoints[it].id }
                notifyChanged(ids)
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Inserts a folder row first when a name is given, then each waypoint with its sortKey set to
     * that folder's id, all in one transaction.
     */
    private fun insertInFolder(name: String?, wPoints: ArrayList<Waypoint>): LongArray {
        // Stays -1 when there is no folder, and in that case each waypoint keeps its own sortKey.
        var folderId = -1L

        database.beginTransaction()
        if (name != null) {
            val wp = createWpFolder(appContext, name)
            folderId = insertWaypoint(wp)
        }

        val ids = arrayListOf<Long>()
        try {
            for (wp in wPoints) {
                if (folderId != -1L) {
                    wp.sortKey = folderId
                }
                ids.add(insertWaypoint(wp))
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        // Holds only the member ids, in input order; the folder id is not included. No listener is
        // notified here.
        return ids.toLongArray()
    }

    /**
     * Returns null for a null or empty list; otherwise it returns the ids of the inserted
     * waypoints.
     */
    private fun insertWithOptionalFolder(name: String?, waypoints: ArrayList<Waypoint>?): LongArray? {
        if (waypoints.isNullOrEmpty()) {
            return null
        }

        val folderName: String?
        if (name.isNullOrBlank()) {
            folderName = null
        } else {
            // trim the user's input
            folderName = name.trim()
        }
        // For example, name " Trip " with one waypoint renames it to "Trip" and stores it with no
        // folder, while with three waypoints it creates a folder "Trip" that holds all three.
        if (waypoints.size == 1) {
            // since there is only one waypoint in that list, we just change it's name, if applicable
            folderName?.apply {
                waypoints[0].name = this
            }
        } else if (waypoints.size > 1) {
            // use a timestamp if the folder name isn't valid
            val _folderName = folderName ?: DateFormatter.formatTimestamp(System.currentTimeMillis())
            return insertInFolder(_folderName, waypoints)
        }

        // Reached for one waypoint, with or without a rename.
        return insertInFolder(null, waypoints)
    }

    /**
     * Writes only name, description, position, location time, icon, tags and parent; zoom,
     * altitude, itemType and global_id stay as stored.
     */
    private fun updateRow(wp: Waypoint) {
        val values = ContentValues()
        values.put("name", wp.name)
        values.put("desc", wp.description)
        val loc = wp.location
        values.put("lat", loc.latitude)
        values.put("lon", loc.longitude)
        values.put("timestamp", loc.time)
        values.put("icon", wp.index)
        // queryWaypoints reads bit 1 of this value back as isSelected.
        values.put("tags", wp.toInt())
        values.put("parentId", wp.sortKey)

        database.update(WaypointDbHelper.WP_TABLE, values, "_id=?", arrayOf("${wp.id}"))
    }

    /**
     * Deletes plain waypoints with their photos, and folders with their direct children. The whole
     * delete is one transaction.
     */
    private fun deleteWaypoints(list: List<Waypoint>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        val folders = ArrayList<Waypoint>()
        // The set compares by id, so a child that was also passed in the list is deleted only
        // once.
        val wpSet = ItemSet(WaypointDiffCallback())

        for (wp in list) {
            if (wp.isFolder) {
                folders.add(wp)
            } else {
                wpSet.add(wp)
            }
        }

        if (folders.size > 0) {
            for (f in folders) {
                // Only direct children are found; a child that is itself a folder is not opened.
                val children = findChildren(f.id)
                if (!children.isEmpty()) {
                    wpSet.addAll(children)
                }
            }
        }

        val ids = arrayListOf<Long>()
        database.beginTransaction()
        try {
            // Plain waypoints and children go first, each with its photo rows and files, and then
            // the folder rows themselves.
            for (wp in wpSet) {
                database.delete(WaypointDbHelper.WP_TABLE, "_id=?", arrayOf("${wp.id}"))
                deletePhotos(wp.id)
                ids.add(wp.id)
            }

            for (f in folders) {
                database.delete(WaypointDbHelper.WP_TABLE, "_id=?", arrayOf("${f.id}"))
                ids.add(f.id)
            }

            database.setTransactionSuccessful()
            // Listeners get every deleted id, folders included, before the transaction is
            // committed.
            notifyRemoved(ids.toLongArray())
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Attaches the first stored photo of each waypoint as an extra.
     *
     * @param wpList The list of waypoints to possible extend with a photo property.
     * @return True if there was at least one photo attached
     */
    private fun attachPhotoFiles(wpList: List<Waypoint>): Boolean {
        // Sets the "wp_photo_file" extra on the waypoints of the caller's list.
        var atteched = false
        for (wp in wpList) {
            val photos = findPhotos(wp.id)
            if (!photos.isEmpty()) {
                // Only the first photo row is used when a waypoint has several.
                val photo = photos.first()
                val file = File(photo.fPath)
                wp.putExtra("wp_photo_file", file)
                atteched = true
            }
        }

        return atteched
    }

    private fun notifyChanged(ls: LongArray) {
        for (l in listeners) {
            l.onItemsAdded(ItemActionListener.ItemKind.WAYPOINT, ls)
        }
    }

    private fun notifyRemoved(ls: LongArray) {
        for (l in listeners) {
            l.onItemsRemoved(ItemActionListener.ItemKind.WAYPOINT, ls)
        }
    }

    override val items: List<BrowseItem>
        get() = getFolders()

    fun getFolders(): List<BrowseItem> {
        val list = ArrayList<BrowseItem>()
        val cols = arrayOf("_id", "name", "desc", "timestamp", "icon", "itemType", "global_id")
        // Folder rows have itemType 1, sorted by name; only id and name are read from each row.
        database.query(WaypointDbHelper.WP_TABLE, cols, "itemType=?", arrayOf("1"), null, null, "name ASC")?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("_id"))
                val name = it.getString(it.getColumnIndex("name"))
                list.add(BrowseItem(id, name, true))
            }
        }

        return list
    }

    /**
     * Waypoint ids that no longer exist are skipped, so the export can hold fewer items than were
     * asked for.
     */
    override fun exportItems(ctx: Context, format: ExportFormat, toDir: File, exportName: String?, itemIDs: LongArray): File? {
        val list = loadWaypoints(itemIDs) ?: return null
        return exportWithFormat(ctx, format, toDir, exportName, list)
    }

    fun toJson(vararg itemIDs: Long): JSONObject {
        // The schema version is passed along with the database and ids.
        return ExportFacade().exportWaypoint(appContext, database, WaypointDbHelper.WP_DB_VERSION, itemIDs)
    }

    /**
     * Writes one row without a transaction and reports its id through onItemsAdded.
     */
    fun update(wayPoint: Waypoint) {
        updateRow(wayPoint)
        notifyChanged(longArrayOf(wayPoint.id))
    }

    /**
     * The caller's ContentValues go straight to the row with this id; listeners hear of it only
     * when at least one row changed.
     */
    fun updateValues(waypointId: Long, values: ContentValues): Boolean {
        val updated = database.update(WaypointDbHelper.WP_TABLE, values, "_id=?", arrayOf("$waypointId")) > 0
        if (updated) {
            notifyChanged(longArrayOf(waypointId))
        }
        return updated
    }

    /**
     * Finds the lowest three-digit number not yet used as a name by any row, folders and waypoints
     * alike.
     */
    fun nextFolderName(fallbackName: String): String {
        val existingNames = arrayListOf<String>()
        val c = database.query(WaypointDbHelper.WP_TABLE, arrayOf("_id", "name"), null, null, null, null, null)
        c?.use {
            while (it.moveToNext()) {
                val name = it.getString(it.getColumnIndex("name"))
                // Names are trimmed and lowercased before comparing, so a stored " 007 " takes
                // "007".
                existingNames.add(name.trim().lowercase(Locale.ROOT))
            }
        }

        // The pattern pads to at least three digits: 1 gives "001", 42 gives "042".
        val df = DecimalFormat("#000")
        // Tries 1 to 998; if "001" and "002" are taken, the result is "003".
        for (idx in 1 until 999) {
            val innerName = df.format(idx)
            if (!existingNames.contains(innerName)) {
                return innerName
            }
        }

        // Reached only when all 998 numbers are taken.
        return fallbackName
    }

    fun findById(itemId: Long): Waypoint? = queryWaypoints("_id=?", arrayOf("$itemId")).firstOrNull()

    /**
     * Counts both waypoints and folder rows, since both live in this table.
     */
    fun countWaypoints(): Long {
        return try {
            val s = "SELECT COUNT(_id) FROM waypoints"
            val stmt = database.compileStatement(s)
            stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            // Any failure is logged and reported as -1, which callers have to tell apart from a
            // real count.
            AppLog.logError(e)
            -1
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun findPhotos(waypointId: Long): List<PhotoRecord> {
        val selection = "fk_wp_id=?"
        return queryPhotos(selection, arrayOf("$waypointId"))
    }

    /**
     * A null selection returns every photo row.
     */
    fun queryPhotos(selection: String? = null, selectionArgs: Array<String>? = null): List<PhotoRecord> {
        val list = arrayListOf<PhotoRecord>()

        database.query(WaypointDbHelper.PHOTO_TABLE, arrayOf("_id", "fk_wp_id", "localFilePath"), selection, selectionArgs,null,null,null)?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("_id"))
                val wpId = it.getLong(it.getColumnIndex("fk_wp_id"))
                val localFilePath = it.getString(it.getColumnIndex("localFilePath"))
                list.add(PhotoRecord(id, wpId, localFilePath))
            }
        }

        return list
    }

    /**
     * Selection is required; to read all rows, the caller has to pass a condition that always
     * holds.
     */
    fun queryWaypoints(selection: String, selectionArgs: Array<String>, orderBy: String? = null, limit: String? = null): ArrayList<Waypoint> {
        val list = arrayListOf<Waypoint>()
        database.query(WaypointDbHelper.WP_TABLE, columns, selection, selectionArgs, null, null, orderBy, limit)?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(c.getColumnIndex("_id"))
                    val name = c.getString(c.getColumnIndex("name"))
                    val descr = c.getString(c.getColumnIndex("desc"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    val ts = c.getLong(c.getColumnIndex("timestamp"))
                    val icon = c.getInt(c.getColumnIndex("icon"))
                    val zoom = c.getInt(c.getColumnIndex("zoom"))
                    val type = c.getInt(c.getColumnIndex("itemType"))
                    val parentId = c.getLong(c.getColumnIndex("parentId"))
                    val modifiedTime = c.getLong(c.getColumnIndex("global_id"))
                    val tags = c.getInt(c.getColumnIndex("tags"))

                    // zoom is read with getInt, so a NULL zoom column gives 0.
                    val wp = Waypoint(id, name, lat, lon, ts, zoom)
                    wp.description = descr
                    wp.index = icon
                    // isFolder, isSelected, sortKey and modifiedTime are rebuilt from the
                    // itemType, tags, parentId and global_id columns.
                    wp.isFolder = type == 1
                    wp.isSelected = BitFlags.hasFlag(tags, 1)
                    wp.sortKey = parentId
                    wp.modifiedTime = modifiedTime

                    // Altitude is set only when hasAlt is above 0, so an alt value without that
                    // flag is ignored.
                    if (c.getInt(c.getColumnIndex("hasAlt")) > 0) {
                        wp.altitude = c.getFloat(c.getColumnIndex("alt"))
                    }
                    list.add(wp)
                } while (c.moveToNext())
            }
        }

        return list
    }

    /**
     * Looks up each id on its own inside one transaction. The result keeps the input order, skips
     * missing ids and repeats duplicate ids.
     */
    fun loadWaypoints(ids: LongArray?): ArrayList<Waypoint>? {
        if (ids == null) return null

        val idCount = ids.size
        val list = arrayListOf<Waypoint>()
        database.beginTransaction()
        try {
            for (idx in 0 until idCount) {
                val wp = findById(ids[idx])
                if (wp != null) {
                    list.add(wp)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return list
    }

    /**
     * Returns rows whose parentId equals this id; the root level uses -1.
     */
    private fun findChildren(parentId: Long): ArrayList<Waypoint> {
        return queryWaypoints("parentId=?", arrayOf("$parentId"))
    }

    fun addListener(l: ItemActionListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    fun removeListener(l: ItemActionListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * Loads the row first so that deleteWaypoints knows whether it is a folder.
     */
    fun deleteWaypoint(wpId: Long) {
        deleteByIds(longArrayOf(wpId))
    }

    fun deleteByIds(wpIds: LongArray) {
        deleteWaypoints(loadWaypoints(wpIds))
    }

    /**
     * A null format is taken from the uri; an unknown format returns null without reading the
     * file.
     */
    fun importFile(ctx: Context, format: ExportFormat?, uri: Uri,
                   name: String?, mon: ElementListener?, options: BooleanState?): LongArray? {
        @Suppress("NAME_SHADOWING")
        val format = format ?: ShareUtils.instance.getFormatFromUri(ctx, uri)

        val handler: TrackReader? = when (format) {
            ExportFormat.GPX -> GpxFormat(true)
            ExportFormat.KML -> KmlReader()
            ExportFormat.KMZ -> KmzReader(true)
            ExportFormat.CSV -> StreamWaypointImporter()
            ExportFormat.MIBEREN_WAYPOINT -> AtlWaypointImporter()
            else -> null
        }

        if (handler != null) {
            try {
                // The reader fills the recorder, and then its waypoints are inserted, grouped into
                // a folder when there are several.
                val recorder = TrackRecorder()
                handler.parseUri(ctx, recorder, uri, mon)
                return insertWithOptionalFolder(name, recorder.waypoints)
            } catch (e: SAXException) {
                // Only the message of a parse error is kept in the IOException; other exceptions
                // pass to the caller unchanged.
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Keeps one photo path per waypoint: a new one is inserted, an existing one has its old files
     * deleted and all its rows pointed at the new path.
     */
    fun addPhoto(wpId: Long, localFile: File) {
        try {
            val values = ContentValues()
            values.put("fk_wp_id", wpId)
            values.put("localFilePath", localFile.absolutePath)

            val wpPhotos = findPhotos(wpId)
            if (wpPhotos.isEmpty()) {
                database.insert(WaypointDbHelper.PHOTO_TABLE, "_id", values)
            } else {
                // Make sure, that any local file is deleted.
                for (wpPhoto in wpPhotos) {
                    val file = File(wpPhoto.fPath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                database.update(WaypointDbHelper.PHOTO_TABLE, values, "fk_wp_id=?", arrayOf("$wpId"))
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the caller cannot tell whether the photo was
            // stored.
            AppLog.logError(e)
        }
    }

    /**
     * Without an exportName, the file name is built from the format and the waypoint resources; a
     * given name only gets its extension checked.
     */
    fun exportWithFormat(ctx: Context, type: ExportFormat, toDir: File, exportName: String?, waypoints: List<Waypoint>): File {
        val name = if (exportName == null) {
            val us = ShareUtils.instance
            val title = ctx.getString(R.string.waypoint)
            val desc = ctx.getString(R.string.waypoints)
            us.buildItemsFileName(type, title, desc, waypoints.toList())
        } else {
            ShareUtils.instance.ensureExtension(exportName, type)
        }

        val targetFile = File(toDir, name)

        val exporter: ExportTarget<Waypoint> = when(type) {
            ExportFormat.GPX -> GpxWaypointExporter(ctx.getString(R.string.app_name))
            ExportFormat.KML -> KmlWaypointExporter(ctx)
            // KMZ is told whether any photo was attached; both calls to attachPhotoFiles set
            // extras on the caller's waypoints.
            ExportFormat.KMZ -> KmzWayPointExporter(ctx, attachPhotoFiles(waypoints))
            ExportFormat.CSV -> WaypointCsvExporter()
            ExportFormat.MIBEREN_WAYPOINT -> {
                attachPhotoFiles(waypoints)
                AtlWaypointExporter()
            }
            ExportFormat.MIBEREN_SYNC_JSON -> JsonWaypointExporter(this)
            else -> throw IllegalArgumentException("unsupported format")
        }

        exporter.export(ctx, targetFile, waypoints, exportName)

        // The path is returned once export finishes; errors from the exporter pass to the caller.
        return targetFile
    }

    /**
     * Inserts one row and sets the waypoint's id to the new row id, which is -1 when the insert
     * fails. Listeners are not notified.
     */
    fun insertWaypoint(wayPoint: Waypoint, fromSearch: Boolean = false): Long {
        val values = ContentValues()
        values.put("name", wayPoint.name)
        values.put("desc", wayPoint.description)
        val loc = wayPoint.location
        values.put("lat", loc.latitude)
        values.put("lon", loc.longitude)
        // hasAlt follows isValid, which is also what decides whether describeWaypoint shows an
        // altitude.
        if (wayPoint.isValid) {
            values.put("hasAlt", 1)
            values.put("alt", wayPoint.altitude)
        } else {
            values.put("hasAlt", 0)
        }
        // The stored timestamp is the insert time, not the location time that updateRow writes
        // later.
        values.put("timestamp", System.currentTimeMillis())
        values.put("zoom", wayPoint.zoomLevel)
        values.put("icon", wayPoint.index)
        values.put("source", if (fromSearch) 1 else 0)
        values.put("itemType", if (wayPoint.isFolder) 1 else 0)
        // sortKey is stored as the parent folder id; insertInFolder sets it before calling this.
        values.put("parentId", wayPoint.sortKey)

        val itemId = database.insert(WaypointDbHelper.WP_TABLE, "name", values)
        wayPoint.id = itemId

        // If is folder or there's no extra information about a local photo, ignore right here
        if (!wayPoint.isFolder && wayPoint.hasExtra("img_path")) {
            val context = appContext.applicationContext
            // img_path names a file relative to the app cache directory.
            val inputFile = File(context.cacheDir, wayPoint.getExtra("img_path") as String)

            if (inputFile.exists()) {
                // The new id is put in front of the name, so that photos of different waypoints do
                // not collide, for example 42_abc.jpg.
                val photoName = "${wayPoint.id}_${inputFile.name}"
                val targetFile = File(PhotoUtils.getPicturesDir(context), photoName)
                FileUtils.copyFile(inputFile, targetFile)

                addPhoto(wayPoint.id, targetFile)
            }
        }

        backupManager.dataChanged()

        return itemId
    }

    /**
     * Deletes each photo file with its "thumb_wp_" thumbnail, then all photo rows of this
     * waypoint.
     */
    fun deletePhotos(wpId: Long) {
        val wpPhotos = findPhotos(wpId)
        if (!wpPhotos.isEmpty()) {
            for (wpPhoto in wpPhotos) {
                val file = File(wpPhoto.fPath)
                val thumbFile = PhotoUtils.getThumbFile(appContext, "thumb_wp_", file.name)
                if (thumbFile.exists()) {
                    thumbFile.delete()
                }
                file.delete()
            }
        }
        database.delete(WaypointDbHelper.PHOTO_TABLE, "fk_wp_id=?", arrayOf("$wpId"))
    }

    /**
     * Only fPath is read outside this class.
     */
    class PhotoRecord(private val id: Long, private val wpId: Long, val fPath: String)

    /**
     * onCreate builds the current schema for a new install; onUpgrade changes older databases one
     * step at a time.
     */
    class WaypointDbHelper(context: Context) : SQLiteOpenHelper(context, WP_DB_NAME, null, WP_DB_VERSION) {

        @Suppress("ObjectPropertyName")
        companion object {
            const val WP_DB_NAME = "waypoints.db"
            /**
             * Raising this number needs a matching step in onUpgrade and the same change in
             * onCreate.
             */
            const val WP_DB_VERSION = 11
            const val WP_TABLE = "waypoints"
            const val PHOTO_TABLE = "wp_photos"
        }

        override fun onCreate(db: SQLiteDatabase) {
            // Every column that queryWaypoints reads has to exist here, because onUpgrade does not
            // run on a fresh install.
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT NOT NULL,desc TEXT,icon INTEGER,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,zoom INTEGER,hasAlt INTEGER DEFAULT 0,alt DOUBLE,acc FLOAT,timestamp INTEGER,tags INTEGER DEFAULT 0,source INTEGER DEFAULT 0,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")

            db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")
        }

        /**
         * Each step runs when the old version is below the step and the new one reaches it, so a
         * jump from 3 to 11 runs every step in order, each in its own transaction.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // Versions 7 to 9 have no step here.
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    // Recreates the photo table; existing photo records are dropped.
                    db.execSQL("DROP TABLE IF EXISTS wp_photos")

                    db.execSQL("CREATE TABLE IF NOT EXISTS wp_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,fk_wp_id INTEGER NOT NULL,localFilePath TEXT,FOREIGN KEY(fk_wp_id) REFERENCES waypoints(_id) );")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN tags INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Two waypoints are the same item when their ids match, whatever their other fields.
     */
    class WaypointDiffCallback : ItemSet.EqualityCallback<Waypoint> {
        override fun areItemsTheSame(o0: Waypoint, o1: Waypoint) = o0.id == o1.id
    }

    /**
     * The lambda is what DbCacheHolder uses to build a store from a Context.
     */
    companion object WaypointStoreFactory : DbCacheHolder<WaypointStore, Context>({ WaypointStore(it) }) {
        val factory get() = this

        // getAllFormats lists only these four, although exportWithFormat also accepts the two
        // Miberen formats.
        private val formats: List<ExportFormat> = listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV)
        // Shared by queryWaypoints for every waypoint query; each name here must exist in the
        // table, since every one is looked up by getColumnIndex.
        private val columns = arrayOf("_id", "name", "desc", "lat", "lon", "timestamp", "zoom", "icon", "hasAlt",
                "alt", "itemType", "tags", "parentId", "global_id")

        fun getAllFormats(): List<ExportFormat> = formats

        fun getColumnNames(): Array<String> = columns

        fun createFolder(ctx: Context, name: String): Waypoint = createWpFolder(ctx, name)

        // Returns whatever DbCacheHolder.get gives back for this context.
        fun create(ctx: Context): WaypointStore = get(ctx)

        // Folder rows sit at 0,0 with the current time and the folder string as their description;
        // insertWaypoint stores them with itemType 1.
        fun createWpFolder(ctx: Context, name: String): Waypoint {
            val wp = Waypoint(name, 0.0, 0.0, 0.0, System.currentTimeMillis())
            wp.description = ctx.getString(R.string.folder)
            wp.isFolder = true

            return wp
        }

        // Builds the name, the description in parentheses when it is not blank, a newline, then an
        // altitude line when isValid, for example "Hut (shelter)" followed by the altitude line.
        private fun describeWaypoint(context: Context, wp: Waypoint): String {
            return buildString {
                append(wp.name)
                with(wp.description) {
                    if (!isNullOrBlank()) {
                        append(" ($this)")
                    }
                }
                append("\n")
                if (wp.isValid) {
                    append("${context.getString(R.string.altitude)}: ")
                    val alt = UnitFormatter.formatAltitude(wp.altitude.toDouble(), null)
                    append(alt.formatWithValue(context))
                }
            }
        }

        // For each waypoint it adds the description, a maps link and, if the setting allows, its
        // coordinates; after that comes a footer with the app name and store link.
        fun buildShareText(activity: Activity, wps: List<Waypoint>): String {
            val coordTypes = CoordTypes(activity)
            val ctx = activity.applicationContext
            val fmt = CoordFormatFactory.instance.fromDefaultPreferences(ctx)
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val includeCoords = prefs.getBoolean("cb_share_wp_text_include_coordinates", true)
            // Only the value "all" adds the extra formats; any other value keeps just the default
            // format.
            val includeAllFormats = prefs.getString("pref_list_share_wp_coordinate_formats", "all") == "all"
            val count = wps.size
            // With two or more waypoints, each block starts with its number, such as "1. " or "2.
            // ".
            val showHeaders = count > 1

            val sb = StringBuilder()

            for (idx in 0 until count) {
                val waypoint = wps.get(idx)
                val loc = waypoint.location

                if (showHeaders) {
                    sb.append("${idx + 1}. ")
                }
                sb.append("${describeWaypoint(ctx, waypoint)}\n\n")
                sb.append(ShareUtils.instance.buildMapsUrl(loc))
                sb.append("\n\n")
                if (includeCoords) {
                    sb.append(ctx.getString(R.string.coordinates)).append(":\n\n")
                    // The default format comes first, so the loop below leaves out the default
                    // type to avoid repeating it.
                    sb.append(fmt.formatLocationWithType(ctx, loc)).append("\n\n")
                    val defaultType = coordTypes.getDefaultType(ctx)
                    // Main and extra coordinate types are combined, so every format is checked
                    // against the default.
                    val _coordTypes = ArrayList<CoordType>().apply {
                        addAll(coordTypes.types)
                        addAll(coordTypes.extraTypes)
                    }
                    if (includeAllFormats) {
                        for (type in _coordTypes) {
                            if (type != defaultType) {
                                sb.append(coordTypes.formatCoord(ctx, type, waypoint.latitude, waypoint.longitude)).append(" (${type.label})\n\n")
                            }
                        }
                    }

                }
            }

            // The separator and footer are added once, after all waypoints.
            val initial = "\n---\n"
            sb.append(initial).append(ctx.getString(R.string.app_name)).append("\n")
            sb.append(AppUtils.getStoreUrl(ctx, true))

            return sb.toString()
        }
    }
}
