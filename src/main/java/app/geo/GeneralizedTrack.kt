/*
 * Precomputes simplified copies of a track at four tolerances so that drawing can pick a point
 * list by zoom. prepare or prepareTrack copies the input into the detail list on a background
 * thread. buildLevels then simplifies it in steps, each level from the one before, and prepends
 * the levels of an optional previous track. When done, isReady is set and the listener is called
 * from that thread. pointsForZoom then returns one of the lists.
 */
package app.geo

import app.track.BoundingBox
import app.track.GeoPoint
import app.track.TrackPoint
import kotlin.math.ceil

/**
 * The previous track's finished levels are placed before this track's levels. Setting
 * generalizeLast to true stops pointsForZoom from ever returning the raw detail points.
 */
class GeneralizedTrack(private val previous: GeneralizedTrack? = null, private val generalizeLast: Boolean = false) {

    interface Listener {
        /**
         *
         * @param track The generalized track.
         */
        fun onReady(track: GeneralizedTrack)
    }

    /**
     * pointsForZoom hands out these lists themselves, so a later prepare clears and refills lists
     * that callers still hold.
     */
    private val detailPoints = ArrayList<GeoPoint>()
    private val fullPoints = ArrayList<GeoPoint>()
    private val mediumPoints = ArrayList<GeoPoint>()
    private val coarsePoints = ArrayList<GeoPoint>()
    private val coarsestPoints = ArrayList<GeoPoint>()

    var firstPoint: GeoPoint? = null
        private set
    var lastPoint: GeoPoint? = null
        private set

    var bounds: BoundingBox? = null
        private set

    var isReady = false
        private set

    private var worker: Thread? = null

    private var busy = false

    private fun buildLevels(list: ArrayList<GeoPoint>) {

        bounds = BoundingBox.FACTORY.fromPoints(list)

        val pathSimplifier = PathSimplifier(PathSimplifier.PointOps.VectorOps(), GeoPoint(0.0, 0.0))

        fullPoints.clear()
        // Each level is simplified from the previous level, not from the raw list, with a
        // tolerance ten times larger.
        fullPoints.addAll(pathSimplifier.simplify(10f, list))

        mediumPoints.clear()
        mediumPoints.addAll(pathSimplifier.simplify(100f, fullPoints))

        coarsePoints.clear()
        coarsePoints.addAll(pathSimplifier.simplify(1000f, mediumPoints))

        coarsestPoints.clear()
        coarsestPoints.addAll(pathSimplifier.simplify(10000f, coarsePoints))

        // The previous track's lists are inserted at index 0 so its points come first.
        // Simplification above ran on the new points only. bounds is combined with the previous
        // bounds through union.
        previous?.let { prev ->
            detailPoints.addAll(0, prev.detailPoints)
            fullPoints.addAll(0, prev.fullPoints)
            mediumPoints.addAll(0, prev.mediumPoints)
            coarsePoints.addAll(0, prev.coarsePoints)
            coarsestPoints.addAll(0, prev.coarsestPoints)

            bounds?.union(prev.bounds)
        }

        // list is the same object as detailPoints, so it now holds the previous track's points
        // too. firstPoint is therefore the start of the combined track and lastPoint its newest
        // point. On empty input both stay unchanged.
        if (list.isNotEmpty()) {
            firstPoint = list.first()
            lastPoint = list.last()
        }
    }

    /**
     * Get the points array for the given zoom level.
     *
     *  @param zoom The zoom level.
     */
    fun pointsForZoom(zoom: Int, scale : Float): ArrayList<GeoPoint> {
        // The scale is rounded up and added to the zoom. For example, zoom 10 with scale 1.5 gives
        // 12, which yields fullPoints. Zoom 16 with scale 0.5 gives 17, which yields detailPoints
        // unless generalizeLast is set.
        val roughZoom : Int = zoom + ceil(scale).toInt()
        return when {
            roughZoom < 6 -> coarsestPoints
            roughZoom < 9 -> coarsePoints
            roughZoom < 12 -> mediumPoints
            !generalizeLast && roughZoom >= 17 -> detailPoints
            else -> fullPoints
        }
    }


    /**
     * Generalizes the points given by processing them in a worker thread.
     */
    fun prepare(gPoints: List<GeoPoint>, callback: Listener) {
        // busy is set before the thread starts and cleared inside it. A call made while work runs
        // returns without ever calling its listener. The isAlive check also catches a thread that
        // has cleared busy but not yet finished.
        if (busy) {
            return
        } else if (null != worker && worker!!.isAlive) {
            return
        }

        busy = true

        worker = Thread {
            detailPoints.clear()
            detailPoints.addAll(gPoints)

            buildLevels(detailPoints)

            busy = false
            isReady = true
            // The listener runs on the worker thread, not on the caller's thread.
            callback.onReady(this@GeneralizedTrack)

        }
        worker!!.start()
    }

    /**
     * Generalizes the points given by processing them in a worker thread.
     */
    fun prepareTrack(trackPoints: ArrayList<TrackPoint>, callback: Listener) {
        if (busy) {
            return
        } else if (null != worker && worker!!.isAlive) {
            return
        }

        busy = true

        worker = Thread {
            detailPoints.clear()

            for (tp in trackPoints) {
                // Only each track point's vector is kept for simplification.
                detailPoints.add((tp.vector))
            }

            buildLevels(detailPoints)

            busy = false
            isReady = true
            callback.onReady(this@GeneralizedTrack)
        }
        worker!!.start()
    }
}
