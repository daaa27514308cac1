package coordplugin

/**
 * Receives the position a [CoordInputPlugin] parsed from its input, or null when it could not.
 */
interface CoordInputPluginParseResultHandler {
    fun executePR(parseResult: ParseResult?)
}

/** A parsed position. */
class ParseResult(val latitude: Double, val longitude: Double)
