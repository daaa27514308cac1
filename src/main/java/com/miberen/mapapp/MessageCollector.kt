package com.miberen.mapapp

/**
 * Collects the errors and warnings that come up while a layer is set up, to report them together.
 */
class MessageCollector {

    private class Message(val title: String, val text: String, val isError: Boolean)

    private val messages = ArrayList<Message>()

    fun addError(title: String, text: String) {
        messages.add(Message(title, text, true))
    }

    fun addWarning(title: String, text: String) {
        messages.add(Message(title, text, false))
    }

    fun hasErrors(): Boolean = messages.any { it.isError }

    fun hasMessages(): Boolean = messages.isNotEmpty()

    /**
     * The title of the first error, else of the first warning; empty when nothing was collected.
     */
    val title: String
        get() = (messages.firstOrNull { it.isError } ?: messages.firstOrNull())?.title ?: ""

    /**
     * All collected texts, one a line, in the order they came.
     */
    fun buildMessage(): String = messages.joinToString("\n") { it.text }
}
