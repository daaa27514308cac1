package translators

import translation.Translator

/**
 * Holds the list of translators.
 */
class TranslatorList(val translators: List<Translator>)
