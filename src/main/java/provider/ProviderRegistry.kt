package provider

/**
 * Registry of the plugin providers that the app finds at run time. One instance serves the
 * process; it is created on first use and can be closed, after which it starts empty again.
 */
class ProviderRegistry private constructor() {

    private val providers = ArrayList<Any>()

    /**
     * Drops every registered provider.
     */
    @Synchronized
    fun close() {
        providers.clear()
    }

    companion object {
        val lazyInstance: ProviderRegistry by lazy { ProviderRegistry() }
    }
}
