package app.geo

import android.content.Context
import java.io.File
import java.text.DateFormat

/**
 * Internal logging utility.
 */
object AppLog {

    /**
     * Only cleared by deleteTempFile(); getTempFile() returns whatever is held here, possibly
     * null.
     */
    private var lastTempFile: File? = null

    /**
     * Built on first use with medium date and long time style in the default locale.
     */
    private val dateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    /**
     * Initialize the logger; currently does nothing.
     *
     * @param ctx the Context used.
     */
    fun initialize(ctx: Context) {
    }

    /**
     * Delete any existing temp file.
     */
    fun deleteTempFile() {
        // The reference is cleared only when the file still exists; if it is already gone,
        // lastTempFile stays set.
        if (lastTempFile?.exists() == true) {
            lastTempFile?.delete()
            lastTempFile = null
        }
    }

    /**
     * Get the log file.
     */
    fun getTempFile(): File? = lastTempFile

    /**
     * Convenience logging for error messages; currently does nothing.
     *
     * @param t the error to log.
     */
    @JvmStatic
    fun logError(t: Throwable) {
        // Uses the default tag.
        logErrorTag(t)
    }

    /**
     * Convenience logging for error messages; currently does nothing.
     *
     * @param t the error to log.
     * @param logTag the log tag to use; default is "org.example.logtag".
     */
    @JvmStatic
    fun logErrorTag(t: Throwable, logTag: String = "org.example.logtag") {
    }

    /**
     * Convenience method for logging warnings; currently does nothing.
     *
     * @param warnMsg the warning message to log.
     */
    fun logWarning(warnMsg: String) {
    }

    /**
     * A null msg is accepted.
     */
    fun logMessage(msg: String?, logTag: String = "org.example.logtag") {

    }


    /**
     * Convenience method for debug messages; currently does nothing.
     * @param msg the debug message to log
     */
    @JvmStatic
    fun debugLog(msg: String?) {
    }

    /*
     * The short forms other callers use; they log the same way as the forms above.
     */
    fun e(t: Throwable) = logError(t)

    fun error(t: Throwable) = logError(t)

    fun logException(t: Throwable) = logError(t)

    fun d(msg: String?) = debugLog(msg)

    fun i(msg: String?) = logMessage(msg)

    fun info(msg: String?) = logMessage(msg)
}

/** Top-level form of [AppLog.logError]. */
fun logError(t: Throwable) = AppLog.logError(t)

/** Top-level form of [AppLog.logErrorTag]. */
fun logErrorTag(t: Throwable, logTag: String = "org.example.logtag") = AppLog.logErrorTag(t, logTag)
