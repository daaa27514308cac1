/*
 * Runs one background import of waypoints, tracks or routes from a Uri passed in the fragment
 * arguments. Start, progress, cancellation and finish are reported to the host activity through
 * ImportListener. onCreate picks a task by import type and starts it only when both the job-type
 * and Uri arguments are present. The tasks are inner classes and read importUri, listener and
 * pendingResult straight from the fragment. A task that finishes while no activity is attached
 * stores its result, and the next onAttach hands it over.
 */
package wizard

import android.app.Activity
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.geo.AppLog
import app.kml.ElementListener
import app.kml.ElementListener.ElementType
import app.layers.RouteStore
import app.layers.TrackRepository
import com.miberen.mapapp.BooleanState
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.R

/**
 * Runs the import tasks for waypoints, tracks and routes read from a file.
 */
class ShapeImportFragment : Fragment() {

    interface ImportListener {
        /**
         * Called when the import has been finished.
         *
         * @param taskType the type of the task
         * @param importType the import type: 1 = track, 2 = waypoints, 4 = routes
         * @param result the result for the finished operation
         */
        fun onImportFinished(taskType: Int, importType: Int, result: ImportResult)

        /**
         * Called when the import has been cancelled.
         *
         * @param taskType the task type
         */
        fun onImportCancelled(taskType: Int)

        /**
         * Called when the import has been started.
         *
         * @param taskType the task type
         */
        fun onImportStarted(taskType: Int)

        /**
         * Called when the import reports progress.
         *
         * @param taskType the task type
         * @param progress the progress information
         */
        fun onImportProgress(taskType: Int, progress: ImportProgress)
    }

    /**
     * Holds at most one finished result while detached. onPostExecute sets it and onAttach clears
     * it.
     */
    private var pendingResult: ImportCompletion? = null

    /**
     * Only the first id is kept: ids [7, 9] give success with itemId 7. A null or empty array
     * gives a failure with the nothing-imported message.
     */
    private fun resultFromIds(ids: LongArray?): ImportResult {
        return if (ids == null || ids.isEmpty()) ImportResult(getString(R.string.errorNothingImported)) else ImportResult(true, ids[0])
    }

    private var listener: ImportListener? = null
    private var currentTask: ImportTask? = null
    private var importUri: Uri? = null
    private var resources: Resources? = null
    private var generalizeRoute = false

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // The cast throws ClassCastException if the activity does not implement ImportListener.
        listener = activity as ImportListener

        if (pendingResult != null && listener != null) {
            // Passes TASK_TYPE_FRAGMENT. Clearing afterwards makes sure the result is delivered
            // once.
            listener!!.onImportFinished(TASK_TYPE_FRAGMENT, pendingResult!!.importType, pendingResult!!.result)
        }
        pendingResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        resources = getResources()

        val args = arguments

        // The job-type key is only checked for presence and its value is never read. Without both
        // keys no task starts.
        if (args != null && args.containsKey(ARG_IMPORT_JOB_TYPE) && args.containsKey(ARG_IMPORT_URI)) {
            // The instance is retained so the running inner task keeps reporting through this same
            // fragment after the activity is recreated.
            retainInstance = true

            importUri = args.getParcelable(ARG_IMPORT_URI)

            if (args.containsKey(ARG_GENERALIZE)) {
                generalizeRoute = args.getBoolean(ARG_GENERALIZE)
            }
            // getInt gives 0 when the key is missing. Any value other than IMPORT_TYPE_TRACK or
            // IMPORT_TYPE_ROUTE, 0 included, falls through to the waypoint import.
            val importType = args.getInt(ARG_IMPORT_TYPE)
            val importName = args.getString(ARG_IMPORT_NAME) ?: ""

            val task = when (importType) {
                IMPORT_TYPE_TRACK -> TrackImportTask(importName)
                IMPORT_TYPE_ROUTE -> {
                    RouteImportTask(importName, generalizeRoute)
                }
                else -> WaypointImportTask(importName)
            }
            currentTask = task
            task.execute()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // While detached, start, progress and cancel callbacks are dropped. Only a finish result
        // is kept, through pendingResult.
        listener = null
    }

    private inner class WaypointImportTask(
        private val importName: String
    ) : ImportTask(TASK_TYPE_FRAGMENT, IMPORT_TYPE_WAYPOINT) {

        override fun doInBackground(vararg params: Void): ImportResult {
            val ctx = requireContext().applicationContext
            val waypointStore = app.layers.WaypointStore.factory.get(ctx)

            var result: ImportResult

            try {
                // A null format ends in the unknown-format error. importUri!! relies on onCreate
                // having set it before the task started.
                val format = ShareUtils.instance.getFormatFromUri(ctx, importUri)
                if (format != null) {
                    val ids = waypointStore.importFile(ctx, format, importUri!!, importName, progressListener, null)
                    result = resultFromIds(ids)

                } else {
                    result = ImportResult(getString(R.string.errorUnknownFormat))
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                // localizedMessage can be null, which gives a failure with no error text.
                result = ImportResult(e.localizedMessage)
            }

            return result
        }

        /**
         * This runs on the main thread after doInBackground. Without a listener the result is
         * parked for the next onAttach. The track and route tasks do the same.
         */
        override fun onPostExecute(result: ImportResult) {
            if (listener != null) {
                listener!!.onImportFinished(taskType, IMPORT_TYPE_WAYPOINT, result)
            } else {
                pendingResult = ImportCompletion(IMPORT_TYPE_WAYPOINT, result)
            }
        }
    }

    private inner class TrackImportTask(
        private val importName: String
    ) : ImportTask(TASK_TYPE_FRAGMENT, IMPORT_TYPE_TRACK) {

        override fun doInBackground(vararg params: Void): ImportResult {
            val result: ImportResult

            try {
                val ctx = requireContext().applicationContext
                val repo = TrackRepository.factory.get(ctx)
                val format = ShareUtils.instance.getFormatFromUri(ctx, importUri)

                if (format != null) {
                    val ids = repo.importTrack(ctx, format, importUri!!, importName, progressListener, null)
                    result = resultFromIds(ids)

                } else {
                    result = ImportResult(getString(R.string.errorUnknownFormat))
                }
            } catch (oom: OutOfMemoryError) {
                AppLog.logError(oom)
                return ImportResult(oom.localizedMessage)
            } catch (e: Exception) {
                AppLog.logError(e)
                return ImportResult(e.localizedMessage)
            }

            return result
        }

        override fun onPostExecute(result: ImportResult) {
            if (listener != null) {
                listener!!.onImportFinished(taskType, IMPORT_TYPE_TRACK, result)
            } else {
                pendingResult = ImportCompletion(IMPORT_TYPE_TRACK, result)
            }
        }
    }

    private inner class RouteImportTask(
        private val importName: String,
        private val generalize: Boolean
    ) : ImportTask(TASK_TYPE_FRAGMENT, IMPORT_TYPE_ROUTE) {

        override fun doInBackground(vararg params: Void): ImportResult {
            val ctx = requireContext().applicationContext
            val routeStore = RouteStore.factory.get(ctx)
            // The flag is wrapped in a BooleanState for importRoute. The waypoint and track
            // imports pass null in that argument.
            val generalize = BooleanState()
            generalize.enabled = this.generalize

            var result: ImportResult
            try {
                val format = ShareUtils.instance.getFormatFromUri(ctx, importUri)

                if (format != null) {
                    val ids = routeStore.importRoute(ctx, format, importUri!!, importName, progressListener, generalize)
                    result = resultFromIds(ids)

                } else {
                    result = ImportResult(getString(R.string.errorUnknownFormat))
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                result = ImportResult(e.localizedMessage)
            }

            return result
        }

        override fun onPostExecute(result: ImportResult) {
            if (listener != null) {
                listener!!.onImportFinished(taskType, IMPORT_TYPE_ROUTE, result)
            } else {
                pendingResult = ImportCompletion(IMPORT_TYPE_ROUTE, result)
            }
        }
    }

    private abstract inner class ImportTask(
        protected val taskType: Int,
        protected val importType: Int
    ) : AsyncTask<Void, ImportProgress, ImportResult>() {

        /**
         * Counts only the elements that match the task's importType: Waypoint for waypoints, Track
         * or Tracksegment for tracks, and Route or Track for routes. Other element types are
         * ignored.
         */
        protected val progressListener: ElementListener = object : ElementListener {
            private val progress: ImportProgress
            // Because this starts at 0, the first matching element always publishes.
            private var lastUpdate: Long = 0

            init {
                progress = ImportProgress()
            }

            override fun onElementType(elementType: ElementType) {
                if (importType == IMPORT_TYPE_WAYPOINT && elementType == ElementType.Waypoint
                        || importType == IMPORT_TYPE_TRACK
                        && (elementType == ElementType.Tracksegment || elementType == ElementType.Track)
                        || importType == IMPORT_TYPE_ROUTE && (elementType == ElementType.Route || elementType == ElementType.Track)
                ) {
                    progress.count += 1

                    // report progress at most every 500 ms
                    val now = System.currentTimeMillis()
                    // After a publish at 1000 ms, an element at 1300 ms (300 ms later) is only
                    // counted. One at 1501 ms (501 ms later) publishes again.
                    if (now - lastUpdate > 500) {
                        // The same ImportProgress object is published every time, so the receiver
                        // holds a reference whose count keeps growing.
                        publishProgress(progress)
                        lastUpdate = now
                    }
                }
            }
        }

        override fun onProgressUpdate(vararg pInfo: ImportProgress) {
            if (listener != null) {
                // Only the first value passed in is forwarded.
                listener!!.onImportProgress(taskType, pInfo[0])
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute, so a cancelled task never fills
         * pendingResult.
         */
        override fun onCancelled() {
            if (listener != null) {
                listener!!.onImportCancelled(taskType)
            }
        }

        /**
         * This runs on the main thread from execute() in onCreate. onAttach has already run by
         * then, so the listener is normally set.
         */
        override fun onPreExecute() {
            if (listener != null) {
                listener!!.onImportStarted(taskType)
            }
        }
    }

    /**
     * A container class for results coming from an import task.
     */
    open class ImportResult {

        /**
         * The no-argument constructor leaves a failure with itemId -1 and no message.
         */
        var success = false
        var itemId: Long = -1
        var errorMessage: String? = null

        constructor()

        constructor(errMsg: String?) {
            this.success = false
            this.errorMessage = errMsg
        }

        /**
         * itemId is the first imported id that resultFromIds takes from the store's result.
         */
        constructor(suc: Boolean, itemId: Long) {
            this.success = suc
            this.itemId = itemId
            this.errorMessage = null
        }
    }

    /**
     * Container to store information about the progress.
     */
    class ImportProgress {
        var label: String? = null
        /**
         * progressListener increments this once for each matching element.
         */
        var count: Int = 0
    }

    /** Holder for a completion result only delivered once the fragment attached. */
    class ImportCompletion(
        val importType: Int,
        val result: ImportResult
    ) {
        private val kind = 2
    }

    companion object {

        private const val ARG_IMPORT_JOB_TYPE = "import.task.type"
        private const val ARG_IMPORT_NAME = "import.task.import_name"
        private const val ARG_IMPORT_TYPE = "import.task.import_type"
        private const val ARG_IMPORT_URI = "import.uri"

        /**
         * Also passed in onAttach for pending results.
         */
        val TASK_TYPE_FRAGMENT = 2

        /**
         * These values match the importType codes documented on ImportListener.onImportFinished.
         */
        val IMPORT_TYPE_TRACK = 1
        val IMPORT_TYPE_WAYPOINT = 2
        val IMPORT_TYPE_ROUTE = 4

        private const val ARG_GENERALIZE = "import.task.route.generalize"
    }
}
