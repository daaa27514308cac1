package com.miberen.mapapp

import java.util.concurrent.FutureTask

/**
 * Implementation of the **Decorator** Pattern for Runnables.
 * The addition to the parent is, that cancelling the future
 * also cancels the wrapped [TileTask].
 */
class RunnableFutureTask(val runnable: TileTask) : FutureTask<Void?>(runnable, null) {

    /**
     * Reports the wrapped task's own finished flag, not whether this future is done.
     */
    fun isMtDone(): Boolean {
        return runnable.isFinished
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The wrapped task is cancelled even when the future has already completed and
        // super.cancel returns false.
        runnable.cancel()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String {
        return runnable.toString()
    }
}
