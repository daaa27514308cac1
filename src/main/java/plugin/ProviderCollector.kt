package plugin

/**
 * Picks the providers of a registry to hand to the search: every plugin that parses or formats
 * coordinates.
 */
class ProviderCollector {

    fun accepts(provider: Any): Boolean = provider is CoordinatePlugin || provider is CoordFormatProvider
}
