package app.geo

/**
 * A pool of reusable objects: [obtain] hands out a free object (creating one when none is free)
 * and [releaseAll] makes every object handed out free again.
 */
class ObjectPool<T>(private val factory: Factory<T>) {

    fun interface Factory<T> {
        fun create(): T
    }

    private val items = ArrayList<T>()
    private var used = 0

    fun obtain(): T {
        if (used == items.size) items.add(factory.create())
        return items[used++]
    }

    fun releaseAll() {
        used = 0
    }
}
