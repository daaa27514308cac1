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
     * Adds a plugin provider found at run time.
     */
    @Synchronized
    fun register(provider: Any) {
        providers.add(provider)
    }

    /**
     * The registered providers that [collector] picks.
     */
    @Synchronized
    fun collect(collector: plugin.ProviderCollector): List<Any> = providers.filter { collector.accepts(it) }

    /**
     * The first registered coordinate-format provider that meets [criteria], or null.
     */
    @Synchronized
    fun findProvider(criteria: plugin.MatchingCriteriaBuilder): plugin.CoordFormatProvider? =
        providers.firstOrNull { criteria.matches(it) } as plugin.CoordFormatProvider?

    /**
     * The first registered coordinate input plug-in, or null when no registered provider is one.
     */
    @Synchronized
    fun findPlugin(query: coordplugin.CoordInputPluginQuery): coordplugin.CoordInputPlugin? =
        providers.firstOrNull { it is coordplugin.CoordInputPlugin } as coordplugin.CoordInputPlugin?

    /**
     * The settings screens that the registered providers add to [category].
     */
    @Synchronized
    fun getCounters(category: Provider.PreferenceCategory): List<Provider.PreferenceCounter> =
        providers.filterIsInstance<Provider>().mapNotNull { it.getPreferences(category) }

    companion object {
        val lazyInstance: ProviderRegistry by lazy { ProviderRegistry() }
    }
}
