package app.geo

object BitFlags {

    /**
     * Check if bitset contains the flag n
     */
    fun hasFlag(bitset: Int, n: Int): Boolean {
        // This is true if any bit of n is set, not only when all of them are.
        return (bitset and n) > 0
    }

    /**
     * Add the flag `n` to the bitset.
     *
     * @return New bitset with flag added.
     */
    fun addFlag(bitset: Int, n: Int): Int {
        return bitset or n
    }
}
