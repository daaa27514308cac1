/*
 * Stores shapes, which are GeoJSON feature collections, in an SQLite table named shapes. Each row
 * also holds a name, a description, a timestamp, a center, a bounding box and folder fields. Every
 * method shares one writable database handle that is opened when the store is built. The
 * companion, a LazyValue built from the private constructor, supplies instances from a Context.
 * Listing goes through queryItems, which reads only metadata. loadCollection reads and parses the
 * GeoJSON text. Deletion expands folders into their direct children, and export writes one item's
 * collection as KML or GeoJSON.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.provider.BaseColumns
import app.geo.AppLog
import app.geo2.GeometryStore
import app.info.FeatureExporter
import app.info.GeoJsonExporter
import app.info.GeoJsonReader
import app.info.KmlExporter
import app.track.BoundingBox
import com.miberen.mapapp.ItemExporter
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.LocatedItem
import com.miberen.mapapp.ShareUtils
import collection.ItemSet
import java.io.File

/**
 * Store for shapes.
 */
class ShapeStore private constructor(context: Context) : ItemExporter {

    /**
     * The application context is kept rather than the caller's Context, so the store does not hold
     * on to a short-lived component.
     */
    private val appContext = context.applicationContext
    /**
     * The helper's onCreate builds the shapes table the first time this database is opened.
     */
    private val db = ShapeDbHelper(appContext).writableDatabase

    /**
     * Get the item with the given ID.
     */
    private fun findById(id: Long): LocatedItem? {
        // Returns null when no row has this id, and the result carries no GeoJSON because
        // queryItems never reads that column.
        return queryItems("_id =?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Insert the given shape to the database and return the ID of the item.
     */
    private fun insertShape(geoJSONString: String, bbox: BoundingBox, name: String, desc: String?): Long {
        // parentId, itemType and global_id are not set here, so they take their column defaults of
        // -1, 0 and -1. A new shape is therefore a non-folder item.
        val cv = ContentValues()
        cv.put("name", name)
        if (desc != null) {
            cv.put("desc", desc)
        }
        cv.put("time", System.currentTimeMillis())
        // The stored center is derived from the bounding box, which is also saved as CSV text.
        val center = bbox.getCenter()
        cv.put("cLat", center.latitude)
        cv.put("cLon", center.longitude)
        cv.put("bbox", bbox.toCsv())
        cv.put("geojson", geoJSONString)

        // SQLiteDatabase.insert returns -1 if the row cannot be inserted. That value is passed
        // straight back to the caller.
        return db.insert("shapes", "name", cv)
    }

    override fun exportItems(ctx: Context, format: ShareUtils.ExportFormat, toDir: File, exportName: String?, itemIDs: LongArray): File? {
        // Only the first ID is exported, and an empty array yields null.
        val itemID = itemIDs.firstOrNull() ?: return null

        val item = findById(itemID) ?: return null

        // For example, with no exportName and item id 7, the base name is "Shape_7", and
        // ensureExtension adjusts it for the format.
        val fileName = if (exportName != null) ShareUtils.ensureExtension(exportName, format) else ShareUtils.ensureExtension("Shape_${item.id}", format)

        val f = File(toDir, fileName)

        val fc = loadCollection(ctx, itemID)

        if (fc != null) {
            // Every format other than KML is written as GeoJSON.
            val exporter: FeatureExporter = when (format) {
                ShareUtils.ExportFormat.KML -> KmlExporter()
                else -> GeoJsonExporter()
            }

            return exporter.write(ctx, f, fc)
        }

        return null
    }

    /**
     * Delete the given items from the store.
     *
     * @param items The items to delete
     */
    fun deleteItems(items: List<LocatedItem>?) {
        if (items == null || items.isEmpty()) return

        // Folders are collected separately; their children are deleted first, then the folders themselves
        val folders = ArrayList<LocatedItem>()
        // Items are compared by id through ItemIdEquality rather than by object identity.
        val itemsToBeDeleted = ItemSet(ItemIdEquality())
        items.forEach { item ->
            if (item.isFolder) {
                folders.add(item)
            } else {
                itemsToBeDeleted.add(item)
            }
        }

        if (folders.size > 0) {
            for (folder in folders) {
                // Only direct children are found, meaning rows whose parentId equals this folder's
                // id. A child that is itself a folder is deleted as an item, but its own children
                // are not looked up.
                val children = findChildren(folder.id)
                if (!children.isEmpty()) {
                    itemsToBeDeleted.addAll(children)
                }
            }
        }

        val deletedItemIds = ArrayList<Long>()

        // All deletes run in one transaction. If any delete throws, endTransaction runs without
        // the success flag and the whole batch is rolled back.
        db.beginTransaction()
        try {
            itemsToBeDeleted.forEach { item ->
                this.db.delete("shapes", "_id=?", arrayOf(item.id.toString()))
                deletedItemIds.add(item.id)
            }

            // Folder rows are removed only after their children.
            folders.forEach { folder ->
                db.delete("shapes", "_id=?", arrayOf(folder.id.toString()))
                deletedItemIds.add(folder.id)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delete the shapes with the given IDs.
     */
    fun deleteByIds(ids: LongArray) {
        // IDs that match no row are dropped by findByIds, so they are simply ignored.
        deleteItems(findByIds(ids))
    }


    /**
     * Load the feature collection with the given shape ID.
     */
    fun loadCollection(ctx: Context, fcID: Long): GeometryStore? {
        // The item's metadata is fetched first so it can be attached to the parsed collection as
        // its projection.
        val item = findById(fcID)
        db.query("shapes", arrayOf("_id", "geojson"), "_id=?", arrayOf(fcID.toString()), null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val geoJSONString = cursor.getString(cursor.getColumnIndex("geojson"))

                val reader = GeoJsonReader(ctx)
                val fc = reader.parseString(ctx, geoJSONString)
                fc.projection = item
                return fc
            }
        }
        // The result is null when no row has this id.
        return null
    }

    fun queryItems(selection: String?, selectionArgs: Array<String>?, orderBy: String? = null, limit: String? = null): ArrayList<LocatedItem> {
        val result = ArrayList<LocatedItem>()

        try {
            // By default, the highest id, which is the most recently inserted row, comes first.
            val order = orderBy ?: BaseColumns._ID + " DESC"

            // LIST_COLUMNS leaves out geojson, so listing never loads the potentially large
            // GeoJSON text.
            val c: Cursor? = this.db.query("shapes", LIST_COLUMNS, selection, selectionArgs, null, null, order, limit)

            c?.use { cursor ->
                val idIdx = cursor.getColumnIndex(BaseColumns._ID)
                val nameIdx = cursor.getColumnIndex("name")
                val descIdx = cursor.getColumnIndex("desc")
                val timeIdx = cursor.getColumnIndex("time")
                val cLatIdx = cursor.getColumnIndex("cLat")
                val cLonIdx = cursor.getColumnIndex("cLon")
                val typeIdx = cursor.getColumnIndex("itemType")
                val parentIdIdx = cursor.getColumnIndex("parentId")
                // The global_id column is the one that fills each item's modifiedTime.
                val modifiedTimeIdx = cursor.getColumnIndex("global_id")

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIdx)
                    val name = cursor.getString(nameIdx)
                    val desc = cursor.getString(descIdx)
                    val time = cursor.getLong(timeIdx)
                    val clat = cursor.getDouble(cLatIdx)
                    val clon = cursor.getDouble(cLonIdx)
                    val type = cursor.getInt(typeIdx)
                    // parentId, which is -1 unless set, is exposed as the item's sortKey.
                    val parentId = cursor.getLong(parentIdIdx)
                    val modifiedTime = cursor.getLong(modifiedTimeIdx)
                    // The Location has an empty provider and only carries the stored center
                    // coordinates.
                    val loc = Location("")
                    loc.latitude = clat
                    loc.longitude = clon

                    // An itemType of 1 marks a folder, while the default of 0 is a regular shape.
                    val isFolder = type == 1

                    val shape = LocatedItem(id, name, time, desc, isFolder).apply {
                        this.location = loc
                        this.isFolder = isFolder
                        this.sortKey = parentId
                        this.modifiedTime = modifiedTime
                    }
                    result.add(shape)
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and the rows collected so far are returned, so the caller
            // never sees an exception.
            AppLog.logError(e)
        }
        return result
    }

    /**
     * Get items with the given IDs.
     */
    fun findByIds(ids: LongArray): List<LocatedItem> {
        val items = mutableListOf<LocatedItem>()
        // The single-row lookups are grouped in one transaction.
        db.beginTransaction()
        try {
            for (id in ids) {
                val item = findById(id)
                if (item != null) {
                    items.add(item)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return items
    }

    /**
     * Find all items with the given parent id.
     */
    fun findChildren(folderId: Long): ArrayList<LocatedItem> {
        return queryItems("parentId =?", arrayOf(folderId.toString()))
    }

    /**
     * Insert the feature collection to the database and return the ID of the new item.
     */
    fun insertCollection(featureCollection: GeometryStore, name: String, desc: String? = null): Long {
        // The collection is serialized to GeoJSON text, and its own bounding box supplies the
        // stored center and bbox.
        val jsonString = featureCollection.toGeoJson().toString()
        return insertShape(jsonString, featureCollection.boundingBox, name, desc)
    }


    /**
     * Update the item with the given ID.
     *
     * @param name The new name.
     * @param desc The new description.
     */
    fun updateItem(id: Long, name: String, desc: String) {
        // Only name, desc and time change. The geometry, bbox and folder fields stay as they were.
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", desc)
        cv.put("time", System.currentTimeMillis())

        db.update("shapes", cv, "_id=?", arrayOf(id.toString()))
    }

    /**
     * The schema is version 1, stored in shape.db.
     */
    private class ShapeDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "shape.db", null, 1) {

        companion object ShapeDbHelperHolder

        override fun onCreate(db: SQLiteDatabase) {
            // parentId and global_id default to -1 and itemType defaults to 0. The geojson column
            // has no declared type but must not be null.
            val sql = "CREATE TABLE IF NOT EXISTS shapes (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "name TEXT, " + "desc TEXT," +
                    "time INTEGER," + "cLat DOUBLE NOT NULL, " + "cLon DOUBLE NOT NULL," + "bbox TEXT NOT NULL, " + "geojson NOT NULL," + "parentId INTEGER DEFAULT -1," +
                    "itemType INTEGER DEFAULT 0," + "global_id INTEGER DEFAULT -1" + ");"
            db.execSQL(sql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private class ItemIdEquality : ItemSet.EqualityCallback<LocatedItem> {
        override fun areItemsTheSame(o0: LocatedItem, o1: LocatedItem): Boolean {
            // Two items count as the same when their ids match, whatever their other fields hold.
            return o0.id == o1.id
        }
    }

    companion object : LazyValue<ShapeStore, Context>(::ShapeStore) {
        val holder get() = this


        /**
         * LIST_COLUMNS is the metadata set used by queryItems. FULL_COLUMNS additionally includes
         * geojson.
         */
        private val LIST_COLUMNS = arrayOf(BaseColumns._ID, "name", "desc", "time", "cLat", "cLon", "bbox", "parentId", "itemType", "global_id")
        private val FULL_COLUMNS = arrayOf(BaseColumns._ID, "name", "desc", "time", "cLat", "cLon", "bbox", "geojson", "parentId", "itemType", "global_id")
    }
}
