/*
 * Computes statistics for one segment of a Track, or for all of them, by building a TrackSegment
 * statistics object per segment and adding its totals into the inherited fields. The per-segment
 * objects are kept in segmentStats. Point, accuracy and distance lists are merged into private
 * lists only when more than one segment is processed. With a single segment, the overriding
 * getters return that segment's own lists instead.
 */
package app.track

import android.graphics.PointF
import java.util.ArrayList

class MultiSegmentStats(track: Track, segment: Int, config: TrackStatistics.Options): TrackStatistics() {
  val segmentStats = ArrayList<TrackSegment>()
  private val trackPoints = ArrayList<TrackPoint>()
  private val mergedAccuracyPoints = ArrayList<PointF>()
  private val mergedPoints = ArrayList<PointF>()
  private val mergedDistances = ArrayList<Double>()

  constructor(track: Track, config: TrackStatistics.Options = TrackStatistics.Options()): this (track, -1, config)

  init {
    // A segment of -1 selects every segment; any other value is used as an index and must be in
    // range.
    val segments = if (segment == -1) track.segments else arrayListOf(track.segments[segment])
    val numberOfSegments = segments.size
    for (segmentNumber in 0 until numberOfSegments) {
      val segment = segments[segmentNumber]
      val trackPoints = segment.points
      // Each segment receives the distance summed over the earlier segments.
      val segmentStats = TrackSegment(trackPoints, distance, config)
      count += trackPoints?.size ?: 0
      distance += segmentStats.distance
      accuracy = Math.max(accuracy, segmentStats.accuracy)
      duration += segmentStats.duration
      if (segmentNumber == 0) {
        // Start time comes from the first segment only, while end time is the largest one seen.
        startTime = segmentStats.startTime
      }
      endTime = Math.max(endTime, segmentStats.endTime)
      // Divides distance by duration/1000. For example, 1500 over a duration of 300000 gives
      // 5.0. A duration of 0 gives 0.0.
      speed = if (duration > 0L) distance / (duration / 1000.0) else 0.0
      this.segmentStats.add(segmentStats)
      if (numberOfSegments > 1) {
        if (trackPoints != null) {
          this.trackPoints.addAll(trackPoints)
        }
        if (config.collectDistanceToAccuracyPoints) {
          mergedAccuracyPoints.addAll(segmentStats.accuracyPoints)
        }
        if (config.collectDistanceToSpeedPoints) {
          mergedPoints.addAll(segmentStats.points)
        }
        if (config.cacheIndex2Distance) {
          mergedDistances.addAll(segmentStats.distances)
        }
      }
    }
  }

  override val distances: ArrayList<Double>
    get() = if (segmentStats.size == 1) segmentStats.first().distances else mergedDistances

  override val accuracyPoints: ArrayList<PointF>
    get() = if (segmentStats.size == 1) segmentStats.first().accuracyPoints else mergedAccuracyPoints

  override val points: ArrayList<PointF>
    get() = if (segmentStats.size == 1) segmentStats.first().points else mergedPoints

  /**
   * With one segment the private trackPoints list is never filled, so it is an empty fallback when
   * segmentPoints is null.
   */
  val trackPoints2: ArrayList<TrackPoint>
    get() = if (segmentStats.size == 1) segmentStats.first().segmentPoints ?: trackPoints else trackPoints
}
