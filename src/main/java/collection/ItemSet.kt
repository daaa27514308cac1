package collection

/**
 * A list that holds each item once, where "the same item" is decided by an [EqualityCallback]
 * (for instance by database id) rather than by equals(). Adding an item that matches one already
 * held keeps the one first added; removing removes the held match.
 */
class ItemSet<T>(private val equality: EqualityCallback<in T>) : ArrayList<T>() {

    interface EqualityCallback<T> {
        fun areItemsTheSame(o0: T, o1: T): Boolean
    }

    constructor(items: Collection<T>, equality: EqualityCallback<in T>) : this(equality) {
        addAll(items)
    }

    private fun indexOfSame(element: T) = indexOfFirst { equality.areItemsTheSame(it, element) }

    override fun add(element: T): Boolean = if (indexOfSame(element) >= 0) false else super.add(element)

    override fun addAll(elements: Collection<T>): Boolean {
        var changed = false
        for (e in elements) if (add(e)) changed = true
        return changed
    }

    override fun remove(element: T): Boolean {
        val i = indexOfSame(element)
        if (i < 0) return false
        removeAt(i)
        return true
    }

    override fun contains(element: T): Boolean = indexOfSame(element) >= 0

    fun <R> mapItems(transform: (T) -> R): List<R> = map(transform)
}
