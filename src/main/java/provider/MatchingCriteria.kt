package provider

/**
 * How strongly a plugin query asks for a property.
 */
class MatchingCriteria {

    enum class Preference2 {
        MUST,
        SHOULD,
        MAY
    }
}
