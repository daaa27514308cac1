/*
 * Reports each error as a long Toast and in the debug log; the error code is ignored.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.geo.AppLog

/**
 * Shows a `Toast`.
 *
 */
class ToastErrorHandler(ctx: Context) : ErrorListener {

    /**
     * Holding the application context keeps the handler from retaining an Activity.
     */
    private val appContext: Context = ctx.applicationContext

    override fun onError(errorCode: ErrorListener.ErrorCode, s: String?) {
        Toast.makeText(appContext, s, Toast.LENGTH_LONG).show()
        AppLog.debugLog(s)
    }
}
