package com.miberen.mapapp

/**
 * Holds the one instance of [T], created on first request from the argument [A] (usually a
 * Context) and kept until [reset].
 */
open class SingletonHolder<T, in A>(private val creator: (A) -> T) {

    @Volatile
    var value: T? = null
        private set

    fun getInstance(arg: A): T {
        value?.let { return it }
        return synchronized(this) {
            value ?: creator(arg).also { value = it }
        }
    }

    fun get(arg: A): T = getInstance(arg)

    /**
     * Drops the held instance; the next request creates a new one.
     */
    open fun reset() {
        synchronized(this) {
            value = null
        }
    }

    fun clearInstance() = reset()
}
