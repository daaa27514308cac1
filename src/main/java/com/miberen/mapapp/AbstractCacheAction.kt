package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.geo.AppLog
import app.geo.getMessageOrDefault
import java.io.File

abstract class AbstractCacheAction(
    ctx: Context,
    val label: CacheMigration.ProviderLabel,
    private val progressLabel: String = ctx.getString(R.string.op_in_progress)
) : CacheMigration {
    open var succeeded : Boolean = false
    private var cancelled : Boolean = false
    private var durationMs: Long = 0L
    var lastError: CacheMigration.ProviderLabel? = null
    open var running: Boolean = true

    /**
     * While running this shows the progress label, after a successful run just the public name,
     * and otherwise the name with a failure marker.
     */
    override fun getName2(ctx: Context): String = if (needsMigration()) {
        "${label.getPublicName()} : $progressLabel"
    } else if (isReadOnly()) {
        label.getPublicName()
    } else {
        "${label.getPublicName()} : ${ctx.getString(R.string.failed)}!"
    }

    override fun isAvailable(): Boolean = cancelled

    /**
     * @return True, if the last execution did not end with an error.
     */
    override fun isReadOnly(): Boolean = succeeded

    /**
     * Runs [execute] and records its result and duration.
     */
    override fun check(ctx: FragmentActivity, cacheRootDir: File): CacheMigration.MigrationStatus {
        // Set before execute so needsMigration reports true during the run; the finally block
        // clears it even when execute throws.
        running = true

        return try {
            val start = System.currentTimeMillis()
            // Cleared before execute, which may set its own message for this run.
            lastError = null

            val res = execute(ctx, cacheRootDir)
            // Only the Error status counts as failure; any other returned status sets succeeded.
            succeeded = res != CacheMigration.MigrationStatus.Error
            // The duration is recorded only when execute returns normally.
            durationMs = System.currentTimeMillis() - start
            res
        } catch (e: Exception) {
            AppLog.e(e)
            // On an exception, succeeded is cleared; the message goes
            // into lastError, or a generic text if the exception has none.
            succeeded = false
            lastError = CacheMigration.ProviderLabel(e.getMessageOrDefault(ctx.getString(R.string.error_occurred)))
            CacheMigration.MigrationStatus.Error
        } finally {
            running = false

        }
    }

    /**
     * @return "True", if the execute task is still running.
     */
    override fun needsMigration(): Boolean = running

    /**
     * @return The drawable resource id for either success or failure.
     */
    override fun getResultMessage(success: Boolean): Int = if (success)
        R.drawable.ic_success
    else
        R.drawable.ic_failed

    override fun getDescription(ctx: Context): String {
        if (needsMigration()) return progressLabel
        // Once lastError is set, its text is shown instead of the success or failure text.
        lastError?.getPublicName()?.let { return it }

        return if (isReadOnly()) ctx.getString(R.string.ord_diff_stack_success) else ctx.getString(R.string.failed)
    }

    /**
     * Executes the actual migration and returns the status.
     */
    abstract fun execute(activity: FragmentActivity, cacheRootDir: File): CacheMigration.MigrationStatus

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
    }
}
