/*
 * Polls the map every 250 ms on the main thread. It writes the coordinates under the crosshair
 * overlay, or of the map center when the overlay is not initialized, into a TextView. start posts
 * the first message and each handled message schedules the next, so the loop runs until stop
 * removes the pending one. The text is reformatted only when the position changed since the
 * previous tick.
 */
package raltevan

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MapView
import app.overlay.CrosshairOverlay
import app.track.GeoPoint

internal class CoordinateUpdater(
    private val mapView: MapView?,
    private val addWaypointOverlay: CrosshairOverlay,
    private var coordProvider: CoordFormatter?,
    private val coordTV: TextView?
) : Handler(Looper.getMainLooper()) {

    /**
     * Compared with currentPosition on each tick; reset to 0,0 by updateCoordProvider so the next
     * tick redraws in the new format.
     */
    private val lastPosition = GeoPoint(0.0, 0.0)
    private val currentPosition = GeoPoint(0.0, 0.0)
    private val screenPoint = Point()

    /**
     * Switches to another coordinate format. The last position is reset so the text gets refreshed.
     */
    fun updateCoordProvider(coordProv: CoordFormatter) {
        // Stopping first means the start below leaves a single update message in the queue.
        stop()
        coordProvider = coordProv
        lastPosition.set(0.0, 0.0)
        start()
    }

    fun start() {
        sendMessage(obtainMessage(FLAG_UPDATE_COORDS))
    }

    fun stop() {
        removeMessages(FLAG_UPDATE_COORDS)
    }

    override fun handleMessage(msg: Message) {
        // If either view is null, the message is dropped without rescheduling, which ends the
        // loop.
        if (mapView == null || coordTV == null) {
            return
        }
        if ((msg.what and FLAG_UPDATE_COORDS) == FLAG_UPDATE_COORDS) {
            if (addWaypointOverlay.isInitialized) {
                addWaypointOverlay.getCenter(screenPoint)
                mapView.screenToMapPoint(
                    screenPoint.x.toFloat(),
                    screenPoint.y.toFloat(),
                    currentPosition
                )
            } else
                mapView.getMapCenter(currentPosition)

            val curLat = currentPosition.latitude
            val lastLat = lastPosition.latitude
            val curLon = currentPosition.longitude
            val lastLon = lastPosition.longitude
            // Example: last 47.0,8.5 and current 47.1,8.5 differ in latitude, so the text is
            // redrawn; an unmoved map skips formatting.
            if (curLat != lastLat || curLon != lastLon) {
                coordTV.text = coordProvider?.toString(curLat, curLon)
                lastPosition.set(currentPosition)
            }
            sendEmptyMessageDelayed(FLAG_UPDATE_COORDS, 250)
        }
    }

    companion object {
        private const val FLAG_UPDATE_COORDS = 1
    }
}
