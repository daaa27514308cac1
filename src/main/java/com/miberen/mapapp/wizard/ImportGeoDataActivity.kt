/*
 * Reads the format from the file name, then enables and pre-checks the boxes for the kinds of item
 * that format can hold. Without a URI or a recognized format it shows the unknown-format message
 * and disables the import button. A tap on import reads the boxes, disables the button and imports
 * the chosen kinds on an IO thread through the waypoint, track and route stores, in that order,
 * counting the items each returns. Afterwards it shows the counts or the error's message and sets
 * the activity result to OK or cancelled. The screen stays open until closed.
 */
package com.miberen.mapapp.wizard

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.getErrorMessage
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.ExportFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wizard.GeoImportLauncher
import java.util.Locale

/**
 * Imports the waypoints, tracks and routes of the file handed over as intent data (by
 * ImportSwitchActivity): GPX, KML and KMZ hold all three kinds, CSV and the waypoint archive only
 * waypoints, TCX only tracks. The user picks what to take over; a route is made from the file's
 * first track.
 */
class ImportGeoDataActivity : AppCompatActivity() {

    companion object {
        /** The formats offered by the import entries of the lists. */
        val defaultFormats = arrayOf("gpx", "kml", "kmz")

        /** Every format this screen reads. */
        val geoDataFormats = arrayOf("gpx", "kml", "kmz", "csv", "tcx", "atlwpz")

        /** The formats that hold one kind of item only. */
        val secondaryFormats = arrayOf("csv", "tcx", "atlwpz")

        /** Format detection by the file name's extension, with TCX which ShareUtils does not know. */
        fun detectFormat(ctx: android.content.Context, uri: Uri): ExportFormat? {
            val name = FileUtils.getDisplayName(ctx, uri)
            // For example, "Ride.TCX" lowercases to "tcx". Any other extension is left to
            // ShareUtils.getFormatFromUri, whose null result counts as an unknown format.
            return if (FileUtils.getExtension(name)?.lowercase(Locale.ROOT) == "tcx") ExportFormat.TCX
            else ShareUtils.getFormatFromUri(ctx, uri)
        }
    }

    private lateinit var cbWaypoints: CheckBox
    private lateinit var cbTracks: CheckBox
    private lateinit var cbRoutes: CheckBox
    private lateinit var tvResult: TextView
    private lateinit var btImport: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_geo_data)

        val uri = intent?.data
        val format = uri?.let { detectFormat(this, it) }

        findViewById<TextView>(R.id.tv_file).text = uri?.let { FileUtils.getDisplayName(this, it) } ?: ""
        cbWaypoints = findViewById(R.id.cb_waypoints)
        cbTracks = findViewById(R.id.cb_tracks)
        cbRoutes = findViewById(R.id.cb_routes)
        tvResult = findViewById(R.id.tv_result)
        btImport = findViewById(R.id.bt_import)

        // A null format fails both membership tests, so all three boxes end up disabled.
        val hasWaypoints = format in listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV, ExportFormat.MIBEREN_WAYPOINT)
        val hasTracks = format in listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.TCX)
        cbWaypoints.isChecked = hasWaypoints
        cbWaypoints.isEnabled = hasWaypoints
        cbTracks.isChecked = hasTracks
        cbTracks.isEnabled = hasTracks
        // Routes are made from tracks, so the routes box is enabled together with tracks but
        // starts unchecked.
        cbRoutes.isEnabled = hasTracks

        if (uri == null || format == null) {
            tvResult.setText(R.string.unknownFormat)
            btImport.isEnabled = false
        }
        // The lambda checks the captured nullable values again. When ensureInitialized returns
        // false, the tap does nothing.
        btImport.setOnClickListener { if (uri != null && format != null && GeoImportLauncher.ensureInitialized(this)) startImport(uri, format) }
        findViewById<Button>(R.id.bt_close).setOnClickListener { finish() }
    }

    private fun startImport(uri: Uri, format: ExportFormat) {
        val ctx = applicationContext
        // The boxes are read here on the main thread, so the IO block touches no views.
        val importWaypoints = cbWaypoints.isChecked
        val importTracks = cbTracks.isChecked
        val importRoutes = cbRoutes.isChecked
        // This method never re-enables the button, so each screen runs one import.
        btImport.isEnabled = false
        findViewById<View>(R.id.progress).visibility = View.VISIBLE

        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                // Index 0 counts waypoints, 1 tracks and 2 routes.
                val counts = IntArray(3)
                var error: Exception? = null
                // An exception stops the kinds not yet imported. If the track import throws,
                // routes are not tried and only the error is shown, although the waypoint count is
                // already stored.
                try {
                    if (importWaypoints) {
                        // A null result counts as 0.
                        counts[0] = WaypointStore.get(ctx).importFile(ctx, format, uri, null, null, null)?.size ?: 0
                    }
                    if (importTracks) {
                        counts[1] = TrackRepository.get(ctx).importFromUri(ctx, format, uri, null, null, null)?.size ?: 0
                    }
                    if (importRoutes) {
                        counts[2] = RouteStore.get(ctx).importRoute(ctx, format, uri, null, null, null)?.size ?: 0
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                    error = e
                }
                Pair(counts, error)
            }
            findViewById<View>(R.id.progress).visibility = View.GONE
            val (counts, error) = result
            tvResult.text = if (error != null) {
                error.getErrorMessage(ctx)
            } else {
                getString(R.string.import_result_counts, counts[0], counts[1], counts[2])
            }
            // Any error, including one raised after some items were imported, gives
            // RESULT_CANCELED.
            setResult(if (error == null) RESULT_OK else RESULT_CANCELED)
        }
    }
}
