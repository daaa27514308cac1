/*
 * Fetches elevation profiles for stored tracks from a web service and caches them in a local
 * SQLite database of two tables: one profile row per track segment, with its totals, and many
 * altitude/distance rows that point back to it. fetchProfileAsync first looks for cached profile
 * ids. Only when one is missing does it start an ElevationFetchTask, which reads the track's
 * points, calls the service and writes the results inside transactions. getProfile and
 * loadProfileById read the cached rows back into an ElevationDataSet. For a whole multi-segment
 * track, the per-segment profiles are joined in segment order. Delete methods always remove the
 * point rows before their profile row.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import app.geo.AppLog
import app.geo.getErrorMessage
import app.geo.getLongOrDefault as optLongOrDefault
import app.track.ElevationDataSet
import app.track.GeoPoint
import com.miberen.mapapp.MiberenWebUtils as WebServiceUtils
import com.miberen.mapapp.LazyValue
import org.json.JSONObject

/**
 * Database handling for storing and retrieval of track elevation profiles.
 */
class ElevationDatabase private constructor(context: Context) {

    /**
     * Runs on a background thread and fills the cache for one segment, or for every segment when
     * segment is -1 and the track has two or more. It hands its ElevationResult to the callback on
     * the main thread.
     */
    private inner class ElevationFetchTask(
        private val trackId: Long,
        private val segment: Int,
        private val callback: ElevationCallback
    ) : AsyncTask<Void, Void, ElevationResult>() {

        /**
         *  Store the profile for the given list of track points and the given segment in the DB.
         *  An entry in the profile table will be created and also the altittude/distance values
         *  being part of the profile will be stored.
         */
        private fun storeProfile(trkPts: ArrayList<GeoPoint>, segment: Int): ElevationResult {
            // The profile row and all its point rows are written in one transaction. If the
            // response is missing or any JSON read throws, setTransactionSuccessful is never
            // reached and endTransaction rolls back every insert made here.
            try {
                database.beginTransaction()
                // A null response becomes an ERROR result with a fixed message, and nothing is
                // stored.
                val res = WebServiceUtils.requestAltitudes(appContext, trkPts)
                if (res != null) {
                    val root = JSONObject(res)
                    val resultNode = root.getJSONObject("result")
                    val alts = resultNode.getJSONArray("alts")
                    val dists = resultNode.getJSONArray("dists")
                    // A response without "took" gives -1, which is carried into the result's took
                    // value.
                    val took = resultNode.optLongOrDefault("took", -1L)

                    var cv = ContentValues()
                    cv.put("length", resultNode.getDouble("length"))
                    cv.put("mintAlt", resultNode.getDouble("minAlt"))
                    cv.put("maxtAlt", resultNode.getDouble("maxAlt"))
                    cv.put("gain", resultNode.getDouble("gain"))
                    cv.put("loss", resultNode.getDouble("loss"))
                    cv.put("itemType", ITEM_TYPE_TRACK)
                    cv.put("itemID", trackId)
                    cv.put("segment", segment)
                    // The new row id links every point row below to this profile and becomes the
                    // id of the returned result.
                    val parentId = database.insert(TAB_ELEVATION_PROFILES, "_id", cv)

                    // A fresh ContentValues is used so the profile columns are not inserted into
                    // the point table; ep_id stays set while alts and dists are overwritten on
                    // each pass.
                    cv = ContentValues()
                    cv.put("ep_id", parentId)
                    val len = alts.length()
                    // Pairs are matched by index and the count comes from alts. For example, 3
                    // alts with only 2 dists throws at index 2, which rolls back the whole
                    // profile.
                    for (i in 0 until len) {
                        cv.put("alts", alts.getDouble(i))
                        cv.put("dists", dists.getDouble(i))
                        database.insert(TAB_ELEVATION_ALTS_AND_DISTS, "ep_id", cv)
                    }
                    database.setTransactionSuccessful()
                    return ElevationResult(parentId, took)
                }
                return ElevationResult("Sth. went wrong !!!")
            } catch (e: Exception) {
                return ElevationResult(e.getErrorMessage(appContext))
            } finally {
                database.endTransaction()
            }
        }

        /**
         * For a multi-segment track with segment -1, it stores one profile per segment index 0
         * until segmentCount and gathers them as children of one result. Otherwise it stores a
         * single profile under the requested segment. A missing TrackInfo gives an ERROR result.
         */
        override fun doInBackground(vararg params: Void?): ElevationResult? {
            val trackMgr = TrackRepository.get(appContext)

            val t = trackMgr.getTrackInfo(trackId) ?: return ElevationResult("TrackInfo null for track $trackId")
            // check for a multi segment track
            if (segment == -1 && t.segmentCount >= 2) {
                // Each segment's storeProfile transaction is nested inside this one, so none of
                // the segment profiles is committed until this outer transaction ends
                // successfully.
                try {
                    database.beginTransaction()
                    val res = ElevationResult(-1, 0)

                    val numSegments = t.segmentCount
                    for (i in 0 until numSegments) {
                        val trkPts = trackMgr.getSegmentGeoPoints(trackId, i)
                        // Returning here skips setTransactionSuccessful, so profiles already
                        // stored for earlier segments are rolled back too.
                        if (trkPts.isNullOrEmpty()) return ElevationResult("No data for given item!")
                        res.addChild(storeProfile(trkPts, i))
                    }
                    database.setTransactionSuccessful()
                    return res

                } finally {
                    database.endTransaction()
                }

            } else {
                val trkPts = trackMgr.getSegmentGeoPoints(trackId, segment)
                if (trkPts.isNullOrEmpty()) return ElevationResult("No data for given item!")
                // Stored under the requested segment; -1 is the key that getProfile and
                // fetchProfileAsync look up for a whole single-segment track.
                return storeProfile(trkPts, segment)
            }
        }

        /**
         * AsyncTask calls this on the main thread, so the callback may touch UI.
         */
        override fun onPostExecute(result: ElevationResult?) {
            if (result != null) {
                callback.onResult(result)
            }
        }
    }

    /**
     * Outcome of a fetch or cache lookup. A success carries the stored profile id, an error
     * carries a message and id -1, and a multi-segment result has id -1 with one child per
     * segment.
     */
    class ElevationResult {

        enum class Status {
            OK, ERROR, ERROR_NO_NETWORK
        }

        val id: Long
        private var took: Long
        var status: Status
            private set
        private var _errorMessage: String? = null

        val errorMessage: String?
            get() = _errorMessage


        private val children: ArrayList<ElevationResult> = ArrayList()

        constructor(id: Long, took: Long) {
            this.id = id
            this.took = took
            status = Status.OK
        }

        constructor(errMsg: String) {
            this.status = Status.ERROR
            this.id = -1
            this.took = -1
            this._errorMessage = errMsg
        }

        /**
         * Resets the status to OK and then scans every child. Any child that is not OK sets this
         * result's status, and any child with a non-blank message sets the error message, so the
         * last such child wins.
         */
        fun addChild(childResult: ElevationResult) {
            this.status = Status.OK
            this.children.add(childResult)
            children.forEach {
                this.took += it.took
                if (!it.errorMessage.isNullOrBlank()) {
                    this._errorMessage = it.errorMessage
                }
                if (it.status != Status.OK) {
                    this.status = it.status
                }
            }
        }
    }

    /**
     * A callback interface for results of an asynchronous profile fetch.
     */
    interface ElevationCallback {
        /**
         * Will be called if the elevation fetch or load operation
         * has been completed.
         */
        fun onResult(result: ElevationResult)
    }

    /**
     * Version 9 of the elevations.db schema; ITEM_TYPE_TRACK, itemID and segment together identify
     * which cached profile a row belongs to.
     */
    class ElevationOpenHelper(ctx: Context) :
        SQLiteOpenHelper(ctx, DB_NAME, null, 9) {

        companion object {
            private const val SQL_CREATE_TAB_ELEVATION_PROFILES = "CREATE TABLE IF NOT EXISTS $TAB_ELEVATION_PROFILES (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "itemID INTEGER NOT NULL," +
                    "itemType INTEGER NOT NULL," +
                    "segment INTEGER DEFAULT 0," +
                    "length DOUBLE NOT NULL," +
                    "mintAlt DOUBLE NOT NULL," +
                    "maxtAlt DOUBLE NOT NULL," +
                    "gain DOUBLE NOT NULL," +
                    "loss DOUBLE NOT NULL" +
                    ");"

            private const val SQL_CREATE_TAB_ELEVATION_ALTS_AND_DISTS = "CREATE TABLE IF NOT EXISTS $TAB_ELEVATION_ALTS_AND_DISTS  (" +
                    "ep_id INTEGER NOT NULL," +
                    "alts DOUBLE NOT NULL," +
                    "dists DOUBLE NOT NULL," +
                    "FOREIGN KEY(ep_id) REFERENCES $TAB_ELEVATION_PROFILES(_id) );"
        }

        /**
         * The profiles table is created first because the point table's foreign key refers to it.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE_TAB_ELEVATION_PROFILES)
            db.execSQL(SQL_CREATE_TAB_ELEVATION_ALTS_AND_DISTS)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The helper's version is 9, so any upgrade takes this branch. It recreates both
            // tables and drops all stored profile and point rows.
            if (newVersion >= 6) {
                db.execSQL("DROP TABLE IF EXISTS $TAB_ELEVATION_ALTS_AND_DISTS")
                db.execSQL("DROP TABLE IF EXISTS $TAB_ELEVATION_PROFILES")
                db.execSQL(SQL_CREATE_TAB_ELEVATION_PROFILES)
                db.execSQL(SQL_CREATE_TAB_ELEVATION_ALTS_AND_DISTS)
            }
        }
    }

    private val appContext = context.applicationContext

    /**
     * Opened once when the instance is built and shared by the task and all methods below.
     */
    val database: SQLiteDatabase = ElevationOpenHelper(appContext).writableDatabase

    /**
     * Delete the profile with the given id.
     *
     */
    private fun deleteProfile(id: Long): Boolean {
        // Point rows are deleted before their profile row, and both deletes share one transaction.
        // An exception is logged and reported as false.
        try {
            database.beginTransaction()
            database.delete(TAB_ELEVATION_ALTS_AND_DISTS, "ep_id=?", arrayOf(id.toString()))
            val rowsDeleted = database.delete(TAB_ELEVATION_PROFILES, "_id=?", arrayOf(id.toString()))
            val success = rowsDeleted != -1
            database.setTransactionSuccessful()
            return success
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            return false
        } finally {
            database.endTransaction()
        }
    }

    /**
     * For a whole track, the profiles are loaded in ascending segment order and each later one is
     * appended to the first. For example, ids [4, 7, 9] give dataset 4 with 7 and then 9 appended.
     * If profile 4 cannot be loaded, the result stays null and nothing is appended.
     */
    private fun loadProfileForItem(itemType: Int, itemId: Long, segment: Int): ElevationDataSet? {
        if (itemType == ITEM_TYPE_TRACK && segment == -1) {
            val ids = findTrackProfileIds(itemId)
            if (ids != null && ids.size > 1) {
                val result = loadProfileById(ids.first())
                for (idx in 1 until ids.size) {
                    loadProfileById(ids[idx])?.let {
                        result?.appendDataSet(it)
                    }
                }
                return result
            }
        }

        // fallback: always return the entire profile tracks only (concatenated lists -> see above)
        //  or a single segment entry profile
        val profId = findProfileId(itemType, itemId, segment)
        if (profId != -1L) return loadProfileById(profId)
        return null
    }

    /**
     * Get the profile ID in the database for a possible already loaded profile for
     * the given track ID and segment.
     *
     * @return -1 if nothing was found or a valid id of [0 .. > 0]
     */
    private fun findTrackSegmentId(trackId: Long, segment: Int): Long {
        return findProfileId(ITEM_TYPE_TRACK, trackId, segment)
    }

    /**
     * Returns the ids of every profile row of the track, for any segment value, sorted by segment.
     * The list is empty when none exist, and null only when the query yields no cursor.
     */
    private fun findTrackProfileIds(trackId: Long): ArrayList<Long>? {
        val c = database.query(
            TAB_ELEVATION_PROFILES,
            arrayOf("_id", "itemType", "itemID", "segment"),
            "itemType=? AND itemID=?",
            arrayOf(ITEM_TYPE_TRACK.toString(), trackId.toString()),
            null,
            null,
            "segment ASC"
        )

        c?.use { cursor ->
            val result = ArrayList<Long>()
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(cursor.getColumnIndex("_id")))
            }
            return result
        }
        return null
    }

    /**
     * Returns the _id of the first row matching type, item and segment, or -1 when none matches.
     */
    private fun findProfileId(itemType: Int, itemId: Long, segment: Int): Long {
        val c = database.query(TAB_ELEVATION_PROFILES, arrayOf("_id", "itemType", "itemID", "segment"),
                "itemType=? AND itemID=? AND segment=?", arrayOf(itemType.toString(), itemId.toString(), segment.toString()), null, null, null)
        c?.use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndex("_id"))
            } else {
                -1
            }
        }
        return -1
    }

    /**
     * Delete all profiles for the track with the given id.
     *
     */
    fun deleteTrackProfiles(trackId: Long): Boolean {
        // Each deleteProfile runs as an inner transaction of this one. Returns false when the
        // track has no cached profiles.
        val profiles = findTrackProfileIds(trackId)
        if (profiles != null && !profiles.isEmpty()) {
            try {
                database.beginTransaction()
                profiles.forEach {
                    deleteProfile(it)
                }
                database.setTransactionSuccessful()
                return true
            } finally {
                database.endTransaction()
            }
        }
        return false
    }

    fun deleteTrackSegment(trackId: Long, segment: Int): Boolean {
        // Segment -1 removes every cached profile of the track, per-segment rows included; any
        // other value removes only that segment's profile.
        return if (segment == -1) {
            deleteTrackProfiles(trackId)
        } else {
            val profId = findProfileId(ITEM_TYPE_TRACK, trackId, segment)
            if (profId != -1L) {
                deleteProfile(profId)
            } else false
        }
    }

    /**
     * Clear/delete all profiles.
     *
     */
    fun clearAll() {
        try {
            database.beginTransaction()
            // Point rows go first so no row is left pointing at a deleted profile.
            database.delete(TAB_ELEVATION_ALTS_AND_DISTS, null, null)
            database.delete(TAB_ELEVATION_PROFILES, null, null)

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Reads the profile row for its totals and then all point rows linked by ep_id, and builds the
     * data set from those totals instead of recomputing them from the points.
     */
    fun loadProfileById(elevId: Long): ElevationDataSet? {
        var elevationId = -1L
        var prof_length = 0.0
        var prof_mintAlt = 0.0
        var prof_maxAlt = 0.0
        var prof_gain = 0.0
        var prof_loss = 0.0

        // fetch the master object from the elevation_profiles table
        database.query(
            TAB_ELEVATION_PROFILES,
            PROFILE_COLUMNS,
            "_id=?",
            arrayOf(elevId.toString()),
            null,
            null,
            null,
            null
        )?.use { c ->
            if (c.moveToFirst()) {
                val idColIdx = c.getColumnIndex("_id")
                elevationId = c.getLong(idColIdx)
                prof_length = c.getDouble(c.getColumnIndex("length"))
                prof_mintAlt = c.getDouble(c.getColumnIndex("mintAlt"))
                prof_maxAlt = c.getDouble(c.getColumnIndex("maxtAlt"))
                prof_gain = c.getDouble(c.getColumnIndex("gain"))
                prof_loss = c.getDouble(c.getColumnIndex("loss"))
            }
        }

        // elevationId stays -1 when no profile row matched, which leads to the null return below.
        if (elevationId != -1L) {
            var alts = ArrayList<Double>()
            var dists = ArrayList<Double>()
            database.query(TAB_ELEVATION_ALTS_AND_DISTS, arrayOf("ep_id", "alts", "dists"), "ep_id=?", arrayOf(elevationId.toString()), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    alts.add(c.getDouble(c.getColumnIndex("alts")))
                    dists.add(c.getDouble(c.getColumnIndex("dists")))
                }
            }

            val result = ElevationDataSet()
            result.initPrecalc(alts, dists, prof_length, prof_mintAlt, prof_maxAlt, prof_gain, prof_loss)
            result.source = 2
            return result
        }
        AppLog.debugLog("Error fetching elevation profile !!!")
        return null
    }

    /**
     * Get the profile for the given track and segment. Set it to -1 for a track
     * if you want to get the total profile on the entire valid ranges.
     *
     * @return ElevationDataSet or null if not available
     */
    fun getProfile(trackId: Long, segment: Int): ElevationDataSet? {
        return loadProfileForItem(ITEM_TYPE_TRACK, trackId, segment)
    }

    /**
     * Get the elevation profile for the given track from the database or from the
     * web service.
     *
     * @param trackId The ID of a stored track.
     * @param segment Set to -1 for the total elevation profile on the tracks segments.
     * @param callback The callback that will be called after a result is present.
     */
    fun fetchProfileAsync(trackId: Long, segment: Int, callback: ElevationCallback) {
        // Answers from the cache when possible: it calls the callback right away on the caller's
        // thread with the cached ids. Otherwise it starts ElevationFetchTask, whose callback
        // arrives later on the main thread. AsyncTask.execute must be called from the main thread.
        AppLog.logMessage("getOrFetchElevationProfileForTrackAsync#trackId=$trackId&segment=$segment")
        val trackMgr = TrackRepository.get(appContext)
        // When no TrackInfo is found, the track is treated as single-segment and the requested
        // segment is looked up directly.
        var numSegs = 1
        trackMgr.getTrackInfo(trackId)?.apply {
            numSegs = segmentCount
        }

        // in case a '-1' is used for a multi segment track we like to have an entire profile for all segments
        //  internally but for a total profile just the sum of all.
        if (segment == -1 && numSegs >= 2) {

            // Every segment must already be cached. For example, with three segments and only 0
            // and 2 stored, success becomes false and the task fetches all three segments again.
            val res = ElevationResult(-1, 0)
            var success = true
            val profIds = arrayListOf<Long>()
            for (i in 0 until numSegs) {
                val profId = findTrackSegmentId(trackId, i)
                if (profId == -1L) {
                    success = false
                } else {
                    profIds.add(profId)
                }
            }
            if (success) {
                for (it in profIds) {
                    res.addChild(ElevationResult(it, 0))
                }
                callback.onResult(res)
            } else {
                ElevationFetchTask(trackId, -1, callback).execute()
            }

        } else {
            val profId = findTrackSegmentId(trackId, segment)
            if (profId != -1L) {
                // The took value is 0 for cached results because no web request was made.
                callback.onResult(ElevationResult(profId, 0))
            } else {
                ElevationFetchTask(trackId, segment, callback).execute()
            }
        }
    }

    /**
     * The constructor is private, so instances are obtained through this companion, which is built
     * from the constructor reference. factory returns the companion itself.
     */
    companion object : LazyValue<ElevationDatabase, Context>(::ElevationDatabase) {
        val factory get() = this
        private const val DB_NAME = "elevations.db"
        private const val TAB_ELEVATION_PROFILES = "elevation_profiles"
        private const val TAB_ELEVATION_ALTS_AND_DISTS = "elevation_alts_and_dists"
        private const val ITEM_TYPE_TRACK = 1
        private val PROFILE_COLUMNS = arrayOf("_id", "itemID", "itemType", "segment", "length", "mintAlt", "maxtAlt", "gain", "loss")
    }
}
