package com.miberen.mapapp

/**
 * Very simple class to compute ETA til specified target.
 */
class EtaCalculator(startTimeTrackMS: Long? = null) {

    /**
     * -1 marks that no ETA has been computed.
     */
    private var etaMs: Long = -1L

    private fun computeEtaMillis(): Long {
        if (etaMs == -1L) return etaMs

        val nowMs = System.currentTimeMillis()
        // etaMs is added as a Long; a sum beyond Long.MAX_VALUE is held at Long.MAX_VALUE.
        return if (etaMs > Long.MAX_VALUE - nowMs) Long.MAX_VALUE else nowMs + etaMs
    }

    /**
     * Compute the ETA with the given parameters.
     *
     * @param distToTarget The distance to the target in meters.
     * @param speedInMs The current speed in meters/second.
     * @param remainingAscent The remaining altitude gain in meters.
     * @param etaInfoReuse An optional [LocationFix] to reuse.
     * @return The [LocationFix] for the ETA. Will be reused if passed as a parameter an will be populated with info from the current ETA computation.
     */
    fun computeEta(distToTarget: Float, speedInMs: Float, remainingAscent: Float, etaInfoReuse: LocationFix?): LocationFix {

        val etaInfo = etaInfoReuse ?: LocationFix()

        // This simpleminded approach only takes the remaining distance and speed into account
        val calcRemainSecs = distToTarget / speedInMs
        etaMs = (calcRemainSecs * 1000.0).toLong()

        // if there is a remaining ascent, add one hour per 600 m of it
        if (remainingAscent > 0f) {
            // For example, 300 m of ascent adds 0.5 h, or 1800000 ms.
            etaMs += (remainingAscent / 600.0 * 60.0 * 60.0 * 1000).toLong()
        }

        // The ETA is counted from now, not from the track's start time.
        etaInfo.time = computeEtaMillis()
        etaInfo.elapsedTime = etaMs
        etaInfo.accuracy = LocationFix.Accuracy.NORMAL

        return etaInfo
    }
}
