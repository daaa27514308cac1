/*
 * Collection helpers: plus merges a second collection into an order-keeping set, and filterScopes
 * copies the non-null, non-NONE renderers into an ElevationRepository.
 */
package collections

import app.util.ElevationRepository
import scopes.DistanceRenderer

/**
 * An empty col returns the receiver, even when it is null, and a null receiver returns col itself.
 * Any other receiver is copied into a new LinkedHashSet, which drops duplicates: [a, b, a] plus
 * [c] gives [a, b, c].
 */
fun <T> Collection<T>?.plus(col: Collection<T>): Collection<T>? {
    if (col.isEmpty()) return this
    return if (this == null) col
    else if (this is LinkedHashSet<*>) {
        // an existing LinkedHashSet is extended in place
        @Suppress("UNCHECKED_CAST")
        (this as LinkedHashSet<T>).addAll(col)
        this
    } else {
        val original = LinkedHashSet(this)
        original.addAll(col)
        original
    }
}

/**
 * The kept elements are passed to add in iteration order.
 */
fun Iterable<DistanceRenderer?>.filterScopes(): ElevationRepository<DistanceRenderer> {
    val result = ElevationRepository<DistanceRenderer>()

    for (element in this)
        if (element != null
            && element != DistanceRenderer.NONE
        ) result.add(element)

    return result
}
