/*
 * An error listener that writes only the message to the debug log, without the error code.
 */
package com.miberen.mapapp

import app.geo.AppLog

class ErrorLogCallback : ErrorListener {
    override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
        AppLog.debugLog(msg)
    }
}
