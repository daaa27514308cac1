package kotlin.jvm.internal

private class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {

    /**
     * The internal index of the element to be returned by the next call to `next()`.
     */
    private var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        }
        catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so a failed next() leaves index at array.size and hasNext() keeps
            // returning false.
            index--

            throw NoSuchElementException(e.message)
        }
    }
}
