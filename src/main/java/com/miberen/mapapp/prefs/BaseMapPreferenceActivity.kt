/*
 * Base activity for preference screens that show a live map preview. onCreate inflates the layout
 * passed to the constructor, finds the preview fragment in it and sets it up from the saved map
 * zoom and center. Preference changes reach the subclass's onSharedPreferenceChanged only while
 * the activity is resumed. The map gesture callbacks do nothing or return false, and redrawPreview
 * lets a hosted fragment ask for a redraw.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import androidx.annotation.LayoutRes
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import projection.Projection
import app.track.GeoPoint

abstract class BaseMapPreferenceActivity(@LayoutRes private val layoutResId: Int) : BaseActivity(),
    TileMapViewCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both fields are set in onCreate, so subclasses may use them only after calling
     * super.onCreate.
     */
    protected lateinit var mapPreviewFragment: TileMapPreviewFragment
    protected lateinit var prefs: SharedPreferences

    override fun onProjectionChanged(newProjection: Projection) {
        // noop
    }

    override fun onZoomLevelChanged(zoom: Int) {
        // noop
    }

    override fun onScaleChanged(scale: Float) {
        // noop
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onRotate(angle: Float) {
        // noop
    }

    override fun onInterceptTouch(e: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(event: MotionEvent) {
        // noop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutResId)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The layout must contain this fragment with this id and type, otherwise the cast throws.
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.mapPreviewFragment) as TileMapPreviewFragment

        // createInitConfig may return null; the preview is then left with its own settings.
        mapPreviewFragment.createInitConfig(this)?.apply {
            // Drawing starts disabled; a subclass turns it on through the map view once its
            // content is ready.
            doDraw = false
            showZoomAnimation = true
            zoomOnDoubleTap = true
            mapMovable = true
            showLayerToggleButton = false

            // Falls back to zoom 3 when no zoom has been stored.
            zoom = prefs.getInt("map.zoom", 3)

            //load last center
            lat = GeoPoint.fromE6(prefs.getInt("map.lat", 0))
            // Missing center keys read as 0, so the first preview is centered on latitude 0,
            // longitude 0.
            lon = GeoPoint.fromE6(prefs.getInt("map.lon", 0))

            // This activity is passed as the callback for the map's events.
            mapPreviewFragment.initMap(this@BaseMapPreferenceActivity, this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here, paired with registering in onResume, stops change callbacks while
        // the screen is paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Public so that a preference fragment can redraw the host's preview.
     */
    fun redrawPreview() {
        mapPreviewFragment.redrawMap()
    }
}
