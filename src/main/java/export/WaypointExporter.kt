package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.layers.WaypointStore
import org.json.JSONObject
import util.ArrayUtils

/**
 * Exports a waypoint as [JSONObject].
 */
class WaypointExporter : ExportFacade.RecordExporter() {

    /**
     * Build the wrapper [JSONObject] for a waypoint which should get
     * exported to file.
     *
     * @param ctx The context to get the data from.
     * @param dBase The database to get the data from.
     * @param dbVersion The database version at the time of export.
     * @param itemIDs A list with the db record ids of the records
     * to export.
     */
    fun buildWaypointJson(
        ctx: Context,
        dBase: SQLiteDatabase,
        dbVersion: Int,
        itemIDs: LongArray
    ): JSONObject {

        // Only the first id is used.
        val id = ArrayUtils.first(itemIDs)
        val wpStore = WaypointStore.factory

        val metaTable = "waypoints"
        // After excluding _id, "info" holds only name and desc.
        val metaColumns = arrayOf("_id", "name", "desc")
        val metaExcCols = arrayOf("_id")

        // The data row uses the store's full column list but excludes every column in metaColumns.
        // So name and desc appear only under "info", and _id appears in neither.
        val dataColumns = wpStore.getColumnNames()
        val dataTable = "waypoints"

        val root = createHeaderJson(ctx, "waypoint", dbVersion, id)

        // Get the meta data
        root.put("info", tableRowToJson(
            dBase, metaTable, metaColumns, id, metaExcCols
        ))

        // Get the waypoint db row
        root.put("data", tableRowToJson(
            dBase, dataTable, dataColumns, id, metaColumns
        ))

        return root
    }
}
