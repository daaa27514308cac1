/*
 * Gives wizard pages a TileMapViewCallback in which map events are ignored, with Boolean handlers
 * returning false, so subclasses override only the events they need. The exception is
 * onMapViewReady, which redraws mapFragment, so a subclass must set that field before the map is
 * ready.
 */
package wizard

import android.view.MotionEvent
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import projection.Projection

/**
 * A [WizardPageTabFragment] that needs to react on certain events of the map view.
 */
open class MapWizardPageFragment : WizardPageTabFragment(), TileMapViewCallback {

    protected lateinit var mapFragment: TileMapPreviewFragment

    override fun onProjectionChanged(newProjection: Projection) {
    }

    override fun onRotate(angle: Float) {
    }

    override fun onScroll(dx: Float, dy: Float): Boolean {
        return false
    }

    override fun onZoomLevelChanged(zoomLevel: Int) {
    }

    override fun onLongPress(event: MotionEvent) {
    }

    override fun onScaleChanged(scale: Float) {
    }

    override fun onInterceptTouch(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onMapViewReady() {
        mapFragment.redrawMap()
    }
}
