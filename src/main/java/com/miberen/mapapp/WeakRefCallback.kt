package com.miberen.mapapp

import java.lang.ref.WeakReference

/**
 * Base of callbacks that hold their target (mostly an activity) weakly, so a late answer does not
 * keep a finished screen alive: [target] is null once it is gone.
 */
abstract class WeakRefCallback<T>(target: T) {
    private val ref = WeakReference(target)

    val target: T? get() = ref.get()
}
