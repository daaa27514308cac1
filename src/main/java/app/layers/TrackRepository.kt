/*
 * Stores GPS tracks in a local SQLite database and serves them to the rest of the app. It imports
 * files into track rows, records live points under a reserved track id, turns a recording into a
 * saved track, loads tracks back as lists of segments, exports them to files or JSON, and deletes
 * them. Metadata, points, segment boundaries and simplified drawing data live in five tables. A
 * segment is stored as an _id range of point rows, so loading one is a range query on the points
 * table. A recording runs insertTrackPoint, then markTrackSegmentEnd at each pause, then
 * saveRecordingAsTrack, which moves the recorded rows to a new track id.
 */
package app.layers

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.Uri
import android.text.format.DateUtils
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.FragmentActivity
import app.asynctask.ProgressTask
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BooleanState
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DbCacheHolder
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.ItemExporter
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import export.ExportFacade
import app.kml.ElementListener
import app.kml.GpxFormat
import app.kml.GpxTrackExporter
import app.kml.KmlExporter
import app.kml.KmlReader
import app.kml.KmzReader
import app.kml.KmzTrackExporter
import app.kml.TcxReader
import app.kml.TrackCsvExporter
import app.kml.TrackReader
import app.kml.TrackRecorder
import app.track.BoundingBox
import app.track.BrowseItem
import app.track.GeoPoint
import app.track.MultiSegmentStats
import app.track.Route2
import app.track.SegmentInfo
import app.track.Track
import app.track.TrackBoundsBuilder
import app.track.TrackPoint
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import app.overlay.ItemSource
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DateFormatter
import app.geo.IntArrayCodec
import app.geo.PathSimplifier
import app.geo.TrackPointUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every method works on the one writable database handle opened in the constructor. The
 * constructor is private, so callers reach an instance through the companion's get(ctx) or
 * getRepository(ctx).
 */
class TrackRepository private constructor(ctx: Context) : DatabaseProvider, ItemSource, ItemExporter {

    /**
     * Only the application context is kept, so an instance that lives beyond an activity does not
     * hold on to that activity.
     */
    private val ctx: Context = ctx.applicationContext
    /**
     * The database is opened writable once, during construction; this is where TrackDBOpenHelper
     * runs onCreate or onUpgrade if the schema needs it.
     */
    override val database: SQLiteDatabase = TrackDBOpenHelper(this.ctx).writableDatabase
    /**
     * Lists only folder rows, not tracks, sorted by name; each access runs a fresh query.
     */
    override val items: List<BrowseItem>
        get() {
            val list = ArrayList<BrowseItem>()
            val cols = arrayOf(COL_ID, COL_NAME, COL_DESC, COL_ICON, COL_ITEM_TYPE, COL_GLOBAL_ID)
            // Only id and name are read from the cursor; the other requested columns are fetched
            // but not used here.
            database.query(TABLE_TRACKS, cols, "$COL_ITEM_TYPE=?", arrayOf(ITEM_TYPE_FOLDER.toString()), null, null, "$COL_NAME ASC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndex(COL_ID))
                    val name = cursor.getString(cursor.getColumnIndex(COL_NAME))
                    list.add(BrowseItem(id, name, true))
                }
            }
            return list
        }

    /**
     * Counts every row in the tracks table except the live-recording id, so folder rows are
     * counted too. Returns -1 if the query throws.
     */
    fun countOtherTracks(): Long {
        var result = -1L
        try {
            val sql = "SELECT COUNT($COL_ID) FROM $TABLE_TRACKS where $COL_ID!=?"
            val stmt = database.compileStatement(sql)
            stmt.bindLong(1, TRACK_ID_RECORDED)
            result = stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }

    /**
     * Builds bounds from the stored fast-draw tables, not from raw points. A segmentNo of -1
     * collects every index, and any other value collects only that index. Returns null when the
     * track is unknown or when no fast-draw rows exist for it, for example before
     * buildFastDrawData has run.
     */
    fun loadSegmentBounds(trackId: Long, segmentNo: Int = -1): TrackBoundsBuilder? {
        val builder = TrackBoundsBuilder(trackId)
        val track = findTrackInfo(trackId) ?: return null
        // Indexes that have no stored fast-draw info come back null from loadSegmentInfo and are
        // skipped, so the builder may hold fewer entries than segmentCount.
        for (i in 0..track.segmentCount) {
            if (segmentNo == -1 || segmentNo == i) {
                val info = loadSegmentInfo(trackId, i)
                if (info != null) builder.segments.add(info)
            }
        }
        return if (builder.segments.isEmpty()) null else builder
    }

    /**
     * Looks up a single row by _id through queryTrackInfos. An id that matches nothing gives null,
     * not an exception.
     */
    fun findTrackInfo(trackId: Long): Route2? {
        val infos = queryTrackInfos("$COL_ID=?", arrayOf(trackId.toString()), null)
        return if (infos.size > 0) infos[0] else null
    }

    fun getTrackInfo(trackId: Long): Route2? = findTrackInfo(trackId)

    /**
     * Every query is first sorted by itemType descending, so folder rows (type 1) come before
     * track rows (type 0). Any caller ordering is appended as a secondary key. For example,
     * orderBy "name ASC" gives "itemType DESC, name ASC".
     */
    fun queryTrackInfos(selection: String?, selectionArgs: Array<String>?, orderBy: String?): ArrayList<Route2> {
        val sb = StringBuilder("$COL_ITEM_TYPE DESC")
        if (orderBy != null) sb.append(", ").append(orderBy)

        val result = ArrayList<Route2>()
        database.query(TABLE_TRACKS, TRACK_COLUMNS, selection, selectionArgs, null, null, sb.toString())?.use { c ->
            while (c.moveToNext()) {
                val trackId = c.getLong(c.getColumnIndex(COL_ID))
                val name = c.getString(c.getColumnIndex(COL_NAME))
                val cat = c.getString(c.getColumnIndex(COL_ACTIVITY))
                val desc = c.getString(c.getColumnIndex(COL_DESC))
                val distance = c.getDouble(c.getColumnIndex(COL_DISTANCE))
                val duration = c.getInt(c.getColumnIndex(COL_DURATION))
                val points = c.getInt(c.getColumnIndex(COL_POINTS))
                val segments = c.getInt(c.getColumnIndex(COL_SEGMENTS))
                val time = c.getLong(c.getColumnIndex(COL_TIME))
                // The imported column is a bit set. Any value above 0 means the row was saved, and
                // bits 2, 4, 8, 16 and 32 map to the state flags. For example, 11 (1 + 2 + 8)
                // yields isSaved, hasTimes and hasSpeeds. A value of 0, as written by
                // saveRecordingAsTrack, sets every state flag to true.
                val flags = c.getInt(c.getColumnIndex(COL_IMPORTED))

                val track = Route2(trackId, name, cat, desc, distance, duration, points, segments, time)
                // saveRecordingAsTrack writes 0 and insertTrack always writes at least 1, so
                // isSaved is false only for tracks that came from a recording.
                track.isSaved = flags > 0
                if (track.isSaved) {
                    track.hasTimes = BitFlags.hasFlag(flags, 2)
                    track.hasAltitudes = BitFlags.hasFlag(flags, 4)
                    track.hasCalculatedSpeeds = BitFlags.hasFlag(flags, 16)
                    track.hasSpeeds = BitFlags.hasFlag(flags, 8)
                    track.hasAccuracies = BitFlags.hasFlag(flags, 32)
                } else {
                    track.hasAccuracies = true
                    track.hasSpeeds = track.hasAccuracies
                    track.hasAltitudes = track.hasSpeeds
                    track.hasTimes = track.hasAltitudes
                }
                // Folder and track rows share this table; itemType alone marks a row as a folder.
                track.isFolder = c.getInt(c.getColumnIndex(COL_ITEM_TYPE)) == ITEM_TYPE_FOLDER
                track.parentId = c.getLong(c.getColumnIndex(COL_PARENT_ID))
                track.globalId = c.getLong(c.getColumnIndex(COL_GLOBAL_ID))
                result.add(track)
            }
        }
        return result
    }

    /**
     * Builds one placeholder per id so the values go in as bound arguments. For ids [4, 7] the
     * selection is "_id IN (?, ?)" with arguments "4" and "7". A null list returns null without
     * running a query.
     */
    fun queryTrackInfosForIds(ids: List<Long>?): List<Route2>? {
        if (ids == null) return null
        val count = ids.size
        val sb = StringBuilder("$COL_ID IN (")
        val selectionArgs = mutableListOf<String>()
        for (i in ids.indices) {
            sb.append("?")
            if (i < count - 1) sb.append(", ")
            selectionArgs.add(ids[i].toString())
        }
        sb.append(")")
        return queryTrackInfos(sb.toString(), selectionArgs.toTypedArray(), null)
    }

    fun getTrackInfos(ids: LongArray): List<Route2>? = queryTrackInfosForIds(ids.toList())

    fun getTrackPoints(trackId: Long): ArrayList<TrackPoint>? = getTrackPointsOrdered(trackId, null)

    fun getTrackPointsOrdered(trackId: Long, orderBy: String?): ArrayList<TrackPoint>? {
        val where = "$COL_TRACK_ID =?"
        return queryTrackPoints(where, arrayOf(trackId.toString()), orderBy)
    }

    /**
     * Returns null both when no row matches and when the query throws. Callers never receive an
     * empty list from here.
     */
    fun queryTrackPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<TrackPoint>? {
        try {
            database.query(TABLE_TRACKPOINTS, POINT_COLUMNS, where, whereArgs, null, null, orderBy)?.use { c ->
                if (c.moveToFirst()) {
                    val result = ArrayList<TrackPoint>()
                    do {
                        val trackPoint = cursorToTrackPoint(c)
                        result.add(trackPoint)
                    } while (c.moveToNext())
                    return result
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * Gives the highest tpStopId among the segment rows of a track. It runs the same query as
     * lastSegmentStopId and, unlike the aggregate helpers, does not catch exceptions.
     */
    fun maxSegmentStopIdOf(trackId: Long): Long {
        val sql = "SELECT Max($COL_TP_STOP_ID) FROM $TABLE_TRACKSEGMENTS where $COL_TRACK_ID=?"
        val statment = database.compileStatement(sql)
        statment.bindLong(1, trackId)
        return statment.use { it.simpleQueryForLong() }
    }

    /**
     * The SQL aggregate name comes from function.value and is placed into the statement text. The
     * aggregate runs over every row in the tracks table, folders included. Returns -1 if the query
     * throws.
     */
    fun aggregateTrackTimes(function: IntArrayCodec.Bound): Long {
        var result = -1L
        try {
            val sql = "SELECT ${function.value}($COL_TIME) FROM $TABLE_TRACKS"
            val stmt = database.compileStatement(sql)
            result = stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }

    /**
     * Applies the chosen aggregate to point _ids of one track. loadRecordingTrack and
     * countAndMarkSegments use MAX to find the newest recorded point. Returns -1 on error.
     */
    private fun aggregatePointIds(function: IntArrayCodec.Bound, trackId: Long): Long {
        var result = -1L
        try {
            val sql = "SELECT ${function.value}($COL_ID) FROM $TABLE_TRACKPOINTS WHERE $COL_TRACK_ID=?"
            val stmt = database.compileStatement(sql)
            stmt.bindLong(1, trackId)
            result = stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }

    /**
     * When no track id is given, this reads times of the live recording. Returns -1 if the
     * statement fails.
     */
    fun aggregatePointTimes(function: IntArrayCodec.Bound, trackId: Long = TRACK_ID_RECORDED): Long {
        var result = -1L
        try {
            val sql = "SELECT ${function.value}($COL_TIME) FROM $TABLE_TRACKPOINTS WHERE $COL_TRACK_ID=?"
            val stmt = database.compileStatement(sql)
            stmt.bindLong(1, trackId)
            result = stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }

    /**
     * A closed database counts as "no points" instead of failing. The selection places the
     * reserved recording id straight into the SQL text, and only whether a first row exists is
     * checked.
     */
    fun hasRecordingPoints(): Boolean {
        return try {
            if (!database.isOpen) return false
            val selection = "$COL_TRACK_ID=$TRACK_ID_RECORDED"
            val cols = arrayOf(COL_TRACK_ID, COL_LAT, COL_LON, COL_SPEED, COL_ALT, COL_ACC, COL_TIME, COL_DISTANCE_PRV_CUR)
            database.query(TABLE_TRACKPOINTS, cols, selection, null, null, null, null)?.use { c -> c.moveToFirst() } ?: false
        } catch (e: Exception) {
            AppLog.logError(e)
            false
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun importTrack(ctx: Context, format: ShareUtils.ExportFormat?, uri: Uri, nameOfSet: String?, l: ElementListener?, flags: BooleanState?): LongArray? =
        importFromUri(ctx, format, uri, nameOfSet, l, flags)

    /**
     * An explicit format wins; otherwise the format is taken from the URI. If neither gives one,
     * this throws IllegalArgumentException. Formats with no reader here, such as CSV, fall through
     * and return null. A parse that produces no tracks also returns null. SAX parse errors are
     * logged and rethrown as IOException, so callers only deal with the declared exceptions.
     */
    @Throws(IOException::class, JSONException::class)
    fun importFromUri(
        ctx: Context,
        format: ShareUtils.ExportFormat?,
        uri: Uri,
        nameOfSet: String?,
        l: ElementListener?,
        flags: BooleanState?
    ): LongArray? {
        val fmt = format ?: ShareUtils.getFormatFromUri(ctx, uri) ?: throw IllegalArgumentException("format not handled")

        var desc = ctx.getString(R.string.imported)
        var reader: TrackReader? = null
        when (fmt) {
            ShareUtils.ExportFormat.GPX -> {
                reader = GpxFormat(true)
                desc = "GPX Import"
            }
            ShareUtils.ExportFormat.KML -> {
                reader = KmlReader()
                desc = "KML Import"
            }
            ShareUtils.ExportFormat.KMZ -> {
                reader = KmzReader()
                // KMZ imports use the same description text as KML imports.
                desc = "KML Import"
            }
            ShareUtils.ExportFormat.TCX -> {
                reader = TcxReader(true, true)
                desc = "TCX Import"
            }
            else -> {}
        }

        if (reader != null) {
            try {
                // TrackRecorder collects the parsed tracks in memory. Nothing is written to the
                // database until insertTracks runs, and it only runs when at least one track was
                // parsed.
                val trackRecorder = TrackRecorder(false)
                reader.parseUri(ctx, trackRecorder, uri, l)
                if (trackRecorder.trackCount > 0) {
                    return insertTracks(trackRecorder.tracks, nameOfSet, desc, flags)
                }
            } catch (e: SAXException) {
                AppLog.logError(e)
                throw IOException(e.localizedMessage)
            }
        }
        return null
    }

    /**
     * Ids that do not resolve to a track are dropped without notice. A request in which no id
     * resolves still reaches the exporter with an empty list.
     */
    override fun exportItems(ctx: Context, format: ShareUtils.ExportFormat, toDir: File, exportName: String?, itemIDs: LongArray): File? {
        val list = ArrayList<Route2>()
        for (id in itemIDs) {
            val trackInfo = findTrackInfo(id)
            if (trackInfo != null) list.add(trackInfo)
        }
        return exportTrackInfos(ctx, format, toDir, exportName, list)
    }

    /**
     * A copy-on-write list lets the notify methods iterate without taking the lock while add and
     * remove synchronize on it.
     */
    private val listeners = CopyOnWriteArrayList<ItemActionListener>()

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
     * Simplifies each segment of a stored track and saves the result, with its bounding box, into
     * the two fast-draw tables that loadSegmentBounds reads. All computation happens before the
     * transaction opens, so the write phase only performs inserts. Returns false only when the
     * track id is unknown.
     */
    fun buildFastDrawData(trackId: Long): Boolean {
        val track = loadTrack(trackId) ?: return false
        val pathSimplifier = PathSimplifier(PathSimplifier.PointOps.TimedPointOps(), TrackPoint(0.0, 0.0))
        val segmentInfos = ArrayList<SegmentInfo>()
        // withIndex counts segments whose point list is null as well, so stored segment numbers
        // keep matching the segment positions in the loaded track.
        for ((index, segmnt) in track.segments.withIndex()) {
            val points = segmnt.points ?: continue
            val simplified = pathSimplifier.simplify(10_000f, points)
            val bbox = BoundingBox.FACTORY.fromPoints(simplified)
            val geoPoints = ArrayList<GeoPoint>()
            for (p in simplified) {
                geoPoints.add(GeoPoint(p.latitude, p.longitude))
            }
            segmentInfos.add(SegmentInfo(trackId, index, bbox, geoPoints))
        }

        try {
            database.beginTransaction()
            for (segmentInfo in segmentInfos) {
                val initialValues = ContentValues()
                initialValues.put(COL_TRACK_ID, trackId)
                initialValues.put(COL_SEGMENT, segmentInfo.segment)
                initialValues.put(COL_BBOX, segmentInfo.bbox.toCsv())
                database.insert(TABLE_FASTDRAW_INFO, COL_TRACK_ID, initialValues)

                // One ContentValues object is reused for every point; each iteration overwrites
                // lat and lon before inserting the next row.
                val valuesPoints = ContentValues()
                valuesPoints.put(COL_TRACK_ID, trackId)
                valuesPoints.put(COL_SEGMENT, segmentInfo.segment)
                for (p in segmentInfo.fdPoints) {
                    valuesPoints.put(COL_LAT, p.latitude)
                    valuesPoints.put(COL_LON, p.longitude)
                    database.insert(TABLE_FASTDRAW_POINTS, COL_TRACK_ID, valuesPoints)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            // If any insert throws, endTransaction runs without the success mark and all fast-draw
            // rows of this call are rolled back.
            database.endTransaction()
        }
        return true
    }

    /**
     * Builds a Track from the live recording only when at least one segment has been marked.
     * Distance, duration, point count and time are set to -1 placeholders, and segmentCount is the
     * number of marked segments. Unlike loadRecordingTrack, points after the last marked segment
     * are not read. Returns null when no segment row exists.
     */
    fun loadRecordingTrackWithInfo(): Track? {
        val segmentCnt = countTrackSegments(TRACK_ID_RECORDED).toInt()
        if (segmentCnt > 0) {
            val trackInfo = Route2(TRACK_ID_RECORDED, "", null, null, -1.0, -1, -1, segmentCnt, -1)
            val track = Track(trackInfo)
            val segments = queryTrackSegments(TRACK_ID_RECORDED)
            for (segment in segments) {
                // startPointId and endPointId are the first and last point _id of the segment
                // (tpStartId and tpStopId), so segments are selected by _id range, not by time.
                val where = "$COL_TRACK_ID=? AND $COL_ID>=? AND $COL_ID<=?"
                val args = arrayOf(TRACK_ID_RECORDED.toString(), segment.startPointId.toString(), segment.endPointId.toString())
                val points = queryTrackPoints(where, args, null)
                val trackSegment = Track.TrackSegment()
                trackSegment.points = points
                track.addSegment(trackSegment)
            }
            return track
        }
        return null
    }

    /**
     * Load the track currently being recorded.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun loadRecordingTrack(): Track? {
        // Returns null when no recorded point exists. With no segment rows yet, the whole
        // recording becomes one segment. Otherwise each marked _id range is loaded, and any points
        // after the highest marked end id form one more trailing segment.
        return if (hasRecordingPoints()) {
            val track = Track()
            val ssCnt = countTrackSegments(TRACK_ID_RECORDED).toInt()
            if (ssCnt > 0) {
                // Starts at -1 so that the later MAX comparison triggers a trailing segment even
                // if no range has been read.
                var lastSegmentEndId = -1L
                val segments = queryTrackSegments(TRACK_ID_RECORDED)
                for (segment in segments) {
                    val where = "$COL_TRACK_ID=? AND $COL_ID>=? AND $COL_ID<=?"
                    val args = arrayOf(TRACK_ID_RECORDED.toString(), segment.startPointId.toString(), segment.endPointId.toString())
                    val points = queryTrackPoints(where, args, null)
                    val trackSegment = Track.TrackSegment()
                    trackSegment.points = points
                    track.addSegment(trackSegment)
                    lastSegmentEndId = Math.max(lastSegmentEndId, segment.endPointId)
                }

                val max = aggregatePointIds(IntArrayCodec.Bound.MAX, TRACK_ID_RECORDED)
                // Example: segments ending at ids 80 and 120 with a newest point of 150 give a
                // third segment that starts at id 121. When the newest point is 120, nothing more
                // is added.
                if (max != lastSegmentEndId) {
                    // need to load the remaining segment.
                    val where = "$COL_TRACK_ID=? AND $COL_ID>=?"
                    val args = arrayOf(TRACK_ID_RECORDED.toString(), (lastSegmentEndId + 1).toString())
                    val points = queryTrackPoints(where, args, null)
                    val trackSegment = Track.TrackSegment()
                    trackSegment.points = points
                    track.addSegment(trackSegment)
                }
            } else {
                val trackSegment = Track.TrackSegment()
                trackSegment.points = getTrackPoints(TRACK_ID_RECORDED)
                track.addSegment(trackSegment)
            }
            track
        } else null
    }

    /**
     * Tracks with one segment or none have no rows in the segments table (insertTrack writes them
     * only for more than one segment), so their points are read in one query. The segment argument
     * filters by position in the segment list and is ignored for such single-segment tracks.
     * Returns null for an unknown id.
     */
    fun loadTrack(trackId: Long, segment: Int = -1): Track? {
        val trackInfo: Route2 = findTrackInfo(trackId) ?: return null
        val track = Track(trackInfo)
        if (trackInfo.segmentCount > 1) {
            val segments = queryTrackSegments(trackId)
            // Segment rows are read without ORDER BY, so "position i" is the order SQLite returns
            // them in.
            segments.forEachIndexed { i, timedItem ->
                if (segment == -1 || i == segment) {
                    val where = "$COL_TRACK_ID=? AND $COL_ID>=? AND $COL_ID<=?"
                    val args = arrayOf(trackId.toString(), timedItem.startPointId.toString(), timedItem.endPointId.toString())
                    val points = queryTrackPoints(where, args, null)
                    val trackSegment = Track.TrackSegment()
                    trackSegment.points = points
                    track.addSegment(trackSegment)
                }
            }
        } else {
            val trackSegment = Track.TrackSegment()
            trackSegment.points = getTrackPoints(trackId)
            track.addSegment(trackSegment)
        }
        return track
    }

    /**
     * Reads the stored bounding box first and returns null if none exists, so the points query
     * only runs for segments that have fast-draw data. A segment with a box but no points also
     * returns null.
     */
    private fun loadSegmentInfo(trackId: Long, segment: Int): SegmentInfo? {
        var bbox: BoundingBox? = null
        val selection = "$COL_TRACK_ID=? AND $COL_SEGMENT=?"
        val selectionArgs = arrayOf(trackId.toString(), segment.toString())
        val cols = arrayOf(COL_TRACK_ID, COL_BBOX)
        database.query(TABLE_FASTDRAW_INFO, cols, selection, selectionArgs, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val csv = c.getString(c.getColumnIndex(COL_BBOX))
                bbox = BoundingBox.FACTORY.fromCsv(csv)
            }
        }
        if (bbox == null) return null

        val points = ArrayList<GeoPoint>()
        val columns = arrayOf(COL_TRACK_ID, COL_LAT, COL_LON)
        database.query(TABLE_FASTDRAW_POINTS, columns, selection, selectionArgs, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndex(COL_LAT))
                val lon = c.getDouble(c.getColumnIndex(COL_LON))
                points.add(GeoPoint(lat, lon))
            }
        }
        // bbox is a captured var assigned inside the lambda, hence the !! even though the null
        // case has already returned.
        return if (points.isNotEmpty()) SegmentInfo(trackId, segment, bbox!!, points) else null
    }


    /**
     * ShareUtils chooses between the singular and plural base names from the string resources,
     * depending on the list passed in.
     */
    private fun buildFileName(format: ShareUtils.ExportFormat, trackInfos: List<Route2>): String {
        val fileBaseName = ctx.getString(R.string.track)
        val fileBaseNameMulti = ctx.getString(R.string.tracks)
        return ShareUtils.buildItemsFileName(format, fileBaseName, fileBaseNameMulti, trackInfos)
    }

    /**
     * A caller-supplied name gets the format's extension ensured; otherwise a name is built from
     * the tracks. Every track is loaded in full before export. Formats other than GPX, KML, KMZ
     * and CSV throw IllegalStateException, so TCX can be imported but not exported here.
     */
    private fun exportTrackInfos(ctx: Context, type: ShareUtils.ExportFormat, toDir: File, exportName: String?, trackInfos: List<Route2>): File? {
        val fileName = if (exportName != null) ShareUtils.ensureExtension(exportName, type) else buildFileName(type, trackInfos)
        val file = File(toDir, fileName)
        val toExport = ArrayList<Track>()
        for (trackInfo in trackInfos) {
            val toAdd = loadTrack(trackInfo.id)
            if (toAdd != null) toExport.add(toAdd)
        }
        val exporter = when (type) {
            ShareUtils.ExportFormat.GPX -> GpxTrackExporter(ctx.getString(R.string.app_name))
            ShareUtils.ExportFormat.KML -> KmlExporter()
            ShareUtils.ExportFormat.KMZ -> KmzTrackExporter()
            ShareUtils.ExportFormat.CSV -> TrackCsvExporter()
            else -> throw IllegalStateException("not implemented")
        }
        return exporter.export(ctx, file, toExport)
    }

    fun toJson(vararg itemIDs: Long): JSONObject = exportToJson(*itemIDs)

    /**
     * Delegates to ExportFacade with this database and the fixed argument 9.
     */
    fun exportToJson(vararg itemIDs: Long): JSONObject {
        val exportFacade = ExportFacade()
        return exportFacade.exportTrack(ctx, database, 9, itemIDs)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun saveRecordingAsTrack(trackInfo: Route2): Long {
        val src = loadRecordingTrack()
        var newTrackId = -1L
        if (src != null && src.hasSegments()) {
            // Statistics come from the track loaded before the transaction, which already includes
            // any unmarked trailing points as their own segment.
            val metrics = MultiSegmentStats(src)
            try {
                database.beginTransaction()
                // This runs before the insert because it may write a new segment row for the
                // trailing points. That row must exist before the segment rows are moved to the
                // new track id.
                val segmentCount = countAndMarkSegments()
                val timestamp = selectTimestamp(metrics)
                val cv = ContentValues()
                with(cv) {
                    put(COL_NAME, trackInfo.name)
                    put(COL_ACTIVITY, trackInfo.activity)
                    put(COL_DESC, trackInfo.description)
                    put(COL_SEGMENTS, segmentCount)
                    put(COL_POINTS, metrics.count)
                    put(COL_DISTANCE, metrics.distance)
                    put(COL_DURATION, metrics.duration)
                    put(COL_TIME, timestamp)
                    // 0 marks the row as a recorded track. queryTrackInfos then sets isSaved to
                    // false for it and turns the availability flags on.
                    put(COL_IMPORTED, 0)
                    if (trackInfo.parentId != -1L) put(COL_PARENT_ID, trackInfo.parentId)
                }
                newTrackId = database.insert(TABLE_TRACKS, COL_NAME, cv)
                val values = ContentValues()
                values.put(COL_TRACK_ID, newTrackId)
                // Moves the points by changing their track_id; the point _ids stay the same, so
                // the segment ranges stay valid after the move.
                database.update(TABLE_TRACKPOINTS, values, "$COL_TRACK_ID=?", arrayOf(TRACK_ID_RECORDED.toString()))
                database.update(TABLE_TRACKSEGMENTS, values, "$COL_TRACK_ID=?", arrayOf(TRACK_ID_RECORDED.toString()))
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                AppLog.logError(e)
            } finally {
                database.endTransaction()
            }
        }
        return newTrackId
    }

    /**
     * Returns the number of segments the saved track will have. Example: two marked segments with
     * max stop id 120 and a newest point id of 150 write a third segment for 121..150 and return
     * 3. With no segment rows it returns 0 and writes nothing, even if points exist.
     */
    private fun countAndMarkSegments(): Int {
        val trackSegmentsCnt = countTrackSegments(TRACK_ID_RECORDED).toInt()
        if (trackSegmentsCnt > 0) {
            val maxSegmentStopId = maxSegmentStopIdOf(TRACK_ID_RECORDED)
            if (aggregatePointIds(IntArrayCodec.Bound.MAX, TRACK_ID_RECORDED) > maxSegmentStopId) {
                markTrackSegmentEnd()
                return trackSegmentsCnt + 1
            }
            return trackSegmentsCnt
        }
        return 0
    }

    /**
     * Uses the recording's start time when it lies within one hour of now, in either direction;
     * otherwise it uses the current time. Example: a start 40 minutes ago is kept, while a start
     * three hours ago is replaced by now.
     */
    private fun selectTimestamp(trackMetrics: MultiSegmentStats): Long {
        val currentTime = System.currentTimeMillis()
        val trackSaveTime = trackMetrics.startTime
        val delta = Math.abs(currentTime - trackSaveTime)
        return if (delta <= DateUtils.HOUR_IN_MILLIS) {
            trackSaveTime
        } else currentTime
    }


    fun deleteTrack(id: Long): Boolean = deleteTrackRows(longArrayOf(id))
    fun updateTrackInfo(trackInfo: Route2) = writeTrackInfo(trackInfo)
    fun deleteTracks(trackIds: LongArray): Boolean = deleteTrackRows(trackIds)
    /**
     * All updates share one transaction, so an exception in any writeTrackInfo rolls back the
     * whole list. Each successful row update still notifies listeners straight away, before the
     * commit.
     */
    fun updateTracks(trackInfos: List<Route2>) {
        database.beginTransaction()
        try {
            for (track in trackInfos) {
                writeTrackInfo(track)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Changes only parentId, for all items in one transaction. The single ContentValues object is
     * reused and its parentId key is overwritten on each pass.
     */
    fun updateParentIds(items: ArrayList<Route2>) {
        database.beginTransaction()
        try {
            val values = ContentValues()
            for (item in items) {
                values.put(COL_PARENT_ID, item.parentId)
                database.update(TABLE_TRACKS, values, "$COL_ID=?", arrayOf(item.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The track must exist; a null from loadTrack makes the !! throw. The file goes into the app's
     * temporary directory, with a name built the same way as for KML exports.
     */
    fun exportTrackToKmlFile(ctx: Context, trackId: Long): File {
        val cacheDir = AppUtils.getTmpDir(ctx)
        val track = loadTrack(trackId)!!
        val info = track.trackInfo!!
        val fileName = buildFileName(ShareUtils.ExportFormat.KML, listOf(info))
        val dstFile = File(cacheDir, fileName)
        KmlExporter().exportToFile(ctx, dstFile, track)
        return dstFile
    }

    /**
     * Removes each track's metadata, points, segments and fast-draw rows in a nested transaction
     * inside one outer transaction. Under Android's nested-transaction rules, one failed id rolls
     * back the whole batch and the method returns false. Elevation profiles are removed, and
     * listeners notified, only after the database part succeeds. An empty array returns false.
     */
    private fun deleteTrackRows(ids: LongArray): Boolean {
        if (ids.isNotEmpty()) {
            database.beginTransaction()
            try {
                for (id in ids) {
                    val args = arrayOf(id.toString())
                    database.beginTransaction()
                    try {
                        database.delete(TABLE_TRACKS, "$COL_ID=?", args)
                        database.delete(TABLE_TRACKPOINTS, "$COL_TRACK_ID=?", args)
                        database.delete(TABLE_TRACKSEGMENTS, "$COL_TRACK_ID=?", args)
                        database.delete(TABLE_FASTDRAW_INFO, "$COL_TRACK_ID=?", args)
                        database.delete(TABLE_FASTDRAW_POINTS, "$COL_TRACK_ID=?", args)
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                }
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                AppLog.logError(e)
                return false
            } finally {
                database.endTransaction()
            }
            // Profiles live in a separate database, so their removal is not part of the
            // transaction above and runs only after it has committed.
            val elevationDatabase = ElevationDatabase.get(ctx)
            for (id in ids) {
                elevationDatabase.deleteTrackProfiles(id)
            }
            notifyItemsRemoved(ids)
            return true
        }
        return false
    }

    /**
     * Update a single track.
     *
     * @param trackInfo the database values
     */
    private fun writeTrackInfo(trackInfo: Route2) {
        val values = ContentValues()
        values.put(COL_NAME, trackInfo.name)
        values.put(COL_DESC, trackInfo.description)
        values.put(COL_ACTIVITY, trackInfo.activity)
        if (trackInfo.parentId != -1L) {
            values.put(COL_PARENT_ID, trackInfo.parentId)
        }
        if (trackInfo.globalId != -1L) {
            values.put(COL_GLOBAL_ID, trackInfo.globalId)
        }
        val rs = database.update(TABLE_TRACKS, values, "$COL_ID=?", arrayOf(trackInfo.id.toString()))
        // A successful edit is reported through onItemsAdded, because there is no separate update
        // event.
        if (rs > 0) {
            notifyItemsAdded(longArrayOf(trackInfo.id))
        }
    }

    /**
     * Writes whatever columns the caller placed in values. Returns true and notifies listeners
     * only when a row was actually changed.
     */
    fun updateTrackValues(trackId: Long, values: ContentValues): Boolean {
        val rs = database.update(TABLE_TRACKS, values, "$COL_ID=?", arrayOf(trackId.toString()))
        if (rs > 0) {
            notifyItemsAdded(longArrayOf(trackId))
        }
        return rs > 0
    }

    /**
     * Get the list of [GeoPoint] for a given  track id.
     *
     * @param trackId the track id.
     * @param order   an optional sort order.
     * @return a list of [GeoPoint] or `null` if no points were found.
     */
    fun getGeoPoints(trackId: Long, order: String? = null): ArrayList<GeoPoint>? {
        val where = "$COL_TRACK_ID =?"
        val args = arrayOf(trackId.toString())
        return queryGeoPoints(where, args, order)
    }

    /**
     * Falls back to every point of the track when the segment index is negative, when the track
     * has no segment rows, or when the index is past the last row. That fallback covers
     * single-segment tracks, which store no segment rows.
     */
    fun getSegmentGeoPoints(trackId: Long, segment: Int, order: String? = null): ArrayList<GeoPoint>? {
        if (segment >= 0) {
            val trackSegmentInfos = queryTrackSegments(trackId)
            if (trackSegmentInfos.isNotEmpty() && segment < trackSegmentInfos.size) {
                val segmentInfo = trackSegmentInfos[segment]
                val where = "$COL_TRACK_ID =? AND $COL_ID>=? AND $COL_ID<=?"
                val args = arrayOf(trackId.toString(), segmentInfo.startPointId.toString(), segmentInfo.endPointId.toString())
                return queryGeoPoints(where, args, order)
            }
        }
        return getGeoPoints(trackId, order)
    }

    /**
     * Only lat and lon are read from the cursor, even though _id and track_id are requested. Like
     * queryTrackPoints, it returns null on no rows or on error.
     */
    fun queryGeoPoints(where: String, whereArgs: Array<String>, order: String?): ArrayList<GeoPoint>? {
        try {
            database.query(TABLE_TRACKPOINTS, arrayOf(COL_ID, COL_TRACK_ID, COL_LAT, COL_LON), where, whereArgs, null, null, order)?.use { c ->
                if (c.moveToFirst()) {
                    val result = ArrayList<GeoPoint>()
                    do {
                        val lat = c.getDouble(c.getColumnIndexOrThrow(COL_LAT))
                        val lon = c.getDouble(c.getColumnIndexOrThrow(COL_LON))
                        result.add(GeoPoint(lat, lon))
                    } while (c.moveToNext())
                    return result
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * Query the database for all distinct activities.
     *
     * @return a list of activites or an empty list - never `null` if no activites were found.
     */
    fun queryActivities(): ArrayList<String> {
        val result = ArrayList<String>()
        val sql = "select distinct $COL_ACTIVITY from $TABLE_TRACKS order by $COL_ACTIVITY ASC"
        // Null and blank activity values are dropped, so an empty string never appears in the
        // result.
        database.rawQuery(sql, null)?.use { c ->
            while (c.moveToNext()) {
                val activity = c.getString(c.getColumnIndex(COL_ACTIVITY))
                if (!activity.isNullOrBlank()) {
                    result.add(activity)
                }
            }
        }
        return result
    }

    /**
     * Ordering by _id descending with limit "1" returns the point inserted most recently, since
     * point ids come from AUTOINCREMENT.
     */
    fun getLastPoint(trackId: Long): TrackPoint? {
        database.query(TABLE_TRACKPOINTS, POINT_COLUMNS, "$COL_TRACK_ID =?", arrayOf(trackId.toString()), null, null, "$COL_ID DESC", "1")?.use { c ->
            if (c.moveToFirst()) {
                return cursorToTrackPoint(c)
            }
        }
        return null
    }

    /**
     * No ORDER BY is given, so the returned row is the first one SQLite yields for this track.
     */
    fun getFirstPoint(trackId: Long): TrackPoint? {
        database.query(TABLE_TRACKPOINTS, POINT_COLUMNS, "$COL_TRACK_ID =?", arrayOf(trackId.toString()), null, null, null, "1")?.use { c ->
            if (c.moveToFirst()) {
                return cursorToTrackPoint(c)
            }
        }
        return null
    }

    /**
     * Iterates over a snapshot of the copy-on-write list, so a listener may unregister during the
     * callback without disturbing this loop.
     */
    private fun notifyItemsRemoved(ids: LongArray) {
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onItemsRemoved(ItemActionListener.ItemKind.TRACK, ids)
            }
        }
    }

    /**
     * Notify registered [ItemActionListener]s about the affected items.
     *
     * @param ids the ids of the affected items.
     */
    private fun notifyItemsAdded(ids: LongArray) {
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onItemsAdded(ItemActionListener.ItemKind.TRACK, ids)
            }
        }
    }

    /**
     * Import a set of tracks to the database.
     *
     * @param tracks the tracks.
     * @param name   an optional name for the track set.
     * @param desc   an optional description.
     * @param flags  optional flags
     * @return the ids of the tracks or `null` if no track was inserted.
     */
    private fun insertTracks(tracks: List<Track>?, name: String?, desc: String?, flags: BooleanState?): LongArray? {
        // A single track takes the set name as its own name and gets no folder. Several tracks
        // always get a folder, named with the current date and time when no name was given.
        // Example: three unnamed tracks go under one new folder, while one track with name "Hike"
        // is stored directly as "Hike". Tracks without segments are skipped.
        if (tracks.isNullOrEmpty()) return null
        var trackSetName: String? = if (name == null || name.isBlank()) null else name.trim()
        var folderId = -1L
        if (tracks.size == 1) {
            if (trackSetName != null) {
                // we have just one track in the list, so no need to create a track set -> just set the name if set
                val infos = tracks[0].trackInfo
                infos!!.name = trackSetName
            }
            trackSetName = null
        } else if (tracks.size > 1) {
            if (trackSetName == null) trackSetName = DateFormatter.formatDateTime(System.currentTimeMillis())
        } else {
            trackSetName = null
        }
        // The folder insert runs inside the same transaction as the track inserts, so a rollback
        // removes the folder as well.
        database.beginTransaction()
        if (trackSetName != null) folderId = insertFolder(ctx, trackSetName)
        val result = ArrayList<Long>()
        try {
            for (track in tracks) {
                if (track.hasSegments()) {
                    val infos = track.trackInfo
                    if (folderId != -1L) {
                        infos!!.parentId = folderId
                    }
                    // A failed insertTrack returns -1, which is still added to the returned ids.
                    result.add(insertTrack(track, infos?.name, desc))
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return if (result.size > 0) result.toLongArray() else null
    }


    /**
     * Writes one track row and then its points. Segment rows are written only for tracks with more
     * than one segment, each holding the first and last point _id inserted for that segment.
     * Returns the new track id, or -1 on error.
     */
    private fun insertTrack(track: Track, name: String?, desc: String?): Long {
        val distance = TrackPointUtils.getTrackLength(track)
        val trackInfo = track.trackInfo
        var result = -1L
        try {
            val trackValues = ContentValues()
            with(trackValues) {
                put(COL_NAME, name)
                put(COL_DESC, desc)
                put(COL_POINTS, track.pointCount)
                put(COL_SEGMENTS, track.segmentCount)
                if (trackInfo != null && trackInfo.hasTimes) put(COL_DURATION, trackInfo.duration)
                put(COL_DISTANCE, distance)
                put(COL_TIME, System.currentTimeMillis())
            }
            // Bit 1 is always set, so every imported track reads back as saved. Example: times
            // plus altitudes gives 1 + 2 + 4 = 7.
            var flags = 1
            if (trackInfo != null) {
                trackValues.put(COL_PARENT_ID, trackInfo.parentId)
                if (trackInfo.hasTimes) flags = BitFlags.addFlag(flags, 2)
                if (trackInfo.hasAltitudes) flags = BitFlags.addFlag(flags, 4)
                if (trackInfo.hasCalculatedSpeeds) flags = BitFlags.addFlag(flags, 16)
                if (trackInfo.hasSpeeds) flags = BitFlags.addFlag(flags, 8)
                if (trackInfo.hasAccuracies) flags = BitFlags.addFlag(flags, 32)
            }
            trackValues.put(COL_IMPORTED, flags)
            result = database.insert(TABLE_TRACKS, COL_NAME, trackValues)
            database.beginTransaction()
            // One ContentValues object serves every point. Columns set for an earlier point stay
            // in it unless a later point overwrites them.
            val pointValues = ContentValues()
            pointValues.put(COL_TRACK_ID, result)
            val segments = track.segments
            // Single-segment tracks get no segment rows; loadTrack and getSegmentGeoPoints then
            // read all of their points at once.
            val writeSegmentStartsAndEnds = segments.size > 1
            for (s in segments) {
                var segmentStartId = -1L
                var segmentEndId = -1L
                var counter = 0
                val tPoints = s.points
                val trackPointsCount = tPoints?.size ?: 0
                for (i in 0 until trackPointsCount) {
                    val trackPoint = tPoints!![i]
                    pointValues.put(COL_LAT, trackPoint.latitude)
                    pointValues.put(COL_LON, trackPoint.longitude)
                    if (trackInfo != null) {
                        if (trackInfo.hasAltitudes) {
                            pointValues.put(COL_ALT, trackPoint.altitude)
                        }
                        if (trackInfo.hasTimes) {
                            pointValues.put(COL_TIME, trackPoint.time)
                        }
                        if (trackInfo.hasSpeeds || trackInfo.hasCalculatedSpeeds) {
                            pointValues.put(COL_SPEED, trackPoint.speed)
                        }
                        if (trackInfo.hasAccuracies) {
                            pointValues.put(COL_ACC, trackPoint.accuracy)
                        }
                    }
                    counter++
                    val firstPointId = database.insert(TABLE_TRACKPOINTS, COL_TRACK_ID, pointValues)
                    if (writeSegmentStartsAndEnds) {
                        if (counter == 1) {
                            segmentStartId = firstPointId
                        }
                        if (counter == trackPointsCount) {
                            segmentEndId = firstPointId
                        }
                    }
                }
                if (writeSegmentStartsAndEnds) {
                    val segValues = ContentValues()
                    segValues.put(COL_TRACK_ID, result)
                    segValues.put(COL_TP_START_ID, segmentStartId)
                    segValues.put(COL_TP_STOP_ID, segmentEndId)
                    database.insert(TABLE_TRACKSEGMENTS, COL_TRACK_ID, segValues)
                }
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
            result = -1L
        } finally {
            database.endTransaction()
        }
        return result
    }

    /**
     * Folders are ordinary rows in the tracks table, marked by itemType; all other columns keep
     * their defaults, so parentId is -1.
     */
    fun insertFolder(ctx: Context, name: String): Long {
        val init = ContentValues()
        with(init) {
            put(COL_NAME, name)
            put(COL_DESC, ctx.getString(R.string.track_folder))
            put(COL_TIME, System.currentTimeMillis())
            put(COL_ITEM_TYPE, ITEM_TYPE_FOLDER)
        }
        return database.insert(TABLE_TRACKS, COL_NAME, init)
    }

    /**
     * Each point is stored under the reserved recording id; segment boundaries are added later by
     * pause.
     */
    fun addPoint(trackLoc: Location, speed: Float, course: Float) = insertTrackPoint(trackLoc, speed, course)

    fun pause() = markTrackSegmentEnd()

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun insertTrackPoint(trackLoc: Location, speed: Float, course: Float) {
        val values = ContentValues()
        values.put(COL_TRACK_ID, TRACK_ID_RECORDED)
        values.put(COL_LAT, trackLoc.latitude)
        values.put(COL_LON, trackLoc.longitude)
        values.put(COL_SPEED, speed)
        values.put(COL_ALT, trackLoc.altitude)
        values.put(COL_COURSE, course)
        values.put(COL_ACC, trackLoc.accuracy)
        values.put(COL_TIME, trackLoc.time)
        database.insert(TABLE_TRACKPOINTS, COL_TRACK_ID, values)
    }

    /**
     * Write a track segment end for the TRACK_ID_RECORDED track.
     */
    fun markTrackSegmentEnd() {
        // Closes the current run of recorded points as a segment. The start is one past the
        // previous segment's end, or the first recorded point when no segment exists yet; the end
        // is the newest point. Example: a last stop of 120 and a newest point of 150 insert a
        // segment for 121..150.
        var startId = lastSegmentStopId(TRACK_ID_RECORDED)
        if (startId != 0L) {
            startId += 1
        } else {
            startId = firstPointId(TRACK_ID_RECORDED)
        }
        val endId = lastPointId(TRACK_ID_RECORDED)
        AppLog.logMessage("markTrackSegmentEnd: startId: $startId stopId: $endId")
        val values = ContentValues()
        values.put(COL_TRACK_ID, TRACK_ID_RECORDED)
        values.put(COL_TP_START_ID, startId)
        values.put(COL_TP_STOP_ID, endId)
        database.insert(TABLE_TRACKSEGMENTS, COL_TRACK_ID, values)
    }

    /**
     * Get the ID of the last [TrackPoint] inserted as part of a recorded segment.
     *
     * @return the tack point id or 0
     */
    fun lastSegmentStopId(trackId: Long): Long {
        // Returns 0 when no segment row exists for the track, which is the case
        // markTrackSegmentEnd tests for.
        val sql = "SELECT MAX($COL_TP_STOP_ID) FROM $TABLE_TRACKSEGMENTS where $COL_TRACK_ID=?"
        val statment = database.compileStatement(sql)
        statment.bindLong(1, trackId)
        return statment.use { it.simpleQueryForLong() }
    }

    /**
     * Used as the end id of a new segment; it is the highest point _id stored under the given
     * track.
     */
    private fun lastPointId(trackId: Long): Long {
        val sql = "SELECT MAX(_id) FROM $TABLE_TRACKPOINTS where $COL_TRACK_ID=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * Used as the start id of the first segment, when no earlier segment row exists for the
     * recording.
     */
    private fun firstPointId(trackId: Long): Long {
        val sql = "SELECT MIN($COL_ID) FROM $TABLE_TRACKPOINTS where $COL_TRACK_ID=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    private fun countTrackSegments(trackId: Long): Long {
        val sql = "SELECT Count(*) FROM $TABLE_TRACKSEGMENTS where $COL_TRACK_ID=?"
        val statement = database.compileStatement(sql)
        statement.bindLong(1, trackId)
        return statement.use { it.simpleQueryForLong() }
    }

    /**
     * startPointId and endPointId are filled with the segment's first and last point _id. A null name
     * becomes "". Returns an empty list on error.
     */
    private fun queryTrackSegments(trackId: Long): ArrayList<Route2.TimedItem> {
        val list = ArrayList<Route2.TimedItem>()
        try {
            val trackIdStr = trackId.toString()
            val cols = arrayOf(COL_ID, COL_TRACK_ID, COL_NAME, COL_TP_START_ID, COL_TP_STOP_ID)
            database.query(TABLE_TRACKSEGMENTS, cols, "$COL_TRACK_ID=?", arrayOf(trackIdStr), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndex(COL_ID))
                    val name = c.getString(c.getColumnIndex(COL_NAME)) ?: ""
                    val timedItem = Route2.TimedItem(id, name, trackId)
                    timedItem.startPointId = c.getLong(c.getColumnIndexOrThrow(COL_TP_START_ID))
                    timedItem.endPointId = c.getLong(c.getColumnIndexOrThrow(COL_TP_STOP_ID))
                    list.add(timedItem)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return list
    }

    /**
     * DbCacheHolder is built with the private constructor reference, and get(ctx) comes from it;
     * factory and trackManagerFactory both return this same object.
     */
    companion object TrackManagerFactory : DbCacheHolder<TrackRepository, Context>(::TrackRepository) {
        val factory get() = this

        /**
         * Shows the given tracks on the map screen of the flavour, optionally centred on them.
         */
        fun showTracks(ctx: Context, trackIds: LongArray, centerMapOnTrack: Boolean) {
            val intent = Intent(ctx, MapAppSpecificsLoader.getSpecifics(ctx).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            intent.putExtra("trackIds", trackIds)
            intent.putExtra("centerMapOnTrack", centerMapOnTrack)
            ctx.startActivity(intent)
        }
        val trackManagerFactory get() = this
        fun getRepository(ctx: Context): TrackRepository = get(ctx)

        private const val DB_NAME = "tracks.db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade, which then runs every step for
         * the versions crossed.
         */
        private const val DB_VERSION = 12

        private const val TABLE_TRACKS = "tracks"
        private const val TABLE_TRACKPOINTS = "trackpoints"
        private const val TABLE_TRACKSEGMENTS = "tracksegments"
        private const val TABLE_FASTDRAW_INFO = "fastdraw_info"
        private const val TABLE_FASTDRAW_POINTS = "fastdraw_points"

        private const val COL_ID = "_id"
        private const val COL_NAME = "name"
        private const val COL_ACTIVITY = "activity"
        private const val COL_DESC = "desc"
        private const val COL_ICON = "icon"
        private const val COL_DISTANCE = "distance"
        private const val COL_POINTS = "points"
        private const val COL_SEGMENTS = "segments"
        private const val COL_TIME = "time"
        private const val COL_DURATION = "duration"
        private const val COL_AVG_SPEED = "avg_speed"
        private const val COL_MAX_SPEED = "max_speed"
        private const val COL_IMPORTED = "imported"
        private const val COL_ITEM_TYPE = "itemType"
        private const val COL_PARENT_ID = "parentId"
        private const val COL_GLOBAL_ID = "global_id"
        private const val COL_META = "meta"

        private const val COL_TRACK_ID = "track_id"
        private const val COL_LAT = "lat"
        private const val COL_LON = "lon"
        private const val COL_SPEED = "speed"
        private const val COL_ALT = "alt"
        private const val COL_COURSE = "course"
        private const val COL_ACC = "acc"
        private const val COL_DISTANCE_PRV_CUR = "dpc"

        private const val COL_TP_START_ID = "tpStartId"
        private const val COL_TP_STOP_ID = "tpStopId"

        private const val COL_SEGMENT = "segment"
        private const val COL_BBOX = "bbox"

        // id under which the points of the currently recorded track are stored
        private const val TRACK_ID_RECORDED = 64558L

        private const val ITEM_TYPE_TRACK = 0
        private const val ITEM_TYPE_FOLDER = 1

        /**
         * Exposed through segmentColumns(); queryTrackSegments builds its own column array instead
         * of using this one.
         */
        private val SEGMENT_COLUMNS = arrayOf(COL_ID, COL_NAME, COL_TRACK_ID, COL_TP_START_ID, COL_TP_STOP_ID)

        /**
         * Every column queryTrackInfos reads must appear here, because getColumnIndex returns -1
         * for columns that were not requested.
         */
        private val TRACK_COLUMNS: Array<String> = arrayOf(
            COL_ID,
            COL_NAME,
            COL_ACTIVITY,
            COL_DESC,
            COL_DISTANCE,
            COL_DURATION,
            COL_TIME,
            COL_POINTS,
            COL_SEGMENTS,
            COL_IMPORTED,
            COL_ITEM_TYPE,
            COL_PARENT_ID,
            COL_GLOBAL_ID
        )

        /**
         * cursorToTrackPoint reads these columns with getColumnIndexOrThrow, so dropping any of
         * them makes point loading throw.
         */
        private val POINT_COLUMNS = arrayOf(
            COL_ID,
            COL_TRACK_ID,
            COL_LAT,
            COL_LON,
            COL_SPEED,
            COL_ALT,
            COL_COURSE,
            COL_ACC,
            COL_TIME,
            COL_DISTANCE_PRV_CUR
        )

        fun segmentColumns(): Array<String> = SEGMENT_COLUMNS

        /**
         * Export a track asynchonously to KML format and show th result in Google Earth.
         *
         * @param activity the activity.
         * @param trackId  the track id.
         */
        @SuppressLint("StaticFieldLeak")
        class ExportTrackTask(private val activity: FragmentActivity, private val repo: TrackRepository, private val trackId: Long) : ProgressTask<Void, Void, File>(activity) {
            override fun doInBackground(vararg params: Void): File? {
                return try {
                    repo.exportTrackToKmlFile(activity, trackId)
                } catch (e: IOException) {
                    AppLog.logError(e)
                    null
                }
            }

            override fun onPostExecute(result: File?) {
                super.onPostExecute(result)
                if (result != null) {
                    try {
                        repo.openInGoogleEarth(activity, result)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            }
        }

        /**
         * Gets the repository from the activity, which DbCacheHolder receives as its Context, and
         * starts the task at once.
         */
        fun exportTrackAsync(activity: FragmentActivity, trackId: Long) {
            val repo = TrackRepository.get(activity)
            ExportTrackTask(activity, repo, trackId).execute()
        }

        /**
         * Resolves to the FragmentActivity overload of showTracks, passing false so the map does
         * not centre on the track.
         */
        fun showTrack(activity: FragmentActivity, trackId: Long) {
            showTracks(activity, longArrayOf(trackId), false)
        }

        /**
         * SINGLE_TOP lets an existing map activity at the top of the stack receive the request
         * instead of starting a new one.
         */
        fun showTrackSegment(activity: FragmentActivity, trackId: Long, segment: Int) {
            val i = Intent(activity, MapAppSpecificsLoader.getSpecifics(activity).getMapActivityClass())
            i.action = Intent.ACTION_VIEW
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("com.miberen.view.what", "com.miberen.view.track_segment")
            i.putExtra("trackId", trackId)
            i.putExtra("track.segment", segment)
            activity.startActivity(i)
        }

        /**
         * Same extras as the Context overload, plus FLAG_ACTIVITY_SINGLE_TOP; centring defaults to
         * true here.
         */
        fun showTracks(activity: FragmentActivity, trackIds: LongArray, centerMapOnTrack: Boolean = true) {
            val i = Intent(activity, MapAppSpecificsLoader.getSpecifics(activity).getMapActivityClass())
            i.action = Intent.ACTION_VIEW
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            i.putExtra("trackIds", trackIds)
            i.putExtra("centerMapOnTrack", centerMapOnTrack)
            activity.startActivity(i)
        }
    }

    /**
     * onCreate builds the full current schema on a fresh install. onUpgrade applies only the steps
     * for the versions being crossed, in ascending order.
     */
    class TrackDBOpenHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        companion object TrackDbOpenHelperCompanion {

            /**
             * Each segment row stores the first and last point _id of its range. The name column
             * is nullable, and queryTrackSegments turns null into "".
             */
            private val tracksegmentsSql =
                "CREATE TABLE IF NOT EXISTS $TABLE_TRACKSEGMENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COL_NAME TEXT," +
                        "$COL_TRACK_ID INTEGER NOT NULL," +
                        "$COL_TP_START_ID INTEGER NOT NULL," +
                        "$COL_TP_STOP_ID INTEGER NOT NULL" +
                        ");"

            /**
             * Indexes track_id because almost every point query filters on it.
             */
            private val trackIdIndexSql = "CREATE INDEX tp_track_ids ON $TABLE_TRACKPOINTS ($COL_TRACK_ID)"

            /**
             * The fast-draw tables key their rows by track id plus segment index; deleteTrackRows
             * clears them together with the track.
             */
            private val fastdrawInfoSql =
                "CREATE TABLE IF NOT EXISTS $TABLE_FASTDRAW_INFO ($COL_TRACK_ID INTEGER," +
                        "$COL_SEGMENT INTEGER," +
                        "$COL_BBOX TEXT NOT NULL," +
                        "FOREIGN KEY($COL_TRACK_ID) REFERENCES $TABLE_TRACKS($COL_ID) );"

            private val fastdrawPointsSql =
                "CREATE TABLE IF NOT EXISTS $TABLE_FASTDRAW_POINTS ($COL_TRACK_ID INTEGER," +
                        "$COL_SEGMENT INTEGER," +
                        "$COL_LAT DOUBLE NOT NULL," +
                        "$COL_LON DOUBLE NOT NULL," +
                        "FOREIGN KEY($COL_TRACK_ID) REFERENCES $TABLE_TRACKS($COL_ID) );"

        }

        /**
         * SQL errors are logged, not thrown, so a failed statement here leaves the remaining
         * tables uncreated without any exception reaching the caller.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS $TABLE_TRACKS (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "$COL_NAME TEXT," +
                            "$COL_ACTIVITY TEXT," +
                            "$COL_DESC TEXT," +
                            "$COL_ICON INTEGER," +
                            "$COL_DISTANCE DOUBLE," +
                            "$COL_POINTS INTEGER," +
                            "$COL_SEGMENTS INTEGER," +
                            "$COL_TIME INTEGER," +
                            "$COL_DURATION INTEGER," +
                            "$COL_AVG_SPEED DOUBLE," +
                            "$COL_MAX_SPEED DOUBLE," +
                            "$COL_IMPORTED INTEGER," +
                            "$COL_ITEM_TYPE INTEGER DEFAULT $ITEM_TYPE_TRACK," +
                            "$COL_PARENT_ID INTEGER DEFAULT -1," +
                            "$COL_GLOBAL_ID INTEGER DEFAULT -1," +
                            "$COL_META INTEGER DEFAULT 0" +
                            ");"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS $TABLE_TRACKPOINTS  ($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "$COL_TRACK_ID INTEGER NOT NULL," +
                            "$COL_LAT DOUBLE NOT NULL," +
                            "$COL_LON DOUBLE NOT NULL," +
                            "$COL_SPEED FLOAT," +
                            "$COL_ALT DOUBLE," +
                            "$COL_COURSE FLOAT," +
                            "$COL_ACC FLOAT," +
                            "$COL_TIME INTEGER," +
                            "$COL_DISTANCE_PRV_CUR INTEGER" +
                            ");"
                )
                db.execSQL(tracksegmentsSql)
                db.execSQL(trackIdIndexSql)
                db.execSQL(fastdrawInfoSql)
                db.execSQL(fastdrawPointsSql)
            } catch (e: SQLException) {
                AppLog.logError(e)
            }
        }

        /**
         * Each block runs when the old version is below its threshold and the new one reaches it.
         * Example: upgrading from 7 to 12 runs the steps for 8, 9, 10 and 12. No step exists for
         * version 11.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6 && newVersion >= 6) {
                AppLog.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_META INTEGER DEFAULT 0;")
            }
            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_SEGMENTS INTEGER;")
                // Version 7 added both the segments column and the table that holds segment
                // ranges.
                db.execSQL(tracksegmentsSql)
            }
            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.logMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_ITEM_TYPE INTEGER DEFAULT $ITEM_TYPE_TRACK;")
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_PARENT_ID INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    // add an index on the track_id column of the trackpoints table
                    AppLog.logMessage("Upgrading track db to version 9. Creating index...")
                    AppLog.logMessage(trackIdIndexSql)
                    db.execSQL(trackIdIndexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_GLOBAL_ID INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL(fastdrawInfoSql)
                    db.execSQL(fastdrawPointsSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Builds a TrackPoint from the columns in POINT_COLUMNS and stores the row's _id in
     * recordedAt. Altitude is stored as a double and narrowed to float here.
     */
    private fun cursorToTrackPoint(c: Cursor): TrackPoint {
        val lat = c.getDouble(c.getColumnIndexOrThrow(COL_LAT))
        val lon = c.getDouble(c.getColumnIndexOrThrow(COL_LON))
        val speed = c.getFloat(c.getColumnIndexOrThrow(COL_SPEED))
        val alt = c.getDouble(c.getColumnIndexOrThrow(COL_ALT))
        val course = c.getFloat(c.getColumnIndexOrThrow(COL_COURSE))
        val acc = c.getFloat(c.getColumnIndexOrThrow(COL_ACC))
        val time = c.getLong(c.getColumnIndexOrThrow(COL_TIME))
        return TrackPoint(lat, lon, alt.toFloat(), speed, course, acc, time).also {
            it.recordedAt = c.getLong(c.getColumnIndex(COL_ID))
        }
    }

    /**
     * Starts an explicit external activity by package and class name, passing a file Uri with the
     * KML MIME type. If no such activity is installed, startActivity throws; ExportTrackTask
     * catches and logs that. FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context.
     */
    private fun openInGoogleEarth(context: Context, dstFile: File) {
        val intent = Intent()
        intent.setClassName("com.google.earth", "com.google.earth.EarthActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.setDataAndType(Uri.fromFile(dstFile), "application/vnd.google-earth.kml+xml")
        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
        context.startActivity(intent)
    }

}
