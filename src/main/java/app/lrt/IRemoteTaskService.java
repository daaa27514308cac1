package app.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of {@link com.miberen.mapapp.lrt.LongRunningTaskService}: start, query and cancel the
 * long running task and register observers. Tasks are handed over as objects, so the interface
 * serves clients in the service's own process.
 */
public interface IRemoteTaskService extends IInterface {

	String DESCRIPTOR = "app.lrt.IRemoteTaskService";

	abstract class Stub extends Binder implements IRemoteTaskService {

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the service interface behind the binder handed to onServiceConnected, or null
		 * when the binder is null or belongs to another interface.
		 */
		public static IRemoteTaskService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRemoteTaskService) return (IRemoteTaskService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** Starts the task; -2 when another task is still running, 1 once the start was made. */
	int startTask(LongRunningTask task);

	/** True while the task with the given id runs. */
	boolean isTaskRunning(String id);

	/** The running task, null when none runs. */
	LongRunningTask getCurrentTask();

	/** Cancels the task with the given id; false when it is not the current task. */
	boolean cancel(String taskId);

	/** True when no task runs. */
	boolean isIdle();

	void registerCallback(ITaskCallback cb);

	void unregisterCallback(ITaskCallback cb);
}
