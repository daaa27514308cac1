package util

/**
 * Small helpers for primitive arrays.
 */
object ArrayUtils {

    /**
     * The first element; throws [NoSuchElementException] for an empty array.
     */
    fun first(items: LongArray): Long = items.first()
}
