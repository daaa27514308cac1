/*
 * Returns a subList view of at most limit leading list elements.
 */
package app.geo

fun <T> List<T>.take(limit: Int): List<T> = subList(0, Math.min(size, limit))
