package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue

/**
 * A work queue holding at most [capacity] tasks. Offering a task to a full queue waits until a slot
 * is free, so a thread pool using it holds its producer back instead of rejecting tasks.
 */
class BoundedBlockingQueue<E>(capacity: Int) : LinkedBlockingQueue<E>(capacity) {

    override fun offer(e: E): Boolean {
        return try {
            put(e)
            true
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }
}
