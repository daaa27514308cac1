package util

/**
 * Small helpers to build and reorder lists.
 */
object CollectionUtils {

    fun <T> arrayListOf(vararg elements: T): ArrayList<T> = ArrayList(elements.asList())

    fun <T> newArrayList(vararg elements: T): ArrayList<T> = ArrayList(elements.asList())

    fun <T> listOfArray(vararg elements: T): List<T> = elements.toList()

    /**
     * The first element; throws [NoSuchElementException] for an empty collection.
     */
    fun <T> first(items: Collection<T>): T = items.first()

    /**
     * Reverses the list in place.
     */
    fun <T> reverse(list: MutableList<T>) {
        list.reverse()
    }
}
