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

  fun init(context: Context, cacheRoot: File, tileLayer: TiledMapLayer, tileCallback: TileMapViewCallback, centerLat: Double,
           centerLon: Double, zoomLevel: Int)

  fun shutdown()

  fun getZoomLevel(): Int
  fun setMapCenter(center: GeoPoint2)
  /**
   * The default argument is evaluated on every call, so omitting reuse allocates a new GeoPoint
   * each time.
   */
  fun getMapCenter(reuse: GeoPoint = GeoPoint()): GeoPoint
  fun refresh()
  fun invalidate()
  fun centerAt(lat: Double, lon: Double)

  fun setDoDraw(doDraw: Boolean)
  fun bringOverlayToFront(overlay: MapOverlay)
  fun addOverlayAtLayer(overlay: MapOverlay, layer: OverlayLayer)
  fun hasOverlay(overlay: MapOverlay): Boolean
  fun removeOverlay(overlay: MapOverlay)
  fun getMapOverlays(): List<MapOverlay>
  fun getViewOverlays(): List<MapOverlay>
  fun setTiledMapLayer(layer: TiledMapLayer)
  fun getTiledMapLayer(): TiledMapLayer
  fun getTiledOverlay(): TiledMapLayer

  fun isMapReady(): Boolean
  fun isZoomLevelSupported(zl: Int): Boolean
  fun isAnimating(): Boolean
  /**
   * As with getMapCenter, omitting reuse allocates a new BoundingBox per call.
   */
  fun getVisibleBoundingBox(reuse: BoundingBox = BoundingBox()): BoundingBox
  fun countTilesIn(bbox: BoundingBox): Int
  fun resetTiles()
  /**
   * Without offsets and the animated flag, the map moves to the point with animation.
   */
  fun moveMap(lat: Double, lon: Double, offX: Float = 0f, offY: Float = 0f, animated: Boolean = true): Boolean
  fun screenToMapPoint(screenX: Float, screenY: Float, reuse: GeoPoint): GeoPoint
  fun geoToPixel(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint
  fun locationToPixel(location: Location, reuse: FloatPoint): FloatPoint
  fun latLonToPixel(lat: Double, lon: Double, reuse: FloatPoint, mapPointsUsingCurrentTileMatrix: Boolean): FloatPoint
  fun measureBetween(lat0: Double, lon0: Double, lat1: Double, lon1: Double, reuse0: FloatPoint, reuse1: FloatPoint,
                     keepOrder: Boolean): Boolean

  fun recycle()
  fun clipToRect(rect: Rect)
  fun drawBitmapOverlay(bitmap: Bitmap, x: Int, y: Int, rotation: Float, overlayClasses: List<Class<out MapOverlay>>)

  fun getOverZoomFactor(): Float
  fun getBaseScale(): Float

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
  fun getZoomLevelAdjustedToESPGS3857(): Int

  /**
   * Returns the current map rotation.
   */
  fun getMapRotation(): Float

  /**
   * @return The current heading.
   */
  fun getHeading(): Float

  fun getPendingRequestsCount(): Int

  /**
   * @return The map scale in meter per pixel.
   */
  fun getMetersPerPixel(): Double

  fun getUniqueTileZoomLevel(): Int
}
