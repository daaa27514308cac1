/*
 * Shared lambda instances, so callers reuse one object instead of creating a new lambda on each
 * call.
 */
package app.util

private val IDENTITY: (Any?) -> Any? = { it }
private val ALWAYS_TRUE: (Any?) -> Boolean = { true }
private val RETURN_NULL: (Any?) -> Any? = { null }
private val NO_OP_1: (Any?) -> Unit = {}
private val NO_OP_2: (Any?, Any?) -> Unit = { _, _ -> }
private val NO_OP_3: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }

/**
 * The unchecked cast works for any T because the lambda never reads its argument.
 */
@Suppress("UNCHECKED_CAST")
fun <T> alwaysTrue() = ALWAYS_TRUE as (T) -> Boolean

fun noOp3() = NO_OP_3
