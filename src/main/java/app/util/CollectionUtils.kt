/*
 * Small collection helpers. The new* factories size hash sets and maps through capacityFor so the
 * expected number of elements fits.
 */
package app.util

fun <T : Any> MutableCollection<T>.addIfNotNull(o: T?) {
    if (o != null) add(o)
}

/**
 * Example: 12 gives 12 + 4 + 1 = 17, and sizes below 3 get 3. The extra third leaves room for the
 * hash table's load factor.
 */
private fun capacityFor(size: Int): Int = if (size < 3) 3 else size + size / 3 + 1

fun <T> ArrayList<T>.toCompactList(): List<T> = when (size) {
    0 -> emptyList()
    1 -> listOf(this[0])
    else -> {
        // With two or more elements, the same ArrayList is trimmed and returned, so later changes
        // to it show through.
        trimToSize()
        this
    }
}

fun <K> Iterable<K>.associateWithIndex(): Map<K, Int> {
    val map = mutableMapOf<K, Int>()
    var i = 0
    // A repeated key keeps its last index: [a, b, a] gives {a=2, b=1}.
    forEach { k ->
        map[k] = i
        i++
    }
    return map
}

fun <E> newHashSet(size: Int) = HashSet<E>(capacityFor(size))

fun <E> newLinkedHashSet(size: Int) = LinkedHashSet<E>(capacityFor(size))

fun <K, V> newHashMap(size: Int) = HashMap<K, V>(capacityFor(size))
