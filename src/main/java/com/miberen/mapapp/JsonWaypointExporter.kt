/*
 * Writes the given waypoints to one file as JSON by collecting their ids and letting the
 * WaypointStore build the JSON.
 */
package com.miberen.mapapp

import android.content.Context
import app.kml.SingleFileExporter
import app.layers.WaypointStore
import app.track.Waypoint
import java.io.File
import java.io.FileWriter

/**
 * Exports waypoints as JSON.
 *
 */
class JsonWaypointExporter(private val wpMan: WaypointStore) : SingleFileExporter<Waypoint>() {

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, collectionName: String?): File {
        val lst = ArrayList<Long>()
        for (wp in items) {
            lst.add(wp.id)
        }
        // Only ids reach the store, so the JSON is built from the store's records rather than from
        // the passed objects.
        val json = wpMan.toJson(*lst.toLongArray())
        // use closes the writer even if writing throws.
        FileWriter(outFile).use {
            it.write(json.toString())
            it.flush()
        }
        return outFile
    }
}
