/*
 * Models a track as a list of segments of points, with bounding boxes cached for each segment and
 * for the whole track. Changing a segment's points sets its dirty flag. Both that segment's own
 * box and the track's combined box check this flag before reusing a cached box. getBoundingBox
 * asks each segment for its box, which clears that segment's flag as a side effect.
 */
package app.track

import java.util.ArrayList

class Track {
  class TrackSegment {
    var name: String? = null
    var points: ArrayList<TrackPoint>? = ArrayList()
      set(value) {
        field = value
        dirty = true
      }

    private var bbox: BoundingBox? = null
    /**
     * Internal so that Track can see pending point changes; only the segment itself sets or clears
     * it.
     */
    internal var dirty = false
      private set

    /**
     * If points is null the point is dropped, but the flag is still set.
     */
    fun addPoint(trackPoint: TrackPoint) {
      points?.add(trackPoint)
      dirty = true
    }

    fun getBbox(): BoundingBox? {
      val points = points
      if (points == null || points.size < 2) return null
      synchronized(points) {
        if (bbox == null || dirty) {
          bbox = BoundingBox.FACTORY.fromPoints(points)
          dirty = false
        }
        return bbox
      }
    }

    companion object
  }

  var trackInfo: Route2? = null
  val segments = ArrayList<TrackSegment>()

  private var boundingBox: BoundingBox? = null
  private var dirty = false

  constructor()
  constructor(trackInfo: Route2) {
    this.trackInfo = trackInfo
  }

  fun addSegment(trackSegment: TrackSegment) {
    segments.add(trackSegment)
    dirty = true
  }

  /**
   * Segments whose points are null or hold fewer than two entries are gathered first and removed
   * afterwards, so the list is not changed while it is being indexed.
   */
  fun removeShortSegments() {
    synchronized(segments) {
      val numSegments = segments.size
      val empty = ArrayList<TrackSegment>()
      for (i in 0 until numSegments) {
        val segment = segments[i]
        if (segment.points == null || segment.points!!.size < 2)
          empty.add(segment)
      }
      for (segment in empty)
        segments.remove(segment)
    }
  }

  /**
   * Returns null when there are no segments or no segment has a box. The box is rebuilt after a
   * segment was added or a segment's points changed.
   */
  fun getBoundingBox(): BoundingBox? {
    synchronized(segments) {
      if (segments.size == 0) return null
      if (boundingBox == null || dirty || segments.any { it.dirty }) {
        val numSegments = segments.size
        var bbox: BoundingBox? = null
        var segment = 0
        while (segment < numSegments) {
          if (segments[segment].getBbox() != null) {
            // The first non-null segment box seeds a new BoundingBox, and the loop below unions
            // each later non-null box into it. For example, segment boxes null, A, B give new(A)
            // united with B.
            bbox = BoundingBox(segments[segment].getBbox()!!)
            segment++
            break
          }
          segment++
        }
        while (segment < numSegments) {
          val segmentBbox = segments[segment++].getBbox()
          if (segmentBbox != null)
            bbox!!.union(segmentBbox)
        }
        boundingBox = bbox
        dirty = false
      }
      return boundingBox
    }
  }

  fun hasSegments(): Boolean {
    return segments.isNotEmpty()
  }

  val pointCount: Int
    get() {
      var count = 0
      for (segment in segments) {
        val points = segment.points
        count += points?.size ?: 0
      }
      return count
    }

  val segmentCount: Int
    get() = segments.size
}
