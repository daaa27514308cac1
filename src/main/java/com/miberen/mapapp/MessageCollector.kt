package com.miberen.mapapp

/**
 * Collects the errors and warnings met while setting up a layer, to be shown as one report.
 */
open class MessageCollector {

    private val errors = ArrayList<Pair<String, String>>()
    private val warnings = ArrayList<Pair<String, String>>()

    fun addError(title: String, message: String) {
        errors.add(title to message)
    }

    fun addWarning(title: String, message: String) {
        warnings.add(title to message)
    }

    fun hasErrors(): Boolean = errors.isNotEmpty()

    fun hasMessages(): Boolean = errors.isNotEmpty() || warnings.isNotEmpty()

    /** The title of the first error, else of the first warning. */
    val title: String
        get() = (errors.firstOrNull() ?: warnings.firstOrNull())?.first ?: ""

    fun buildMessage(): String =
        (errors + warnings).joinToString("\n") { it.second }
}

/** The collector under the names the layer loaders give it. */
typealias LayerConfig = MessageCollector
typealias ErrorReport = MessageCollector
