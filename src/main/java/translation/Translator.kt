package translation

/**
 * A translator, as held by translators.TranslatorList.
 */
interface Translator
