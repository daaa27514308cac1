/*
 * These are helpers for a context's Job. cancelContextJob and cancelCurrentJob act only when the
 * context holds a Job. cancelCurrentJob only checks the job, and ensureActive throws the job's
 * cancellation exception when it is inactive. disposeOnCancellation disposes the handle once the
 * job completes.
 */
package app.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

public fun createCancellable(parent: Job? = null): ProgressMonitor = SelectableAdapter(parent)

public fun CoroutineContext.cancelContextJob(cause: CancellationException? = null) {
	val job = this[Job]
	if (job != null) {
		job.cancel(cause)
	}
}

public fun Job.disposeOnCancellation(handle: DisposableHandle): DisposableHandle =
	invokeOnCompletion(DisposeOnCompletion(handle))


public fun CoroutineContext.cancelCurrentJob() {
	val job = this[Job]
	if (job != null) {
		job.ensureActive()
	}
}

public fun Job.ensureActive(): Unit {
	if (!isActive) throw getCancellationException()
}
