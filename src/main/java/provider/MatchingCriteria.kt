package provider

/**
 * How strictly a provider looked up in the [ProviderRegistry] has to meet a criterion.
 */
class MatchingCriteria {
    enum class Preference2 { MUST }
}
