/*
 * Runtime exception that carries a message and an underlying cause.
 */
package app.coroutines

public class WrappedException(message: String,cause: Throwable) : RuntimeException(message,cause)
