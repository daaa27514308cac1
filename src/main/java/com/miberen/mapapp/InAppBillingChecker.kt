/*
 * Checks whether the tile source offers billing, whether the PRO feature flag is set, and for PRO,
 * whether a recent purchase is stored. execute returns Ok or Error and always sets lastError to a
 * label: the version name on success, or the exception text on failure. getResultMessage gives the
 * license_ok drawable only for a successful run with a license. onBeforeExecute reads proVersion,
 * which stays false until an execute has set it.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R
import java.io.File

/**
 * Cache action that checks the in-app billing state and whether the PRO version is licensed.
 *
 * @param ctx Context
 */
class InAppBillingChecker(ctx: Context) : AbstractCacheAction(
    ctx, CacheMigration.ProviderLabel(ctx.getString(R.string.in_app_billing))
) {

    private var proVersion = false
    /**
     * Set only when proVersion is true; otherwise it keeps its previous value.
     */
    private var hasProLicense = false

    private fun checkProLicense(ctx: Context): Boolean {
        val store = IabFallbackStore.getInstance(ctx)
        return store.hasRecentPurchase()
    }

    override fun getResultMessage(success: Boolean): Int = if (success && hasProLicense) R.drawable.license_ok else super.getResultMessage(success)

    override fun execute(activity: FragmentActivity, cacheRootDir: File): CacheMigration.MigrationStatus {
        return try {
            val ctx = activity.applicationContext
            val tileSource = MapAppSpecificsLoader.getSpecifics(ctx).createTileSource(activity.application)

            // If the tile source is not a BillingFeatureManager, the cast throws. The catch below then
            // reports Error.
            if ((tileSource as BillingFeatureManager).isBillingAvailable(ctx)) {
                // feature flag of the PRO version
                proVersion = tileSource.hasFeature(ctx, 256)

                // Set on success too, so the result label names the detected version.
                lastError =
                    CacheMigration.ProviderLabel(
                        if (proVersion) "PRO Version" else "Free version"
                    )

                if (proVersion) {
                    hasProLicense = checkProLicense(ctx)
                }
                CacheMigration.MigrationStatus.Ok
            } else {
                CacheMigration.MigrationStatus.Error
            }
        } catch (e: Exception) {
            // Uses the localized message, then the plain message, then a generic string. The
            // second label argument falls back to the exception class name.
            lastError =
                CacheMigration.ProviderLabel(
                    e.localizedMessage ?: e.message ?: activity.getString(R.string.error_occurred),
                    e.message ?: e.javaClass.name
                )

            CacheMigration.MigrationStatus.Error
        }
    }

    override fun onBeforeExecute(ctx: FragmentActivity, cacheRootDir: File) {
        if (proVersion) {
            Toast.makeText(ctx, R.string.pro_version_active, Toast.LENGTH_SHORT).show()
        } else {
            // Runs whenever proVersion is false, including before any execute has run.
            AppUtils.initLicenseCheck(ctx)
        }
    }
}
