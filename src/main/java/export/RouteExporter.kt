package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.layers.RouteStore
import app.track.GeoPoint
import org.json.JSONObject

/**
 * Exports a route as [JSONObject].
 */
class RouteExporter : ExportFacade.RecordExporter() {

    /**
     * Build the wrapper [JSONObject] for a route which should get
     * exported to file.
     *
     * @param ctx The context to get the data from.
     * @param dBase The database to get the data from.
     * @param dbVersion The database version at the time of export.
     * @param itemIDs A list with the db record ids of the records
     * to export.
     */
    fun buildRouteJson(
        ctx: Context,
        dBase: SQLiteDatabase,
        dbVersion: Int,
        itemIDs: LongArray
    ): JSONObject {

        // Only the first id is exported. An empty array throws here.
        val id = itemIDs[0]

        val metaTable = "routes"
        val metaColumns = RouteStore.routeColumns

        val psColumns = RouteStore.instructionColumns
        val psTable = "instructions"
        val psSelection = "route_id=?"
        val psSelArgs = arrayOf(id.toString())

        val root = createHeaderJson(ctx, "route", dbVersion, id)

        // If no route row matches, tableRowToJson returns null and the "info" key is left out.
        root.put("info", tableRowToJson(dBase, metaTable, metaColumns, id))

        val dataJo = JSONObject()
        root.put("data", dataJo)

        val rs = RouteStore.getInstance(ctx)
        val route = rs.getRouteInfo(id)

        // The route points
        val points: ArrayList<GeoPoint> = rs.getRoutePoints(id)!!
        // Route points are written without times or altitudes.
        dataJo.put("geopoints", trackPointsToJson(points, false, false))

        // The route contour
        if (route!!.isEnabled) {
            // The contour is only exported for enabled routes, and its points include altitudes.
            val contourJo = JSONObject()
            dataJo.put("routecontour", contourJo)
            val contourp = rs.getContour(id)
            contourJo.put(
                "geopoints", trackPointsToJson(contourp!!, false, true)
            )
        }

        // The route instructions
        if (route.isVisible) {
            // Instructions are read from the RouteStore database, not from dBase.
            dataJo.put(
                "instructions",
                queryToJsonArray(
                    rs.database, psTable, psColumns, psSelection, psSelArgs
                )
            )
        }

        return root
    }
}
