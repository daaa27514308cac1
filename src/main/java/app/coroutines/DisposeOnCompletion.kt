/*
 * Job node that disposes the wrapped handle whenever it is invoked, for any cause.
 */
package app.coroutines

public class DisposeOnCompletion(private val handle: DisposableHandle) : JobNode() {
	override fun onCancellation(cause: Throwable?) {
		handle.dispose()
	}

	override fun invoke(cause: Throwable?) {
		onCancellation(cause)
	}
}
