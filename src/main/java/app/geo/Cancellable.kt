package app.geo

/**
 * A base class that can be used with tasks e.g. to figure out if it was cancelled.
 */
abstract class Cancellable {
    /**
     * Once set by cancel() it is never cleared, so a cancelled instance stays cancelled.
     */
    private var cancelled = false

    /**
     * Cancels this task.
     */
    fun cancel() {
        cancelled = true
    }

    /**
     * @return returns TRUE if this task got canceled, FALSE if not.
     */
    fun isCancelled(): Boolean {
        return cancelled
    }

    /**
     * Given implementations will be called when their progress changes.
     *
     * @param done The done amount of work so far.
     * @param total The total work amount.
     */
    abstract fun onProgress(done: Int, total: Int)
}
