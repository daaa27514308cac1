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

    /**
     * The first registered coordinate input plug-in, or null when no registered provider is one.
     */
    @Synchronized
    fun findPlugin(query: coordplugin.CoordInputPluginQuery): coordplugin.CoordInputPlugin? =
        providers.firstOrNull { it is coordplugin.CoordInputPlugin } as coordplugin.CoordInputPlugin?

    companion object {
        val lazyInstance: ProviderRegistry by lazy { ProviderRegistry() }
    }
}
