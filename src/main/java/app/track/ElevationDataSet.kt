/*
 * Builds an elevation profile from a list of points, storing each point's altitude with its
 * cumulative distance along with the total distance, the altitude range and the summed climb and
 * descent. Data enters through load (on the caller's thread), through prepareData (computed on a
 * background dispatcher and delivered on the main dispatcher to a listener), or through
 * initPrecalc with values already computed; appendDataSet joins another set onto the end.
 * computePoints resets the totals it computes and sets the valid flag that hasData reports, and
 * getAltitudeAt interpolates along the stored distances.
 */
package app.track

import android.content.Context
import app.geo.GeoDistance
import com.miberen.mapapp.CM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R

/**
 * Wrapper class for elevation data handling.
 */
class ElevationDataSet {

    /**
     * The elevation data points.
     */
    var points: ArrayList<ElevationPoint>? = null
        private set

    /**
     * Overall distance.
     */
    var totalDistance: Double = 0.toDouble()
        private set

    var minAlt: Double = 0.toDouble()
        private set
    var maxAlt: Double = 0.toDouble()
        private set
    var gain: Double = 0.toDouble()
        private set
    var loss: Double = 0.toDouble()
        private set

    /**
     * appendDataSet adds the running total here before each valid append, so appending sets of 3.0
     * and 2.0 to an empty set adds 0.0 and then 3.0.
     */
    val distances = ArrayList<Double>()

    /**
     * Where does the data come from (right now).
     */
    var source = SRC_NONE

    /**
     * computePoints leaves this false for an empty, single-point or completely flat profile.
     */
    private var valid: Boolean = false

    private val distanceCalc = GeoDistance()

    /**
     * Single elevation point.
     */
    class ElevationPoint {
        // Null for points built from precalculated altitude and distance pairs.
        private val point: GeoPoint2?
        val altitude: Double
        // Mutable because appendDataSet shifts it by the distance already covered.
        var distance: Double

        constructor(point: GeoPoint2, distance: Double) {
            this.point = point
            this.altitude = point.altitude.toDouble()
            this.distance = distance
        }

        constructor(altitude: Double, distance: Double) {
            this.point = null
            this.altitude = altitude
            this.distance = distance
        }
    }

    interface DataSetListener {
        fun onDataReady(dataSet: ElevationDataSet)

        fun onError()
    }

    fun hasData(): Boolean {
        return valid
    }

    /**
     * SRC_NONE and any value without a branch below both fall through to the localized unknown
     * label.
     */
    fun getSourceName(ctx: Context): String {
        if (source != SRC_NONE) {
            if (source == SRC_GPS) {
                return CM.translate("gps")
            } else if (source == SRC_SRTM) {
                return "SRTM/ExampleMaps"
            } else if (source == SRC_IMPORT) {
                return "Import"
            } else if (source == SRC_GH) {
                return "Graphhopper"
            }
        }

        return ctx.getString(R.string.unknown)
    }

    /**
     * Interpolates linearly between the two points that bracket dist. With distances 0, 100, 200
     * and altitudes 10, 20, 40, dist 150 stops the loop at index 2, p0 is at 100, relPos is 0.5
     * and the result is 30.
     */
    fun getAltitudeAt(dist: Double): Double {
        val points = points
        if (points == null || points.isEmpty()) {
            return 0.0
        }

        if (dist == 0.0 && points.isNotEmpty()) {
            return points.first().altitude
        }

        val size = points.size
        if (dist >= totalDistance) {
            return points.last().altitude
        }
        var p1: ElevationPoint? = null

        var idx = 1
        while (idx < size) {
            p1 = points[idx]
            if (p1.distance >= dist) {
                break
            }
            idx++
        }

        val p0 = points[idx - 1]

        val relPos = (dist - p0.distance) / (p1!!.distance - p0.distance)

        return p0.altitude + (p1.altitude - p0.altitude) * relPos
    }

    /**
     * Append another data set to to current data set.
     *
     * @param toAppend The data set to append.
     */
    fun appendDataSet(toAppend: ElevationDataSet) {
        // Appending a set without usable data changes nothing, not even distances.
        if (toAppend.valid) {
            distances.add(totalDistance)
            // For an empty set the range is taken from the appended set, so it is not compared
            // with the starting zeros.
            val wasEmpty = points.isNullOrEmpty()
            if (points == null) points = ArrayList()
            val n = toAppend.points?.size ?: 0
            for (idx in 0..<n) {
                val p = toAppend.points!![idx]
                // The appended set's own point objects are shifted in place and then shared by
                // both sets.
                p.distance = p.distance + totalDistance
                points?.add(p)
            }
            valid = true
            totalDistance += toAppend.totalDistance
            // totalDistance was raised only after the loop, so the offset above used the length
            // before this append.
            minAlt = if (wasEmpty) toAppend.minAlt else kotlin.math.min(minAlt, toAppend.minAlt)
            maxAlt = if (wasEmpty) toAppend.maxAlt else kotlin.math.max(maxAlt, toAppend.maxAlt)
            gain += toAppend.gain
            loss += toAppend.loss
        }
    }

    /**
     * Returns at once; points and the totals are filled in later, before onDataReady is called.
     */
    fun prepareData(gPoints: List<GeoPoint2>, cb: DataSetListener): ElevationDataSet {
        prepareDataAsync(gPoints, cb)
        return this
    }

    /**
     * Altitudes and distances are paired by index, and alts sets the count; the extreme values and
     * the climb and descent are taken as given.
     */
    fun initPrecalc(
        alts: ArrayList<Double>, distances: ArrayList<Double>, overallDist: Double,
        minAlt: Double, maxAlt: Double, gain: Double, loss: Double
    ): ElevationDataSet {
        val points = ArrayList<ElevationPoint>()

        var idx = 0
        val lenAlt = alts.size
        val lenDist = distances.size
        val n = alts.size
        while (idx < n) {
            val alt = alts[idx]
            val dist = distances[idx]
            points.add(ElevationPoint(alt, dist))

            idx++
        }

        // Any altitude at all counts as usable here, unlike the flatness check in computePoints.
        valid = n > 0

        totalDistance = overallDist

        this.points = points

        this.minAlt = minAlt
        this.maxAlt = maxAlt

        this.gain = gain
        this.loss = loss

        return this
    }

    /**
     *
     * @param gPoints Data points to display. No checks applied so far.
     * @return this.
     */
    fun load(gPoints: List<GeoPoint2>, precalcedDistances: ArrayList<Double>? = null): ElevationDataSet {
        points = computePoints(gPoints, precalcedDistances)
        return this
    }

    /**
     * For altitudes 100, 110 and 105 the result has gain 10, loss 5, minAlt 100 and maxAlt 110;
     * distances add up from pair to pair.
     */
    private fun computePoints(
        rawData: List<GeoPoint2>, precalcedDistances: ArrayList<Double>?
    ): ArrayList<ElevationPoint> {
        val result = ArrayList<ElevationPoint>()
        var diff: Double
        var gp0: GeoPoint2? = null
        loss = 0.0
        gain = 0.0
        totalDistance = 0.0
        // lowest possible start value so that negative altitudes are taken as maximum too
        maxAlt = -Double.MAX_VALUE
        minAlt = Double.MAX_VALUE

        var idx = 0

        // Used only when there is one entry per point. Each entry is then read as the cumulative
        // distance, and the first point's distance is still 0.
        val precalcedAvailable = precalcedDistances != null && precalcedDistances.size == rawData.size

        for (point in rawData) {
            val alt = point.altitude.toDouble()
            if (gp0 != null) {
                if (precalcedAvailable) {
                    totalDistance = precalcedDistances!![idx]
                } else {
                    totalDistance += distanceCalc.distance(gp0, point)
                }
                diff = alt - gp0.altitude.toDouble()
                if (diff > 0) {
                    gain += diff
                } else if (diff < 0) {
                    loss -= diff
                }
            }
            maxAlt = kotlin.math.max(maxAlt, alt)
            minAlt = kotlin.math.min(minAlt, alt)

            result.add(ElevationPoint(point, totalDistance))
            gp0 = point
            idx++
        }

        // A single point gives maxAlt equal to minAlt and so counts as invalid.
        valid = !(result.isEmpty() || maxAlt == minAlt || maxAlt == -Double.MAX_VALUE ||
                minAlt == Double.MAX_VALUE)
        return result
    }

    private fun prepareDataAsync(gPoints: List<GeoPoint2>, cb: DataSetListener?) {
        // Results are assigned and the callback runs on the main dispatcher, while computePoints
        // writes the totals from the background thread.
        CoroutineScope(Dispatchers.Main).launch {
            val preparedData = withContext(Dispatchers.Default) {
                computePoints(gPoints, null)
            }
            points = preparedData
            cb?.onDataReady(this@ElevationDataSet)
        }
    }

    /**
     * Values stored in source and matched in getSourceName.
     */
    companion object {
        /**
         * Not set.
         */
        const val SRC_NONE = -1

        /**
         * Data comes from GPS.
         */
        const val SRC_GPS = 1

        /**
         * Data comes from SRTM.
         */
        const val SRC_SRTM = 2

        /**
         * Data was imported.
         */
        const val SRC_IMPORT = 3

        /**
         * Data comes from Graphhopper.
         */
        const val SRC_GH = 4
    }
}
