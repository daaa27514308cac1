package app.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Observer of {@link com.miberen.mapapp.lrt.LongRunningTaskService}: told when a task starts, how
 * far it got and how it finished. Registered through {@link IRemoteTaskService#registerCallback}.
 */
public interface ITaskCallback extends IInterface {

	void onTaskStarted(LongRunningTask task);

	void onTaskProgress(String taskId, long progress, long max, CharSequence msg);

	void onTaskFinished(String taskId, String msg, boolean success);

	/**
	 * A listener in the service's process. Each listener gets its own binder token, which the
	 * service's callback list uses to tell listeners apart.
	 */
	interface TaskListener extends ITaskCallback {

		@Override
		default IBinder asBinder() {
			synchronized (Tokens.TOKENS) {
				IBinder token = Tokens.TOKENS.get(this);
				if (token == null) {
					token = new Binder();
					Tokens.TOKENS.put(this, token);
				}
				return token;
			}
		}
	}

	final class Tokens {
		private static final Map<TaskListener, IBinder> TOKENS = new WeakHashMap<>();

		private Tokens() {
		}
	}
}
