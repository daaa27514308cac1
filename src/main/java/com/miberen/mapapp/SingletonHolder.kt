package com.miberen.mapapp

/**
 * Holds the one instance of a class per process, created on first use from the argument
 * (mostly a Context). After [reset] the next call creates a new instance.
 */
open class SingletonHolder<T, in A>(private val creator: (A) -> T) {

    @Volatile
    protected var value: T? = null

    fun get(arg: A): T =
        value ?: synchronized(this) {
            value ?: creator(arg).also { value = it }
        }

    fun getInstance(arg: A): T = get(arg)

    fun instance(arg: A): T = get(arg)

    /**
     * Drops the held instance.
     */
    open fun reset() {
        synchronized(this) {
            value = null
        }
    }

    fun clearInstance() = reset()
}
