package app.util.mapentries

import kotlin.collections.AbstractMutableSet as BaseSet

/**
 * Base set of map entries; membership checks and removals are delegated to the subclass.
 */
abstract class MapEntrySetBase<E : Map.Entry<K, V>, K, V> : BaseSet<E>() {

    /**
     * Subclasses decide membership; contains and remove are final and always delegate here.
     */
    abstract fun matchesEntry(entry: Map.Entry<K, V>): Boolean

    abstract fun removeEntry(entry: Map.Entry<*, *>): Boolean

    final override fun contains(element: E): Boolean {
        return matchesEntry(element)
    }

    final override fun remove(element: E): Boolean {
        return removeEntry(element)
    }
}
