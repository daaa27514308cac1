/*
 * Abstract cancellation handler that is also a function of a nullable Throwable.
 */
package app.coroutines

import kotlinx.coroutines.internal.o_2

public abstract class CancelHandler : o_2(), (Throwable?) -> Unit {

	public abstract fun onCancellation(cause: Throwable?)
}
