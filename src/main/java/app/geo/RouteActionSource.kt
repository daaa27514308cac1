package app.geo

/**
 * Interface that describes a route-point action source.
 *
 */
interface RouteActionSource {

    fun onStart()

    fun onStop()

    /**
     * Executes the action.
     */
    fun execute()

    val description: String?
}
