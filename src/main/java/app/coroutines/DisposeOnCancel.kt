/*
 * Cancellation handler that disposes its handle whenever invoked, whatever the cause, including
 * null, by forwarding to onCancel.
 */
package app.coroutines

internal class DisposeOnCancel(private val handle: DisposableHandle) : CancellationHandler() {
	override fun onCancel(cause: Throwable?) {
		handle.dispose()
	}

	override fun invoke(cause: Throwable?) {
		onCancel(cause)
	}

	override fun toString(): String = "DisposeOnCancel[$handle]"
}
