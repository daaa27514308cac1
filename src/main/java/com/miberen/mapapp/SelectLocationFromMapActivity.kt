/*
 * Lets the user pick a location by panning a map, then returns the map center to the caller. The
 * layer id and the starting center come from intent extras when present, otherwise from saved
 * preferences. The map fragment starts at the fixed zoom level 12 with zoom animation on. The
 * floating button puts the center into the launching intent, sets RESULT_OK and finishes.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.layers.LayerManager
import app.overlay.CrosshairOverlay as AddWaypointOverlay
import app.track.GeoPoint
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Activity to choose/select a location from the map.
 */
class SelectLocationFromMapActivity : AppCompatActivity() {

    companion object {
        private const val CHOOSE_LOC_ZOOM_LEVEL = 12
    }

    private lateinit var mapFrag: TileMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.B)

        mapFrag = supportFragmentManager.findFragmentById(R.id.f4) as TileMapFragment
        val layerManager = LayerManager.get(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // An intent extra wins over the saved preference; if neither exists, the id is -1.
        val initialLayerId = if (intent.hasExtra("layerId")) {
            intent.getLongExtra("layerId", -1L)
        } else {
            prefs.getLong("map.layer.id", -1L)
        }

        val initCenter = GeoPoint()
        // If the extra exists but reads as null, the center stays at a default GeoPoint().
        if (intent.hasExtra("init_center")) {
            val tmpGp = intent.getParcelableExtra<GeoPoint>("init_center")
            if (tmpGp != null) {
                initCenter.set(tmpGp)
            }
        } else {
            // Saved coordinates are stored as integers and passed through GeoPoint.fromE6; missing
            // preferences give 0 for both.
            val lat = prefs.getInt("map.lat", 0)
            val lon = prefs.getInt("map.lon", 0)
            initCenter.set(GeoPoint.fromE6(lat), GeoPoint.fromE6(lon))
        }

        // The !! throws if getLayerWithFallback returns null.
        val layer = initialLayerId.let { layerManager.getLayerWithFallback(this, it, true) }!!
        val cfg = TileMapPreviewFragment.MapInitConfig(
            layer,
            initCenter.latitude,
            initCenter.longitude,
            CHOOSE_LOC_ZOOM_LEVEL
        )

        cfg.cacheRoot = AppUtils.getCacheRootDir(this)

        cfg.showZoomAnimation = true
        mapFrag.startWithConfig(this, cfg)

        val addWaypointOverlay =
            mapFrag.overlayManager.getOverlay(1) as AddWaypointOverlay

        findViewById<FloatingActionButton>(R.id.F).setOnClickListener {
            onConfirmClick(it)
        }
    }

    private fun onConfirmClick(v: View) {
        val newCenter = mapFrag.mapView.getMapCenter()
        // The result reuses the activity's own intent, so any extras it was started with go back
        // to the caller along with "location".
        intent.putExtra("location", newCenter)
        setResult(RESULT_OK, intent)
        finish()
    }
}
