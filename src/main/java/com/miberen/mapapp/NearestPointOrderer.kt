package com.miberen.mapapp

import app.geo.GeoDistance
import app.track.GeoPoint
import java.util.ArrayList

/**
 * Sorts/orders a list of GeoPoints based on the distance between the points.
 *
 * It takes the first in the list as the one where the "way starts, but vice versa" as well.
 */
class NearestPointOrderer {

    private val unvisited: ArrayList<GeoPoint> = ArrayList()
    private val startList: ArrayList<GeoPoint> = ArrayList()
    private val endList: ArrayList<GeoPoint> = ArrayList()
    private val distanceCalc = GeoDistance()

    private fun nearestPoint(p: GeoPoint): GeoPoint? {
        var nearestP: GeoPoint? = null
        var dBest = Double.MAX_VALUE
        for (tpX in this.unvisited) {
            val dX = distanceCalc.distance(tpX, p)
            if (dX < dBest) {
                dBest = dX
                nearestP = tpX
            }
        }

        return nearestP
    }

    /**
     * Tries to find the order of points in the list that result in the shortest way from first to last.
     */
    fun orderPoints(srcList: ArrayList<GeoPoint>?): ArrayList<GeoPoint> {
        // Two points or fewer are already in their only order. The input list itself is returned,
        // not a copy.
        if (srcList != null && srcList.size <= 2) {
            return srcList
        }

        val maxIndex = srcList!!.size - 1

        startList.clear()
        endList.clear()
        unvisited.clear()
        startList.add(srcList[0])
        endList.add(srcList[maxIndex])

        for (i in 1 until maxIndex) {
            unvisited.add(srcList[i])
        }

        // Greedy ordering from both ends. Each pass appends the point nearest the current start
        // tail, then prepends the point nearest the current end head. Example: with 5 points, the
        // 3 inner points go start, end, start.
        while (unvisited.size > 0) {
            // unvisited is non-empty here, so a point is found as long as its distance is below
            // Double.MAX_VALUE.
            val end = nearestPoint(startList[startList.size - 1])!!
            startList.add(end)
            unvisited.remove(end)
            if (unvisited.size <= 0) {
                break
            }
            val start = nearestPoint(endList[0])!!
            // Inserting at index 0 keeps endList[0] as the open end, and the fixed last point
            // stays at the tail.
            endList.add(0, start)
            unvisited.remove(start)
        }

        startList.addAll(endList)

        return ArrayList(startList)
    }
}
