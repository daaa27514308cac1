/*
 * Asks the server for the Mapsforge map index on first creation. When the reply names a content
 * URL, it opens a browse fragment over the whole window that downloads .map files into the
 * Mapsforge cache directory. The activity acts as both the result and the error listener for the
 * fetch, and errors are only shown as a short toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.geo.AppLog
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class BrowseMapsforgeMapsFragmentActivity : BaseActivity(), JsonResultListener, ErrorListener {

    override fun onJsonResult(result: JSONObject?) {
        // A result that arrives after the activity began finishing is dropped, so no fragment is
        // added to a closing activity.
        if (isFinishing) return

        if (result?.has("result") == true) {
            try {
                val resultsArr = result.getJSONArray("result")
                // Only the first array entry is used; an empty array throws a JSONException, which
                // is caught and logged below.
                val arrObj = resultsArr.getJSONObject(0)

                // Without a tsUrl entry the reply is ignored and nothing is shown.
                if (arrObj?.has("tsUrl") == true) {
                    val f = BrowseDownloadableContentFragment()
                    val args = Bundle()
                    args.putString("url", arrObj.getString("tsUrl"))
                    args.putString(
                        "dl.dir",
                        getMapsforgeDir(applicationContext).absolutePath
                    )
                    args.putString("dl.fext", ".map")
                    args.putString("contentTypeId", "mapsforge")
                    args.putString("mime_type", "application/map")
                    args.putBoolean("show.go_back", true)
                    f.arguments = args

                    // Added over android.R.id.content, so the fragment covers the activity's whole
                    // content area.
                    supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
                }

            } catch (e: JSONException) {
                AppLog.logErrorTag(e)
            }
        }
    }

    override fun onError(errorCode: ErrorListener.ErrorCode, errMsg: String?) {
        val msg = (errMsg ?: getString(R.string.error_occurred))
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped when the activity is recreated, because the fragment manager then restores any
        // fragment that was already added.
        if (savedInstanceState == null) {
            val layerParams = WebContentUtils.buildLayerParams(
                this,
                "mf_idx"
            )
            WebContentUtils.fetchAsyncFromTC(this, layerParams, this, this)
        }
    }

    companion object {
        /**
         * Get the Mapsforge dir.
         *
         * This is the 'mapsforge' subdirectory of the app's cache root dir.
         *
         * If the dir does not exist, it gets created if possible.
         *
         * @param ctx Context.
         * @return Mapsforge dir.
         */
        fun getMapsforgeDir(ctx: Context): File {
            val rootDir = AppUtils.getCacheRootDir(ctx)
            val mapsforgeDir = File(rootDir, "mapsforge")
            if (!mapsforgeDir.exists()) {
                // mkdir creates only the last directory level and its result is ignored, so the
                // returned File may not exist.
                mapsforgeDir.mkdir()
            }

            return mapsforgeDir
        }
    }
}
