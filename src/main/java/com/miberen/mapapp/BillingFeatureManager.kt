package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import app.geo.AppLog
import app.geo.DialogHelper

/**
 * FeatureProvider implementation using Google's Android Billing support.
 *
 * @param application the application context
 * @param googlePBKey the public key from google play (services)
 * @param availFeatures feature flags available for free
 * @param mightHaveFeaturesProVersion feature flags enabled by pro version
 * @param mightHaveFeaturesIAB feature flags enabled by IAB
 * @param sku2fts map of SKUs to enabled features flags
 * @param proVersionEnablingInAppProducts the list of SKUs enabling pro version
 */
abstract class BillingFeatureManager(
    application: Application,
    private val googlePBKey: String,
    availFeatures: Int, mightHaveFeaturesProVersion: Int,
    mightHaveFeaturesIAB: Int,
    private val sku2fts: HashMap<SkuInfo, Int>,
    private val proVersionEnablingInAppProducts: List<SkuInfo>
) :
    LicensedFeature(availFeatures, mightHaveFeaturesProVersion, mightHaveFeaturesIAB),
    IabRepository.IabListener {

    companion object {

        /**
         * Feature flags that may be enabled by in-app products.
         */
        private val featureCodes = listOf(2, 4, 64, 1024, 1, 16, 32, 8, 256, 128, 512)
    }

    /**
     * The IAB repository.
     */
    private var repository: IabRepository? = null

    private var lastInitResult: FeatureProvider.InitResult? = null
    private var initCallback: FeatureProvider.InitCallback? = null

    /**
     * The feature flags owned by this user.
     */
    private var ownedFeatures = 0

    /**
     * Remember the app context.
     */
    private val appContext: Context = application.applicationContext

    /**
     * Maps feature flags to the SKU enabling them.
     */
    private val skuByFeature = SparseArray<String>()

    init {
        // create map of features to SKUs
        sku2fts.forEach { t ->
            val skuInfo = t.key
            val fts = t.value
            val sku = skuInfo.sku

            // When several SKUs carry the same flag, the one iterated last wins, and HashMap
            // iteration order is not defined.
            featureCodes.forEach { c ->
                if (hasFlag(fts, c)) {
                    skuByFeature.put(c, sku)
                }
            }
        }
    }

    /**
     * Returns the feature for the given SKU, -1 unless overridden.
     */
    open fun getFeatureForSku(sku: String): Int {
        return -1
    }

    /**
     * Returns the flags of the first matching SKU, or 0 for an unknown SKU, which leaves an OR
     * with ownedFeatures unchanged.
     */
    private fun getFeaturesForSku(sku: String): Int {
        sku2fts.forEach { t ->
            val skuInfo = t.key
            val fts = t.value
            if (skuInfo.sku == sku) {
                return fts
            }
        }
        return 0
    }

    @Synchronized
    private fun initRepository(application: Application, googlePBKey: String, m: FeatureProvider.InitCallback?) {
        initCallback = m
        repository = IabRepository.getOrCreate(application, googlePBKey, this)
    }

    override fun onResult(result: FeatureProvider.InitResult) {
        AppLog.logMessage("GoogleIABfm#iabRepoInitFinished $result")

        // ownedFeatures only gains bits, here and in onPurchases, and nothing here clears them.
        repository?.ownedProductIds?.let {
            if (it.isNotEmpty()) {
                for (productId in it) {
                    ownedFeatures = ownedFeatures.or(getFeaturesForSku(productId))
                }
            }
        }

        // Must be set before isLicensed runs, because isLicensed uses it to choose between flag
        // 256 and the fallback store.
        lastInitResult = result
        billingState = when {
            isLicensed(appContext) -> FeatureProvider.LicenseState.Pro
            else -> FeatureProvider.LicenseState.Free
        }
        initCallback?.onInitialized(result)
    }

    override fun onPurchases(purchases: Set<Purchase>) {
        AppLog.logMessage("GoogleIABfm#newPurchase ${purchases.size}")
        // The previous bits are kept so listeners receive both the old and the new flags.
        val old = ownedFeatures
        purchases.forEach {
            val productIds = it.products
            for (sku in productIds) {
                ownedFeatures = ownedFeatures.or(getFeaturesForSku(sku))
            }
        }

        billingState = when {
            isLicensed(appContext) -> FeatureProvider.LicenseState.Pro
            else -> FeatureProvider.LicenseState.Free
        }

        listeners.forEach {
            it.onFlagsChanged(old, ownedFeatures)
        }
    }

    /**
     * With a repository and a finished result, the caller is answered at once. Otherwise a new
     * initialization starts and its callback replaces any earlier one, so only the latest caller
     * is notified.
     */
    override fun initialize(application: Application, m: FeatureProvider.InitCallback?) {
        val r = lastInitResult
        synchronized(this) {
            if (repository != null && r != null) {
                m?.onInitialized(r)
            } else {
                initRepository(application, googlePBKey, m)
            }
        }
    }

    /**
     * Stays Pending until the first onResult or onPurchases.
     */
    private var billingState: FeatureProvider.LicenseState = FeatureProvider.LicenseState.Pending

    override fun checkLicense(ctx: Context): FeatureProvider.LicenseState {
        return billingState
    }

    override fun hasFeatureFlag(ctx: Context, flag: Int): Boolean {
        return super.hasFeatureFlag(ctx, flag) || hasFlag(ownedFeatures, flag)
    }

    override fun isTrialActive(ctx: Context): Boolean {
        // Reports a trial whenever the Play Store billing service can be resolved on the device.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")
        val services = ctx.packageManager.queryIntentServices(intent, 0)
        return !services.isEmpty()
    }

    /**
     * True once the billing service answered the set-up (not just the local fallback store).
     */
    fun isBillingAvailable(ctx: Context): Boolean {
        return lastInitResult?.state == FeatureProvider.InitResult.InitState.OK
    }

    /**
     * Whether the feature flag is free or owned through a purchase.
     */
    fun hasFeature(ctx: Context, flag: Int): Boolean = hasFeatureFlag(ctx, flag)

    override fun isLicensed(ctx: Context): Boolean {
        val lir = lastInitResult
        // After a successful init, flag 256 decides. After an error or before any result, only the
        // fallback store's recent purchase counts.
        val lvc = lir != null && lir.state != FeatureProvider.InitResult.InitState.ERROR
        return if (lvc) {
            hasFeatureFlag(ctx, 256)
        } else {
            IabFallbackStore.getInstance(ctx).hasRecentPurchase()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // The repository is disconnected on pause and onResume only calls super.
        repository?.disconnect()
    }

    override fun onUpgradeRequested(act: FragmentActivity, flag: Int) {
        showPurchasePrompt(act)
    }

    override fun showPurchaseHint(act: FragmentActivity, featureId: Int) {
        showPurchasePrompt(act)
    }

    override fun showPurchasePrompt(ctx: FragmentActivity) {
        val f = UpgradeDialogFragment()
        val args = Bundle()
        args.putBoolean("no_title", true)
        f.arguments = args
        DialogHelper.showInActivity(ctx, f)
    }

    fun launchPurchase(ctx: FragmentActivity, productDetails: ProductDetails) {
        repository?.launchPurchaseFlow(ctx, productDetails)
    }

    fun queryProducts(listener: DataCallback<ProductPurchase>) {
        // A null repository is reported through listener.onMessage instead of querying.
        repository?.let {
            it.queryProductDetails(proVersionEnablingInAppProducts, listener)
        } ?: listener.onMessage("iab repository is null")
    }
}
