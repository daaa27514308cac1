package coordplugin

import provider.MatchingCriteria

/**
 * What a caller asks of a coordinate input plug-in when looking one up in the provider registry.
 */
class CoordInputPluginQuery {

    var primaryPreference: MatchingCriteria.Preference2? = null
        private set
    var secondaryPreference: MatchingCriteria.Preference2? = null
        private set

    /** The app's key, which a plug-in may require before it serves the app. */
    var appKey: String? = null
        private set

    fun setPrimaryPreference(preference: MatchingCriteria.Preference2): CoordInputPluginQuery {
        primaryPreference = preference
        return this
    }

    fun setSecondaryPreference(preference: MatchingCriteria.Preference2): CoordInputPluginQuery {
        secondaryPreference = preference
        return this
    }

    fun setAppKey(key: String?): CoordInputPluginQuery {
        appKey = key
        return this
    }
}
