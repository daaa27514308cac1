/*
 * Combines the boxes of its SegmentInfo entries into one box, copying in the first entry's box and
 * unioning in the later ones.
 */
package app.track

import java.util.ArrayList

class TrackBoundsBuilder(private val trackId: Long) {
  val segments = ArrayList<SegmentInfo>()
  private val bounds = BoundingBox()
  private var dirty = false
  fun getBounds(): BoundingBox {
    if (!dirty) {
      var segmentNumber = 0
      for (segmentInfo in segments) {
        if (segmentNumber == 0) {
          bounds.copyFrom(segmentInfo.bbox)
        }
        else {
          bounds.union(segmentInfo.bbox)
        }
        segmentNumber++
      }
    }
    // The same instance is returned on every call, so callers see later rebuilds.
    return bounds
  }
}
