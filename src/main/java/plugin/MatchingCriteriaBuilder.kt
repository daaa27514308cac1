package plugin

import provider.MatchingCriteria

/**
 * What a coordinate-format provider must offer to be picked from the registry. A provider is only
 * handed out while the criteria are enabled (the app is licensed).
 */
class MatchingCriteriaBuilder {

    var preference: MatchingCriteria.Preference2 = MatchingCriteria.Preference2.MUST
        private set
    var typePreference: MatchingCriteria.Preference2 = MatchingCriteria.Preference2.MUST
        private set
    var enabled: Boolean = false
        private set

    fun preference(p: MatchingCriteria.Preference2): MatchingCriteriaBuilder = apply { preference = p }

    fun type(p: MatchingCriteria.Preference2): MatchingCriteriaBuilder = apply { typePreference = p }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun matches(provider: Any): Boolean = enabled && provider is CoordFormatProvider
}
