package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.layers.TrackRepository
import app.track.TrackPoint
import org.json.JSONArray
import org.json.JSONObject
import util.ArrayUtils

/**
 * Exports a track as [JSONObject].
 */
class TrackExporter : ExportFacade.RecordExporter() {

    /**
     * Build the wrapper [JSONObject] for a tracks which should get
     * exported to file.
     *
     * @param ctx The context to get the data from.
     * @param dBase The database to get the data from.
     * @param dbVersion The database version at the time of export.
     * @param itemIDs A list with the db record ids of the records
     * to export.
     */
    fun buildTrackJson(
        ctx: Context,
        dBase: SQLiteDatabase,
        dbVersion: Int,
        itemIDs: LongArray
    ): JSONObject {

        // Only the first id is used.
        val id = ArrayUtils.first(itemIDs)

        val metaTable = "tracks"
        val metaColumns = arrayOf(
            "_id", "name", "desc", "activity", "icon",
            "distance", "points", "segments",
            "time", "duration", "avg_speed", "max_speed", "imported",
            "itemType", "parentId", "meta"
        )
        // _id is left out of "info". The header already carries it as inst_local_id.
        val metaExcCols = arrayOf("_id")

        val segColumns = TrackRepository.factory.segmentColumns()
        val segTable = "tracksegments"
        val segSelection = "track_id =?"
        val segSelArgs = arrayOf(id.toString())

        val root = createHeaderJson(ctx, "track", dbVersion, id)

        root.put("info", tableRowToJson(dBase, metaTable, metaColumns, id, metaExcCols))

        val dataJo = JSONObject()
        root.put("data", dataJo)

        val tr: TrackRepository = TrackRepository.factory.getRepository(ctx)
        val record = tr.getTrackInfo(id)

        root.put("data", dataJo)

        // Calculate for which of the types of "geopoints" the data should get exported.
        val trackPoints: ArrayList<TrackPoint> = tr.getTrackPoints(id)!!
        // Each optional per-point array depends on one state flag of the record. Times need
        // hasTimes, altitudes hasAltitudes, accuracies hasAccuracies and speeds hasSpeeds.
        val containsTimes = record!!.hasTimes
        val containsAlts = record.hasAltitudes
        val containsAccuracies = record.hasAccuracies
        val containsSpeeds = record.hasSpeeds

        // The track points
        val trackPointsJo = trackPointsToJson(trackPoints, containsTimes, containsAlts)
        dataJo.put("geopoints", trackPointsJo)
        // Accuracies and speeds go into the same "geopoints" object, so entry i lines up with
        // latlons[i].
        val accuracyJa = if (containsAccuracies) JSONArray().also {
            trackPointsJo.put("accuracies", it)
        } else null
        val speedJa = if (containsSpeeds) JSONArray().also {
            trackPointsJo.put("speeds", it)
        } else null
        val pointsSize = trackPoints.size
        for (i in 0 until pointsSize) {
            val curTp = trackPoints[i]
            if (containsAccuracies) {
                accuracyJa!!.put(i, curTp.accuracy)
            }
            if (containsSpeeds) {
                // Appending works because the loop runs from index 0 in order, which gives the
                // same position as put(i, ...).
                speedJa!!.put(curTp.speed)
            }
        }

        // The track segments
        dataJo.put(
            "tracksegments",
            queryToJsonArray(
                dBase, segTable, segColumns, segSelection, segSelArgs
            )
        )

        return root
    }
}
