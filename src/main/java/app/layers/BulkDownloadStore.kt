/*
 * Keeps records of bulk tile downloads in one SQLite table and turns rows back into
 * BulkDownloadInfo objects. The single store instance opens one writable database from the
 * application context when it is built, and every later call uses that handle. The nested open
 * helper creates the table, and an upgrade from a version below 10 drops it and recreates it,
 * which loses all earlier rows. The public query, insert, update and delete methods are
 * synchronized on the store, and the one-argument update, the single delete and the bulk delete
 * report affected ids to an optional listener. BulkDownloadInfo moves a row between components as
 * a Parcelable, and two helpers find a record's map layer and find other records in the same cache
 * path whose bounding boxes intersect it.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import app.geo.AppLog
import app.track.BoundingBox
import app.track.Identifiable
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.StorageHelper
import com.miberen.mapapp.TiledMapLayer

/**
 * Class that provides a store for cached bulk downloads from tile map providers.
 */
class BulkDownloadStore private constructor(ctx: Context) {

    /**
     * The constructor is private, so instances come only through this companion, which is given
     * the constructor reference.
     */
    companion object : SingletonHolder<BulkDownloadStore, Context>(::BulkDownloadStore)

    /**
     * Only updateDownloadValues, deleteDownload and deleteDownloads call it, and with a null
     * listener those calls are skipped.
     */
    private var listener: ItemActionListener? = null

    private val database: SQLiteDatabase

    init {
        // Keeping the application context avoids holding on to a short-lived context, such as an
        // Activity, for as long as the store lives.
        val ctx = ctx.applicationContext
        // Opening the database here runs onCreate or onUpgrade if needed, once, before any method
        // uses the handle.
        database = BulkDownloadDbOpenHelper(ctx).writableDatabase
    }

    /**
     * Writes made directly through this handle bypass the store's synchronization and the
     * listener.
     */
    fun getDatabase() = database

    fun setListener(l: ItemActionListener?) {
        this.listener = l
    }

    /**
     * A new file gets the table from onCreate, and an existing file with a lower stored version
     * goes through onUpgrade.
     */
    class BulkDownloadDbOpenHelper(context: Context) : SQLiteOpenHelper(context, "bulkdownloads.db", null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // All rows are discarded for any old version below 10, and an upgrade from 10 or
            // higher changes nothing.
            if (oldVersion < 10) {
                try {
                    // The drop and the create run in one transaction, so if the create throws,
                    // endTransaction in the finally block rolls back the drop as well.
                    db.beginTransaction()
                    db.execSQL("DROP TABLE IF EXISTS bulkdownloads")
                    db.execSQL(createTableSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            private const val DB_VERSION = 10
            /**
             * Rows that lack type, tcCachePath, fileExt or complete break a NOT NULL rule and
             * cannot be inserted. bbox holds the CSV text from BoundingBox.toCsv.
             */
            private val createTableSql =
                    "CREATE TABLE IF NOT EXISTS bulkdownloads (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "name  TEXT, " +
                            "type TEXT NOT NULL, " +
                            "pgr_desc TEXT, " +
                            "itemID INTEGER, " +
                            "tcId INTEGER, " +
                            "tcName TEXT, " +
                            "tcClassName TEXT, " +
                            "tcCachePath TEXT NOT NULL, " +
                            "fileExt TEXT NOT NULL, " +
                            "fileSfx TEXT, " +
                            "bbox TEXT, " +
                            "fromZoom INTEGER, " +
                            "toZoom INTEGER, " +
                            "baseScale DOUBLE, " +
                            "tileSize INTEGER, " +
                            "complete INTEGER NOT NULL, " +
                            "files_overall INTEGER, " +
                            "files_dl INTEGER, " +
                            "files_existing INTEGER, " +
                            "files_failed INTEGER, " +
                            "sizeBytes INTEGER, " +
                            "timestamp INTEGER);"
        }
    }

    /**
     * Returns the _id of every row matching a SQL selection with ? placeholders bound to
     * whereArgs. It fetches many columns but reads only _id. A null cursor or any exception gives
     * null, and no match gives an empty list.
     */
    @Synchronized
    fun queryIds(selection: String, whereArgs: Array<String>): ArrayList<Long>? {
        val result = ArrayList<Long>()
        try {
            val columns = arrayOf("_id", "name", "tcId", "itemID", "type", "tcCachePath", "fileExt",
                    "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize")

            val c = database.query("bulkdownloads", columns, selection, whereArgs, null, null, null)
                    ?: return null

            c.use {
                // moveToFirst is false on an empty cursor, so the loop is skipped and the list
                // stays empty.
                if (it.moveToFirst()) {
                    do {
                        result.add(it.getLong(it.getColumnIndex("_id")))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            return null
        }

        return result
    }

    /**
     * With the defaults, every row is returned with the newest timestamp first. A null cursor
     * gives an empty list, but an exception gives null, so callers can tell the two apart. The
     * complete and files_failed columns are not fetched.
     */
    @Synchronized
    fun queryDownloads(selection: String? = null, whereArgs: Array<String>? = null, orderby: String = "timestamp DESC"): ArrayList<BulkDownloadInfo>? {
        val result = ArrayList<BulkDownloadInfo>()
        try {
            val columns = arrayOf(
                    "_id",
                    "name",
                    "pgr_desc",
                    "tcId",
                    "tcName",
                    "tcClassName",
                    "itemID",
                    "type",
                    "tcCachePath",
                    "fileExt",
                    "fileSfx",
                    "bbox",
                    "fromZoom",
                    "toZoom",
                    "baseScale",
                    "tileSize",
                    "timestamp",
                    "files_dl",
                    "files_existing",
                    "files_overall",
                    "sizeBytes"
            )

            val c = database.query("bulkdownloads", columns, selection, whereArgs, null, null, orderby)
                    ?: return result

            c.use {
                // The cursor starts before the first row, so the first moveToNext lands on row
                // one.
                while (it.moveToNext()) {
                    val el = BulkDownloadInfo()
                    el.id = it.getLong(it.getColumnIndex("_id"))
                    el.name = it.getString(it.getColumnIndex("name"))
                    el.pgrDesc = it.getString(it.getColumnIndex("pgr_desc"))
                    el.tcId = it.getLong(it.getColumnIndex("tcId"))
                    el.tcName = it.getString(it.getColumnIndex("tcName"))
                    el.tcClassName = it.getString(it.getColumnIndex("tcClassName"))
                    el.itemId = it.getLong(it.getColumnIndex("itemID"))
                    el.type = it.getString(it.getColumnIndex("type"))
                    el.tcCachePath = it.getString(it.getColumnIndex("tcCachePath"))
                    el.fileExt = it.getString(it.getColumnIndex("fileExt"))
                    el.fileSfx = it.getString(it.getColumnIndex("fileSfx"))
                    // The text is parsed with the same CSV form that the insert methods write.
                    el.bbox = BoundingBox.FACTORY.fromCsv(it.getString(it.getColumnIndex("bbox")))
                    // Numeric getters on a NULL column give 0, so an itemID that was never set is
                    // read back as 0.
                    el.fromZoom = it.getInt(it.getColumnIndex("fromZoom"))
                    el.toZoom = it.getInt(it.getColumnIndex("toZoom"))
                    el.tileSize = it.getInt(it.getColumnIndex("tileSize"))
                    // The column is declared DOUBLE but only a Float is ever stored, so reading it
                    // as float keeps the value.
                    el.baseScale = it.getFloat(it.getColumnIndex("baseScale"))
                    el.timestamp = it.getLong(it.getColumnIndex("timestamp"))
                    el.filesDownloaded = it.getLong(it.getColumnIndex("files_dl"))
                    el.filesExisting = it.getLong(it.getColumnIndex("files_existing"))
                    el.filesOverall = it.getLong(it.getColumnIndex("files_overall"))
                    el.sizeBytes = it.getLong(it.getColumnIndex("sizeBytes"))

                    result.add(el)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            return null
        }

        return result
    }

    /**
     * l?.isEmpty() != false is true both for a null list and for an empty one, so both give null.
     * Because _id is the primary key, at most one row can match.
     */
    @Synchronized
    fun getDownload(id: Long): BulkDownloadInfo? {
        val l = queryDownloads("_id=?", arrayOf(id.toString()))
        return if (l?.isEmpty() != false) null else l.first()
    }

    /**
     * Adds a record and returns the new row id, or -1 if the insert fails. The !! throws before
     * anything is written if no tile cache file is found. The listener is not told, pgr_desc and
     * fileSfx stay NULL, and the nullColumnHack only matters for empty values, which never happens
     * here.
     */
    @Synchronized
    fun insertDownload(ctx: Context, name: String, tcInfo: TiledMapLayer, bbox: BoundingBox, type: String, trackOrRouteId: Long, fromZoom: Int, toZoom: Int, baseScale: Float, filesOverall: Long, filesDownloaded: Long, filesExisting: Long, filesFailed: Int, overallSizeInBytes: Long): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("type", type)
        cv.put("tcId", tcInfo.layerId)
        cv.put("itemID", trackOrRouteId)
        cv.put("tileSize", tcInfo.tileSize)
        cv.put("tcName", tcInfo.getLabel(ctx))
        // There is no empty-string fallback here, so a null extension breaks the NOT NULL rule on
        // fileExt and insert returns -1.
        cv.put("fileExt", tcInfo.getImageExtension())
        cv.put("bbox", bbox.toCsv())
        cv.put("tcClassName", tcInfo::class.java.name)
        val cacheDir = StorageHelper.getTileCacheFile(ctx, tcInfo)!!
        cv.put("tcCachePath", cacheDir.absolutePath)
        cv.put("fromZoom", fromZoom)
        cv.put("toZoom", toZoom)
        cv.put("baseScale", baseScale)
        cv.put("files_dl", filesDownloaded)
        cv.put("files_existing", filesExisting)
        cv.put("files_failed", filesFailed)
        cv.put("files_overall", filesOverall)
        // Failed files are not counted. For example, overall 100, downloaded 60 and existing 40
        // give 60+40=100, so complete is 1. With 30 failed instead, 60+10=70, so complete is 0.
        cv.put("complete", if (filesDownloaded + filesExisting == filesOverall) 1 else 0)
        cv.put("sizeBytes", overallSizeInBytes)
        cv.put("timestamp", System.currentTimeMillis())

        return database.insert("bulkdownloads", "tcClassName", cv)
    }

    /**
     * Updates any columns the caller supplies for one row and returns how many rows changed. The
     * listener's onItemsAdded fires only when a row matched. The complete flag is not recalculated
     * here, so callers that change counters must set it themselves.
     */
    @Synchronized
    fun updateDownloadValues(blkDlId: Long, cv: ContentValues): Int {
        val result = database.update("bulkdownloads", cv, "_id=?", arrayOf(blkDlId.toString()))
        if (result > 0) {
            listener?.onItemsAdded(ItemActionListener.ItemKind.BLK_DOWNLOAD, longArrayOf(blkDlId))
        }
        return result
    }

    /**
     * Refreshes the zoom range, description, counters, completion flag and timestamp of an
     * existing row. The name, bbox, baseScale and layer fields stay as they are. An unknown id
     * changes nothing, the update count is ignored, and no listener is told.
     */
    @Synchronized
    fun updateDownload(ctx: Context, id: Long, pgrDesc: String?, tcInfo: TiledMapLayer, fromZoom: Int, toZoom: Int, filesOverall: Long, filesDownloaded: Long, filesExisting: Long, filesFailed: Long, overallSizeInBytes: Long) {
        val cv = ContentValues()
        cv.put("fromZoom", fromZoom)
        cv.put("toZoom", toZoom)
        // A null description is stored as an empty string, which overwrites any earlier text.
        cv.put("pgr_desc", pgrDesc ?: "")
        val cacheDir = StorageHelper.getTileCacheFile(ctx, tcInfo)
        // If no cache file is found, the stored path is kept rather than cleared.
        if (cacheDir != null) cv.put("tcCachePath", cacheDir.absolutePath)
        cv.put("files_dl", filesDownloaded)
        cv.put("files_existing", filesExisting)
        cv.put("files_failed", filesFailed)
        cv.put("files_overall", filesOverall)
        cv.put("complete", if (filesDownloaded + filesExisting == filesOverall) 1 else 0)
        cv.put("sizeBytes", overallSizeInBytes)
        cv.put("timestamp", System.currentTimeMillis())

        database.update("bulkdownloads", cv, "_id=?", arrayOf(id.toString()))
    }

    /**
     * Adds a record whose type is always "bbox" and returns its row id, or -1 on failure. itemID
     * is not set, so queryDownloads reads it as 0. The !! throws if no tile cache file exists for
     * the layer.
     */
    @Synchronized
    fun insertBboxDownload(ctx: Context, name: String, pgrDesc: String?, tcInfo: TiledMapLayer, bbox: BoundingBox, fromZoom: Int, toZoom: Int, baseScale: Float, filesOverall: Long = -1, filesDownloaded: Long = -1, filesExisting: Long = -1, filesFailed: Long = -1, overallSizeInBytes: Long = -1): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("type", "bbox")
        cv.put("pgr_desc", pgrDesc ?: "")
        cv.put("tcId", tcInfo.layerId)
        cv.put("tileSize", tcInfo.tileSize)
        cv.put("tcName", tcInfo.getLabel(ctx))
        cv.put("fileExt", tcInfo.getImageExtension() ?: "")
        cv.put("tcClassName", tcInfo::class.java.name)
        val cacheDir = StorageHelper.getTileCacheFile(ctx, tcInfo)!!
        cv.put("tcCachePath", cacheDir.absolutePath)
        cv.put("fromZoom", fromZoom)
        cv.put("toZoom", toZoom)
        cv.put("baseScale", baseScale)
        cv.put("bbox", bbox.toCsv())
        cv.put("files_dl", filesDownloaded)
        cv.put("files_existing", filesExisting)
        cv.put("files_failed", filesFailed)
        cv.put("files_overall", filesOverall)
        // With the default counters of -1, -1 + -1 = -2, which is not -1, so a fresh record starts
        // with complete set to 0.
        cv.put("complete", if (filesDownloaded + filesExisting == filesOverall) 1 else 0)
        cv.put("sizeBytes", overallSizeInBytes)
        cv.put("timestamp", System.currentTimeMillis())

        return database.insert("bulkdownloads", "tcClassName", cv)
    }

    /**
     * The listener hears about the removal only when a row was actually deleted. On a closed
     * database the call does nothing.
     */
    @Synchronized
    fun deleteDownload(id: Long) {
        if (database.isOpen) {
            if (database.delete("bulkdownloads", "_id=?", arrayOf(id.toString())) > 0) {
                listener?.onItemsRemoved(ItemActionListener.ItemKind.BLK_DOWNLOAD, longArrayOf(id))
            }
        }
    }

    /**
     * A null or empty list returns at once without telling the listener. Otherwise all deletes run
     * in one transaction.
     */
    @Synchronized
    fun deleteDownloads(ids: ArrayList<Long>?) {
        if (ids == null || ids.isEmpty()) return

        val deletedIds = LongArray(ids.size)

        database.beginTransaction()
        try {
            for (i in 0 until ids.size) {
                database.delete("bulkdownloads", "_id=?", arrayOf(ids[i].toString()))
                // Every requested id is recorded, even one that matched no row, so the listener
                // gets the full input list.
                deletedIds[i] = ids[i]
            }
            database.setTransactionSuccessful()
        } finally {
            // If a delete throws, the transaction ends without success and is rolled back. The
            // exception then leaves before the listener call.
            database.endTransaction()
        }

        // This is reached only after the transaction has committed.
        listener?.onItemsRemoved(ItemActionListener.ItemKind.BLK_DOWNLOAD, deletedIds)
    }

    /**
     * Data class for query results of the downloads in the `BulkDownloadStore`.
     */
    class BulkDownloadInfo(): Identifiable, Parcelable {

        /**
         * id holds the row's _id and is 0 until it is filled from a query or a parcel.
         */
        override var id = 0L

        var tcId = 0L
        var tcName: String? = null
        var tcClassName: String? = null
        var itemId = 0L
        var type: String? = null
        var name: String? = null
        var pgrDesc: String? = null
        var tcCachePath: String? = null
        var fileExt: String? = null
        var fileSfx: String? = null
        var bbox: BoundingBox? = null
        var fromZoom = 0
        var toZoom = 0
        var tileSize = 0
        var baseScale = 0f
        var timestamp = 0L
        var filesDownloaded = 0L
        var filesExisting = 0L
        var filesOverall = 0L
        var sizeBytes = 0L

        /**
         * This is worked out from the counters, not read from the stored complete column. Counters
         * left at -1 by insertBboxDownload give -2 against -1, so the result is false.
         */
        val isComplete: Boolean
            get() = filesExisting + filesDownloaded == filesOverall

        /**
         * The fields must be read in exactly the order writeToParcel writes them. Adding a field
         * means putting it at the same position in both places.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readLong()
            tcId = parcel.readLong()
            tcName = parcel.readString()
            tcClassName = parcel.readString()
            itemId = parcel.readLong()
            type = parcel.readString()
            name = parcel.readString()
            pgrDesc = parcel.readString()
            tcCachePath = parcel.readString()
            fileExt = parcel.readString()
            fileSfx = parcel.readString()
            // BoundingBox's class loader is passed so its Parcelable creator can be found when the
            // parcel is read.
            bbox = parcel.readParcelable(BoundingBox::class.java.classLoader)
            fromZoom = parcel.readInt()
            toZoom = parcel.readInt()
            tileSize = parcel.readInt()
            baseScale = parcel.readFloat()
            timestamp = parcel.readLong()
            filesDownloaded = parcel.readLong()
            filesExisting = parcel.readLong()
            filesOverall = parcel.readLong()
            sizeBytes = parcel.readLong()
        }

        /**
         * 0 means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeLong(tcId)
            parcel.writeString(tcName)
            parcel.writeString(tcClassName)
            parcel.writeLong(itemId)
            parcel.writeString(type)
            parcel.writeString(name)
            parcel.writeString(pgrDesc)
            parcel.writeString(tcCachePath)
            parcel.writeString(fileExt)
            parcel.writeString(fileSfx)
            // always written (also when null) so that reading stays aligned
            parcel.writeParcelable(bbox, flags)
            parcel.writeInt(fromZoom)
            parcel.writeInt(toZoom)
            parcel.writeInt(tileSize)
            parcel.writeFloat(baseScale)
            parcel.writeLong(timestamp)
            parcel.writeLong(filesDownloaded)
            parcel.writeLong(filesExisting)
            parcel.writeLong(filesOverall)
            parcel.writeLong(sizeBytes)
        }



        /**
         * Naming the companion CREATOR gives the static CREATOR field that Android's Parcelable
         * machinery looks up.
         */
        companion object CREATOR : Parcelable.Creator<BulkDownloadInfo> {
            override fun createFromParcel(parcel: Parcel): BulkDownloadInfo {
                return BulkDownloadInfo(parcel)
            }

            /**
             * The array starts out holding only nulls.
             */
            override fun newArray(size: Int): Array<BulkDownloadInfo?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Finds the map layer of the given download, first by its layer id, then by the single layer
     * whose class matches `BulkDownloadInfo.tcClassName`.
     *
     * @return The matching [TiledMapLayer] or `null` if none is found.
     */
    fun findMapLayer(ctx: Context, cachedMapInfo: BulkDownloadInfo): TiledMapLayer? {
        // This is not synchronized and uses no store state. It relies only on LayerManager.
        val lm = LayerManager.getInstance(ctx)
        val layer = lm.getLayer(ctx, cachedMapInfo.tcId)
        if (layer != null) {
            return layer
        }

        // The !! throws if the layer id lookup failed and no class name was stored.
        val layerInfos = lm.queryLayerInfos("class=?", arrayOf(cachedMapInfo.tcClassName!!))
        // Zero matching classes, or more than one, count as having no clear layer, so the result
        // is null.
        return if (layerInfos.size == 1) {
            lm.getLayer(ctx, layerInfos.first().id)
        } else {
            null
        }
    }

    /**
     * Find the downloads in the same tile cache that overlap with the download given by [id].
     *
     * @param id Must be an existing `BulkDownloadStore.BulkDownloadInfo`.
     * @return Array of all IDs that exist and overlap. Return `null` if no result is produced.
     */
    fun findOverlappingIds(id: Long): LongArray? {
        // This throws for an unknown id rather than returning null.
        val bin = getDownload(id) ?: throw IllegalArgumentException("The given bulk download does not exist!")
        val ids = ArrayList<Long>()
        // Only records with the same cache path are compared, and the download itself is excluded
        // by its id.
        val list = queryDownloads("tcCachePath=? AND _id!=?", arrayOf(bin.tcCachePath!!, id.toString()))
        if (list != null && list.size > 0) {
            for (bi in list) {
                // A record with no stored bbox makes the !! throw.
                if (bi.bbox!!.intersects(bin.bbox!!)) ids.add(bi.id)
            }
        }

        // An empty result is returned as null, never as an empty array. For example, if records 2
        // and 3 share the path and only 2 intersects, the result is [2].
        return if (ids.size > 0) ids.toLongArray() else null
    }
}
