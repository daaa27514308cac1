/*
 * Kotlin string extensions for splitting text and changing word case.
 */
package app.geo

import java.util.Locale

/**
 * Splits on single spaces and drops blank pieces, so runs of spaces collapse to one and leading or
 * trailing spaces vanish. Only the first character of each word is uppercased; the rest stays as
 * it was. Example: "  hello  wORLD " gives "Hello WORLD".
 */
fun CharSequence.capitalizeWords(): String {
    val words = this.splitNonBlank(" ")
    val output = StringBuilder()
    for ((i, word) in words.withIndex()) {
        if (word.isNotEmpty()) {
            if (i > 0) {
                output.append(" ")
            }
            val capWord = word.replaceFirstChar { it.uppercaseChar() }
            output.append(capWord)
        }
    }
    return output.toString()
}

/**
 * Example: "a".repeat(3) gives "a,a,a"; times of 0 or less gives an empty string.
 */
fun String.repeat(times: Int, sep: String = ","): String {
    val buf = StringBuilder()
    for (i in 0 until times) {
        buf.append(this)
        if (i < times-1) {
            buf.append(sep)
        }
    }
    return buf.toString()
}

fun CharSequence.splitNonBlank(vararg delimiters: String): List<String> {
    return this.split(*delimiters).mapNotNull { it.ifBlank { null } }
}

/**
 * Words are joined with no separator, e.g. "hello WORLD".titleCase(" ") gives "HelloWorld". Casing
 * uses the default locale, and empty pieces are skipped.
 */
fun String.titleCase(sep: String): String {
    val words = this.split(sep)
    val locale = Locale.getDefault()
    return buildString {
        for (word in words) {
            if (word.isEmpty()) continue
            val length = word.length
            append(word.substring(0, 1).uppercase(locale))
            if (length > 1) {
                append(word.substring(1, length).lowercase(locale))
            }
        }
    }
}
