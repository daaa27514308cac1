package app.geo

/**
 * Finds the mean of a set of angles.
 */
class CircularMeanFilter(private val size: Int) {

    /* sliding window buffer */
    private val window = Array(size, { Array(1, { FloatArray(2) }) })

    /* sliding sums */
    private val sum = Array(1, { FloatArray(2) })

    /* count of insertions mod size */
    private var index = 0
    private var filled = 0

    init {
        //Initialize sliding sums
        sum[0][0] = 0f
        sum[0][1] = 0f
    }

    /* return the mean of the numbers so far */
    fun addAngle(angle: Float): Float {
        // Once the window is full, the oldest vector, which is about to be overwritten at index,
        // leaves the sums so they cover only the last size angles.
        if (filled == size) {
            sum[0][0] = sum[0][0] - window[index][0][0]
            sum[0][1] = sum[0][1] - window[index][0][1]
        } else {
            //Update the fill number
            filled++
        }

        // Angles are summed as unit vectors so wrap-around averages correctly: 350° and 10° give
        // sums (1.97, 0), mean 0° rather than 180°.
        window[index][0][0] = Math.cos(Math.toRadians(angle.toDouble())).toFloat()
        window[index][0][1] = Math.sin(Math.toRadians(angle.toDouble())).toFloat()

        sum[0][0] = sum[0][0] + window[index][0][0]
        sum[0][1] = sum[0][1] + window[index][0][1]

        val newY = sum[0][1]
        // index wraps to 0, always pointing at the oldest entry.
        index += 1
        index %= size

        // Result is in degrees, from -180 to 180.
        return Math.toDegrees(Math.atan2(newY.toDouble(), sum[0][0].toDouble())).toFloat()
    }
}
