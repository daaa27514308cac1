/*
 * Helpers for inspecting and rethrowing throwables.
 */
package app.util

fun Throwable.isProcessCanceled(): Boolean {
    // The loop walks the class and each superclass, comparing canonical names as strings.
    // Subclasses therefore match, and the named class need not be on the classpath.
    var clazz: Class<*>? = javaClass

    while (clazz != null) {
        if (clazz.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
            return true
        }

        clazz = clazz.superclass
    }

    return false

}

/**
 * This always throws e itself. The RuntimeException return type lets callers write throw
 * rethrowAsRuntime(e), and checked exceptions pass because Kotlin does not check them.
 */
fun rethrowAsRuntime(e: Throwable): RuntimeException {
    throw e
}
