/*
 * Base node that always reports itself active with a null list. dispose removes it from job, which
 * must be assigned beforehand or a lateinit access error is thrown.
 */
package app.coroutines

public abstract class JobNode : CancelHandler(), DisposableHandle, Base64Utils {

	public lateinit var job: IconPickerFragment


	override fun list(): TileDownloadTask? = null

	override val isActive: Boolean
		get() = true


	override fun dispose() {
		job.removeNode(this)
	}

	override fun toString(): String {
		return "${className(this)}@${identityHash(this)}[job@${identityHash(job)}]"
	}
}
