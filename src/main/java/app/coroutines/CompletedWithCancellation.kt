/*
 * Pairs a result value with a handler that takes a non-null cause.
 */
package app.coroutines

public data class CompletedWithCancellation(@JvmField public val result: Any?, @JvmField val onCancellation: (cause: Throwable) -> Unit)
