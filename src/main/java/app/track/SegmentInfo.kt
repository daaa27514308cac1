/*
 * Bundles one segment's number, bounding box and points under a track id.
 */
package app.track

import java.util.ArrayList

class SegmentInfo(private val trackId: Long, val segment: Int, val bbox: BoundingBox,
                  val fdPoints: ArrayList<GeoPoint>)
