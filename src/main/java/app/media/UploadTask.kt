/*
 * Looks up a waypoint by id in the background, builds its upload URL, sends the request and shows
 * the HTTP status code in a toast. Progress steps 1 and 2 set the progress dialog text. The open
 * connection is handed to onPostExecute, which reads the already received code and disconnects. An
 * IOException is stored in lastError and its message shown after the task ends.
 */
package app.media

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.MiberenWebUtils

import app.asynctask.ProgressTask
import app.geo.AppLog
import app.layers.WaypointStore

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UploadTask(ctx: FragmentActivity) : ProgressTask<Long, Int, HttpURLConnection>(ctx, false, false) {

    /**
     * Written on the background thread and read in onPostExecute once the task has finished.
     */
    private var lastError: Exception? = null
    /**
     * The URL is built with the application context, which does not depend on the activity's
     * lifecycle.
     */
    private val appContext: Context = ctx.applicationContext

    override fun doInBackground(vararg params: Long?): HttpURLConnection? {
        // Without an id nothing is sent and no toast appears.
        if (params.isEmpty()) return null

        try {
            publishProgress(1)

            // Only the first id is uploaded.
            val wpId = params[0]!!

            val waypoint = WaypointStore.getInstance(getActivity()).findById(wpId)

            publishProgress(2)

            val urlStr = MiberenWebUtils.buildWaypointUrl(appContext, waypoint!!)

            val url = URL(urlStr)

            // Opening the connection does not send the request. Reading responseCode here
            // does, and onPostExecute reads the stored code.
            val urlConnection = url.openConnection() as HttpURLConnection

            try {
                urlConnection.responseCode
            } catch (e: IOException) {
                // The connection is closed before the error reaches the outer handler, so
                // onPostExecute never gets a failed connection.
                urlConnection.disconnect()
                throw e
            }

            return urlConnection
        } catch (e: IOException) {
            lastError = e
            AppLog.logError(e)
        }

        return null
    }

    override fun onPostExecute(result: HttpURLConnection?) {
        super.onPostExecute(result)

        result?.let {con ->
            try {
                val responseCode = con.responseCode

                Toast.makeText(getActivity(), "Statuscode $responseCode", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                AppLog.logError(e)
            } finally {
                // Runs whether or not reading the code fails, so each connection returned by
                // doInBackground is closed.
                con.disconnect()
            }
        }

        lastError?.let {
            Toast.makeText(getActivity(), it.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Step 1 is shown during the lookup; any other step, here 2, is shown while the request is
        // sent.
        val step = values[0]!!

        getProgressDialog()?.setMessage(when (step) {
            1 -> "Exporting..."
            else -> "Uploading..."
        })
    }
}
