package app.geo

/**
 * A comparator made of a chain of comparators: items are compared by the first one, and each
 * further one decides only between items the ones before it found equal.
 */
open class ItemComparator<T> : Comparator<T> {

    private val comparators = ArrayList<Comparator<in T>>()

    fun add(comparator: Comparator<in T>): ItemComparator<T> {
        comparators.add(comparator)
        return this
    }

    override fun compare(o1: T, o2: T): Int {
        for (c in comparators) {
            val r = c.compare(o1, o2)
            if (r != 0) return r
        }
        return 0
    }
}
