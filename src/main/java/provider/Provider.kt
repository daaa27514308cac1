package provider

/**
 * A plug-in provider that adds its own settings screens to the app's settings.
 */
interface Provider {

    /** The settings screens a provider can add to. */
    enum class PreferenceCategory {
        MapMarker
    }

    /** One settings screen of a provider: its preference XML resource in [count], -1 for none. */
    class PreferenceCounter(val count: Int)

    /** The settings screen this provider adds to [category], or null. */
    fun getPreferences(category: PreferenceCategory): PreferenceCounter?
}
