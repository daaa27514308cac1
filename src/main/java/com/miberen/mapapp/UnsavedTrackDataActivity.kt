/*
 * Shows the date, duration, distance and a map preview of the track currently being recorded, with
 * buttons to open a naming dialog, discard the data or continue. Each resume creates a
 * TrackingServiceConnection and loads the recording in an AsyncTask, and each pause unbinds.
 * onServiceBound stores the binder in trackingService. The discard and save handlers act on the
 * service only if it is already bound, but they finish the activity either way.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.layers.TrackRepository
import app.track.MultiSegmentStats
import app.track.Track
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.UnitFormatter

class UnsavedTrackDataActivity : TrackingControlActivity(), TrackingServiceConnection.ServiceBoundListener {

    private var trackingConnection: TrackingServiceConnection? = null

    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView
    private lateinit var mapFrag: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsaved_track_data)

        tvDate = findViewById(R.id.tv_date)
        tvDuration = findViewById(R.id.tv_duration)
        tvDistance = findViewById(R.id.tv_dist)

        val btnNotes = findViewById<Button>(R.id.btn_notes)
        btnNotes.setOnClickListener {
            val dlg = CreateTrackDialog()
            val args = Bundle()
            // Passes hide_dscrd_bt as true in the dialog arguments; this screen already has its
            // own discard button.
            args.putBoolean("hide_dscrd_bt", true)
            dlg.arguments = args

            DialogHelper.showInActivity(this@UnsavedTrackDataActivity, dlg)
        }

        findViewById<Button>(R.id.btn_discard).setOnClickListener {
            trackingService?.let {
                TrackingServiceUtils.deleteTrackAsyncAndStartRecording(
                    this@UnsavedTrackDataActivity, it,
                    64558L
                )
            }
            finish()
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            trackingService?.let {
                TrackingServiceUtils.startRecording(this@UnsavedTrackDataActivity, it)
            }
            finish()
        }

        // Any failure while finding or configuring the preview fragment is logged instead of
        // propagating out of onCreate.
        try {
            mapFrag = supportFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment
            val pvConfig = mapFrag.createInitConfig(this)
            // The preview is made static, with no zoom controls, layer toggle, zoom animation,
            // drawing or panning; a null config leaves the map uninitialized.
            if (pvConfig != null) {
                pvConfig.showZoomControls = false
                pvConfig.showLayerToggleButton = false
                pvConfig.doDraw = false
                pvConfig.showZoomAnimation = false
                pvConfig.mapMovable = false

                mapFrag.initMap(this, pvConfig)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the new connection created in every onResume.
        trackingConnection?.unbind()
    }

    override fun onResume() {
        super.onResume()
        // trackingService stays null until onServiceBound sets it after this binding completes.
        trackingConnection = TrackingServiceConnection(this, this)

        object : AsyncTask<Void, Void, MultiSegmentStats?>() {

            // Set on the background thread and read in onPostExecute, where the views are updated
            // only if both the track and its stats exist.
            private var route: Track? = null

            override fun doInBackground(vararg params: Void): MultiSegmentStats? {
                val tm = TrackRepository.getInstance(this@UnsavedTrackDataActivity)
                route = tm.loadRecordingTrack()
                return route?.let { MultiSegmentStats(it) }
            }

            override fun onPostExecute(result: MultiSegmentStats?) {
                val curRoute = route
                if (result != null && curRoute != null) {
                    tvDate.text = DateFormatter(this@UnsavedTrackDataActivity).formatDate(result.startTime)
                    tvDuration.text = UnitFormatter.formatDurationText(result.duration)
                    tvDistance.text = UnitFormatter.formatDistanceSettings(result.distance, false, null)
                        .formatWithValue(this@UnsavedTrackDataActivity)
                    mapFrag.showTrackAsync(curRoute, true)
                }
            }
        }.execute()
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        trackingService = service
    }
}
