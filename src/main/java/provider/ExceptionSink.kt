package provider

import app.geo.AppLog

/**
 * Where code that can't report an error to the user hands it: the exception is logged.
 */
class ExceptionSink private constructor() {

    fun handle(e: Throwable) {
        AppLog.logError(e)
    }

    companion object {
        val instance: ExceptionSink by lazy { ExceptionSink() }
    }
}
