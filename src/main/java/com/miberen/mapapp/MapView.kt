package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Location
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import java.io.File

/**
 * The common interface of the map views for interacting with the map.
 */
interface MapView {

  fun init(context: Context, cacheRoot: File, tileLayer: TiledMapLayer?, tileCallback: TileMapViewCallback, centerLat: Double,
           centerLon: Double, zoomLevel: Int)

  /**
   * Redraws the map with its overlays.
   */
  fun redrawWithOverlays()

  val zoomLevel: Int
  fun setMapCenter(center: GeoPoint2)
  fun setMapCenter(lat: Double, lon: Double)
  /**
   * The default argument is evaluated on every call, so omitting reuse allocates a new GeoPoint
   * each time.
   */
  fun getMapCenter(reuse: GeoPoint = GeoPoint()): GeoPoint
  fun refresh()
  fun redraw()
  fun invalidate()
  fun centerAt(lat: Double, lon: Double)

  fun setDoDraw(doDraw: Boolean)
  fun bringOverlayToFront(overlay: MapOverlay)
  fun addOverlayAtLayer(overlay: MapOverlay, layer: OverlayLayer?)
  fun addMapOverlay(overlay: MapOverlay)
  fun addOverlay(overlay: MapOverlay)
  fun hasOverlay(overlay: MapOverlay): Boolean
  fun removeOverlay(overlay: MapOverlay): Boolean
  val mapOverlays: List<MapOverlay>
  val viewOverlays: List<MapOverlay>
  fun setTiledMapLayer(layer: TiledMapLayer)
  val tiledMapLayer: TiledMapLayer?
  var tiledOverlay: TiledMapLayer?

  fun isMapReady(): Boolean
  /**
   * Sets the zoom level when the layer supports it; true if the level changed.
   */
  fun setZoomLevelIfSupported(zl: Int): Boolean
  /**
   * Zoom to the level, animated where the view animates zooming.
   */
  fun zoomTo(zoomLevel: Int): Boolean
  fun isAnimating(): Boolean
  val isFetching: Boolean
  /**
   * As with getMapCenter, omitting reuse allocates a new BoundingBox per call.
   */
  fun getVisibleBoundingBox(reuse: BoundingBox = BoundingBox()): BoundingBox
  /**
   * The zoom level at which the bounding box fills the view.
   */
  fun getZoomLevelToFit(bbox: BoundingBox): Int
  fun resetTiles()
  fun cancelPendingRequests()
  /**
   * Without offsets and the animated flag, the map moves to the point with animation.
   */
  fun moveMap(lat: Double, lon: Double, offX: Float = 0f, offY: Float = 0f, animated: Boolean = true): Boolean
  fun screenToMapPoint(screenX: Float, screenY: Float, reuse: GeoPoint?): GeoPoint?
  fun geoToPixel(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint?
  fun locationToPixel(location: Location, reuse: FloatPoint): FloatPoint?
  fun latLonToPixel(lat: Double, lon: Double, reuse: FloatPoint, mapPointsUsingCurrentTileMatrix: Boolean): FloatPoint?
  fun measureBetween(lat0: Double, lon0: Double, lat1: Double, lon1: Double, reuse0: FloatPoint, reuse1: FloatPoint,
                     keepOrder: Boolean): Boolean

  fun recycle()
  /**
   * Writes the view's bounds into the rect.
   */
  fun clipToRect(rect: Rect)
  /**
   * Draws the map around the point (x, y) with the given scale into the bitmap.
   */
  fun drawBitmapOverlay(bitmap: Bitmap, x: Int, y: Int, scale: Float, overlayClasses: List<Class<out MapOverlay>>?)

  val overZoomFactor: Float
  val baseScale: Float

  /**
   * z-layering constants
   */
  enum class OverlayLayer {
    /**
     * Declaration order sets the ordinals: GROUND is 0 and TOPMOST is 1.
     */
    GROUND,
    TOPMOST
  }

  /**
   * Returns the zoom level of the current layer adjusted to EPSG:3857.
   */
  val zoomLevelAdjustedToESPGS3857: Int

  /**
   * Returns the current map rotation.
   */
  val mapRotation: Float

  /**
   * @return The current heading.
   */
  val heading: Float

  val pendingRequestsCount: Int

  /**
   * @return The map scale in meter per pixel.
   */
  val metersPerPixel: Double

  val uniqueTileZoomLevel: Int
}
