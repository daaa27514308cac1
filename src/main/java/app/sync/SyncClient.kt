/*
 * Posts JSON bodies to a sync service over HTTP and hands the parsed reply to callbacks on the
 * main thread. sendWithUi shows a progress dialog and then calls sendCreate, which calls
 * sendRequest with the "itemCreate" action. sendRequest does the network work in an AsyncTask,
 * reads the session token from the shared SyncDatabase, and records a change row there after an
 * accepted item change. The reply's "errors" array decides whether the result listener or the
 * error listener is called. The wrapping listeners dismiss the dialog before passing each call on.
 */
package app.sync

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.MiberenWebUtils
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.geo.AppLog
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.JsonResultListener
import com.miberen.mapapp.ToastErrorHandler
import com.miberen.mapapp.ui.ProgressDialogFragment
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * The basic sync client.
 */
class SyncClient(ctx: Context) {

    companion object {

        private const val BASE_URL = "https://data-service.example/api/v1/"

        /**
         * Returns all errors found joined by line breaks as flat string, or null if there are none.
         */
        fun joinErrors(jsonObject: JSONObject): String? {
            val errors = jsonObject.getJSONArray("errors")
            if (errors == null) {
                return null
            } else {
                val l = errors.length()
                if (l > 0) {
                    val sb = StringBuilder()
                    // Separators go only between entries, so for ["a","b"] the result is "a\nb"
                    // with no trailing break.
                    for (i in 0 until l) {
                        sb.append(errors.getString(i))
                        if (i < l - 1) {
                            sb.append("\n")
                        }
                    }
                    return sb.toString()
                }
                return null
            }
        }

        /**
         * Checks if an error message was received.
         */
        fun hasErrors(jsonObject: JSONObject): Boolean {
            // A missing "errors" key counts as no errors, so a reply without that key is treated
            // as a success.
            if (jsonObject.has("errors")) {
                val errRes = jsonObject.getJSONArray("errors")
                return errRes.length() > 0
            }
            return false
        }
    }

    /**
     * Supplies the session token for every request and stores one change row after each accepted
     * item change.
     */
    private val database: SyncDatabase

    /**
     * The sync service: the app's own, or the service the web service setting points at (e.g. one
     * on this machine).
     */
    private val baseUrl: String = PreferenceManager.getDefaultSharedPreferences(ctx)
        .getString(MiberenWebUtils.KEY_SERVICE_BASE_URL, null)?.takeIf { it.isNotBlank() }
        ?.let { it.trimEnd('/') + "/sync/" } ?: BASE_URL

    init {
        this.database = SyncDatabase.get(ctx)
    }

    /**
     * Little private helper class that holds some results.
     *
     */
    private class SyncResult {
        var jsonResult: JSONObject? = null
            private set
        var errMsg: String? = null
            private set
        /**
         * errorCode stays NONE only with the single-argument constructor, and onPostExecute uses
         * that to pick the result listener over the error listener.
         */
        var errorCode = ErrorListener.ErrorCode.NONE
            private set

        /**
         * Used when a reply arrived but listed errors; it keeps both the joined messages and the
         * raw reply.
         */
        constructor(errorCode: ErrorListener.ErrorCode, errMsg: String?, jsonResult: JSONObject) {
            this.errorCode = errorCode
            this.errMsg = errMsg
            this.jsonResult = jsonResult
        }

        /**
         * Used when no usable reply was read, so jsonResult stays null.
         */
        constructor(errorCode: ErrorListener.ErrorCode, errMsg: String) {
            this.errorCode = errorCode
            this.errMsg = errMsg
        }

        /**
         * The success case, with error code NONE and no message.
         */
        constructor(jsonObject: JSONObject) {
            this.jsonResult = jsonObject
        }
    }

    /**
     * Maps the three item actions to the change_type stored in the sync table: itemCreate 0,
     * itemModify 1 and itemDelete 2; any other action gives -1.
     */
    private fun parseActionCode(action: String): Int {
        when (action) {
            "itemCreate" -> return 0
            "itemModify" -> return 1
            "itemDelete" -> return 2
        }
        return -1
    }

    /**
     * Maps the request's "type" field to the stored item_type: "waypoint" gives 0, "track" gives 2
     * and any other value gives 4. A null object, a missing key or a value that can't be read as a
     * string gives -1.
     */
    private fun parseItemType(json: JSONObject?): Int {
        if (json != null && json.has("type")) {
            try {
                val type = json.getString("type")
                if (type == "waypoint") {
                    return 0
                } else if (type == "track") {
                    return 2
                } else {
                    return 4
                }
            } catch (e: JSONException) {
                AppLog.logErrorTag(e)
            }

        }
        return -1
    }

    /**
     * Sends a request to the sync service.
     */
    private fun sendRequest(action: String, jsonObject: JSONObject?, resultListener: JsonResultListener, errorListener: ErrorListener) {
        // execute() starts the task at once. doInBackground runs off the main thread, and
        // onPostExecute calls the listeners on the main thread.
        object : AsyncTask<Void, Void, SyncResult>() {

            /**
             * Set for an unexpected response code or an IOException; onPostExecute passes it on
             * only when no SyncResult is present.
             */
            private var errorMessage: String? = null

            override fun doInBackground(vararg voids: Void): SyncResult {

                // Without a stored session token, no connection is opened and the error listener
                // receives NOT_SIGNED_IN.
                val sesstok = database.getSessionToken() ?: return SyncResult(ErrorListener.ErrorCode.NOT_SIGNED_IN, "Not signed in.")

                // The URL is baseUrl + action + "/" + token, so action "itemCreate" gives
                // "<baseUrl>itemCreate/<token>".
                val url = StringBuilder()
                url.append(baseUrl).append(action).append("/").append(sesstok).toString()
                // the session token is part of the url, so it is left out of the log
                AppLog.logMessage("url : $baseUrl$action")

                AppLog.logMessage("post: " + (if (jsonObject == null) "null" else jsonObject.toString()))

                var conn: HttpURLConnection? = null
                try {
                    val reqUrl = URL(url.toString())
                    conn = reqUrl.openConnection() as HttpURLConnection
                    conn!!.setRequestMethod("POST")
                    conn!!.setDoInput(true)
                    conn!!.setDoOutput(true)

                    // With a null body nothing is written and the POST is sent empty. The writer
                    // is closed before the response code is read.
                    if (jsonObject != null) {
                        val writer = BufferedWriter(OutputStreamWriter(conn.outputStream, "UTF-8"))
                        writer.write("" + jsonObject.toString())
                        writer.flush()
                        writer.close()
                    }

                    val responseCode = conn.responseCode
                    // Only 200 and 201 are read as a reply; any other code ends as OTHER, with the
                    // code kept in errorMessage.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                        val `is` = conn.inputStream
                        val reader = BufferedReader(InputStreamReader(`is`))
                        // use closes the reader after the whole body is read. A body that isn't a
                        // JSON object makes JSONObject throw, which the generic Exception branch
                        // reports as OTHER.
                        val responseString = reader.use { it.readText() }
                        val response = JSONObject(responseString)

                        val isItemChange = if (action == "itemCreate" ||
                                action == "itemDelete" ||
                                action == "itemModify") true else false
                        // A change row is written only for the three item actions, when a body was
                        // sent and the reply has no errors. The request must carry inst_local_id
                        // and the reply global_id, or getLong throws and the call reports OTHER.
                        if (isItemChange && jsonObject != null && !hasErrors(response)) {
                            val itemType = parseItemType(jsonObject)
                            val localId = jsonObject.getLong("inst_local_id")
                            val globalId = response.getLong("global_id")
                            val changeType = parseActionCode(action)
                            val changeTime = System.currentTimeMillis()
                            // The last argument is the sync direction, which is 0 for every change
                            // recorded here.
                            database.insertChange(itemType, globalId, localId, changeType, changeTime, 0);
                        }
                        // A reply with errors still goes to the error listener, with its messages
                        // joined, so two errors arrive as two lines.
                        if (hasErrors(response)) {
                            return SyncResult(ErrorListener.ErrorCode.COMMUNICATION_ERROR, joinErrors(response), response)
                        } else {
                            return SyncResult(response)
                        }
                    } else {
                        errorMessage = "Unknown HTTP response code: $responseCode"
                        return SyncResult(ErrorListener.ErrorCode.OTHER, "An unknown error occurred")
                    }
                } catch (e: IOException) {
                    // An IOException, including one thrown while reading the response code, ends
                    // with the same generic OTHER message as other failures.
                    errorMessage = "A network error occurred"
                    return SyncResult(ErrorListener.ErrorCode.OTHER, "An unknown error occurred")
                } catch (e: Exception) {
                    AppLog.logErrorTag(e)
                    return SyncResult(ErrorListener.ErrorCode.OTHER, "An unknown error occurred")
                } finally {
                    // disconnect runs on every path, including the returns inside the try.
                    conn?.disconnect()
                }
            }

            override fun onPostExecute(result: SyncResult?) {
                if (result != null) {
                    // errorCode NONE, which only the success constructor leaves, selects the
                    // result listener; every other code goes to the error listener with errMsg.
                    if (result.errorCode == ErrorListener.ErrorCode.NONE) {
                        resultListener.onJsonResult(result.jsonResult)
                    } else {
                        errorListener.onError(result.errorCode, result.errMsg)
                    }
                } else if (errorMessage != null) {
                    errorListener.onError(ErrorListener.ErrorCode.OTHER, errorMessage)
                }
            }
        }.execute()
    }

    private fun sendCreate(jsonObject: JSONObject, resultListener: JsonResultListener, errorListener: ErrorListener) {
        // Every request this class sends goes through here with the itemCreate action.
        sendRequest("itemCreate", jsonObject, resultListener, errorListener)
    }

    /**
     * Should be called from an UI element like an [Activity]. It shows an UI element
     * while the data is being send.
     */
    fun sendWithUi(activity: FragmentActivity, resTitle: Int, jsonObject: JSONObject,
                   resultListener: JsonResultListener, errorListener: ErrorListener = ToastErrorHandler(activity.applicationContext)) {
        // The dialog is shown before the request starts. Both wrapping listeners dismiss it, so it
        // closes on success and on any error that is reported.
        ProgressDialogFragment.showProgress(activity, android.R.id.content, activity.getString(resTitle))
        sendCreate(jsonObject, ActivityResultListener(activity, resultListener), ActivityErrorListener(activity, errorListener))
    }

    /**
     * [JsonResultListener] that has convenience method that provides you with
     * the global id directly.
     *
     */
    abstract class GlobalIdListener : JsonResultListener {

        /**
         * Called when a global id has been received in the result.
         */
        abstract fun onGlobalId(id: Long)

        override fun onJsonResult(jsonResult: JSONObject) {
            // A missing or unreadable global_id is passed on as -1, so onGlobalId is called once
            // for each result either way.
            var id: Long = -1
            if (jsonResult.has("global_id")) {
                try {
                    id = jsonResult.getLong("global_id")
                } catch (e: JSONException) {
                    AppLog.logErrorTag(e)
                }

            }
            onGlobalId(id)
        }
    }

    /**
     * [JsonResultListener] that invokes the original listener while closing the progress
     * dialog on the calling activity.
     *
     */
    private class ActivityResultListener(private val activity: FragmentActivity, private val listener: JsonResultListener) : JsonResultListener {

        override fun onJsonResult(jsonResult: JSONObject) {
            // The dialog is dismissed before the caller's listener runs.
            ProgressDialogFragment.dismissProgress(activity)
            listener.onJsonResult(jsonResult)
        }
    }

    /**
     * [ErrorListener] that invokes the original listener while closing the progress
     * dialog on the calling activity.
     */
    private class ActivityErrorListener(private val activity: FragmentActivity, private val listener: ErrorListener) : ErrorListener {

        override fun onError(errorCode: ErrorListener.ErrorCode, errMsg: String?) {
            ProgressDialogFragment.dismissProgress(activity)
            listener.onError(errorCode, errMsg)
        }
    }
}
