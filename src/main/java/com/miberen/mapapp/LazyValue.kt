/*
 * Computes a value once from the first get call's argument and caches it for every later call,
 * using double-checked locking on a volatile field.
 */
package com.miberen.mapapp

/**
 * A lazy value implementation that can be used with arguments.
 */
open class LazyValue<T, A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    fun getValue(): T? = value

    open fun get(arg: A): T =
        value ?: synchronized(this) {
            val tempVal = value
            if (tempVal != null) {
                tempVal
            } else {
                // Later arguments are ignored, and the creator is dropped after its single use.
                val created = creator!!(arg)
                value = created
                creator = null
                created
            }
        }

    fun getInstance(arg: A): T = get(arg)

    open fun reset() {

    }
}
