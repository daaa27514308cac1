package com.miberen.mapapp

import android.content.Context
import app.geo.GeodesicCalculator
import app.geo.LineOffsets
import app.geo2.CircleObject
import app.geo2.PolygonShape
import app.geo2.Shape
import app.track.GeoPoint

/**
 * Builds a polygon around the points of a section, using an offset point on each side of every point,
 * or a circle if the section holds a single point.
 */
class RoutePolylineFactory(private val ctx: Context) {

    private val geoCalc = GeodesicCalculator.VincentyCalculator()
    private val destinationCalc: LineOffsets = LineOffsets()

    fun buildOverlay(points: ArrayList<GeoPoint>, startIndex: Int, endIndex: Int): Shape<*> {
        // A single point becomes a circle of radius 15.0 around it.
        if (startIndex == endIndex) {
            return CircleObject(ctx, allocateId(), points[startIndex], 15.0)
        }

        // Only indices below endIndex use the following point. For example, with endIndex 5,
        // only index 5 uses itself as the next point.
        val start2EndTrim1 = endIndex

        val leftPoints = ArrayList<GeoPoint>()
        val rightPoints = ArrayList<GeoPoint>()

        val po = PolygonShape(ctx, allocateId())

        // If startIndex is greater than endIndex, no side points are added and the polygon stays
        // empty.
        if (startIndex <= endIndex) {
            for (i in startIndex..endIndex) {
                var upcomingInPath = points[i]
                if (i < start2EndTrim1) {
                    upcomingInPath = points[i + 1]
                }
                var prevInPath = points[i]
                // At index 0 the previous point is the current one.
                if (i > 0) {
                    prevInPath = points[i - 1]
                }

                val cur = points[i]

                val prevToCur = geoCalc.inverseOf(prevInPath, cur)
                val curToNext = geoCalc.inverseOf(cur, upcomingInPath)

                val middleAngle = (prevToCur.finalBearing + curToNext.initialBearing) / 2.0

                // Adding 90 turns the averaged bearing perpendicular to the path. Side points are
                // placed 15.0 to each side.
                val angle = middleAngle + 90
                val resultPoints = destinationCalc.sidePoints(cur, 15.0, angle)

                leftPoints.add(resultPoints.p0)
                rightPoints.add(resultPoints.p1)

            }
        }

        // The right side is reversed so the outline runs down the left side and back up the right
        // without crossing.
        rightPoints.reverse()

        leftPoints.addAll(rightPoints)

        leftPoints.forEach { point ->
            po.addPoint(point)
        }

        return po
    }

    companion object {
        private var counter: Long = 0L

        /**
         * The counter is shared by all factories. It returns the current value and then increments
         * it, so the first id is 0.
         */
        fun allocateId(): Long {
            val tmp = counter
            counter++

            return tmp
        }
    }


}
