package app.geo

/**
 * The base implementation of a [RouteActionSource].
 *
 * Just implements the [onStart] method and calls [execute]. Subclasses therefore only need to take care
 * about [execute].
 */
abstract class BaseTask : RouteActionSource {
    /**
     * Runs execute() synchronously on whatever thread calls onStart().
     */
    override fun onStart() {
        execute()
    }

    override val description: String?
        get() = null
}
