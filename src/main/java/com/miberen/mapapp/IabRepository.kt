/*
 * Wraps a Play Billing client that connects on construction and, once setup succeeds, queries
 * in-app and then subscription purchases. It verifies each purchase's signature, records owned
 * product ids and purchases by product, persists purchased ids to a fallback store, acknowledges
 * the batch and reports to the listener. When setup fails, owned ids come from the fallback store
 * instead, and a FALLBACK result is reported. Product details are fetched in two chained queries,
 * the larger group first, filling productDetailsById and delivering ProductPurchase items. The
 * companion object holds one shared instance.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import app.geo.AppLog
import app.geo.getErrorMessage
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.miberen.mapapp.FeatureProvider.InitResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Repository to talk to a PlayBilling store. It basically does the low-level stuff.
 *
 */
class IabRepository private constructor(
    private val application: Application,
    private val publicKey: String,
    private val callback: IabListener
) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Store of purchased product ids that outlives the session; each processed batch writes to it,
     * and loadCachedPurchases reads it when billing setup fails.
     */
    private val purchaseCache = IabFallbackStore.get(application.applicationContext)
    /**
     * Filled by storePurchase and loadCachedPurchases; ids are only ever added here, never
     * removed.
     */
    val ownedProductIds = HashSet<String>()
    /**
     * Maps each product id to its latest verified purchase, whether purchased or pending, so
     * toProduct attaches a pending purchase to its product too.
     */
    private val purchasesBySku = HashMap<String, Purchase>()

    private val billingClient: BillingClient
    /**
     * Filled by both product-detail callbacks, keyed by product id; a later result for the same id
     * replaces the earlier one.
     */
    private val productDetailsById = HashMap<String, ProductDetails>()

    /**
     * onResult carries the setup outcome; onPurchases carries later batches from purchase flows.
     */
    interface IabListener {
        fun onResult(result: InitResult)
        fun onPurchases(purchases: Set<Purchase>)
    }

    /**
     * The client is built with this object as its purchase listener, and the connection outcome
     * arrives later in onBillingSetupFinished.
     */
    init {

        AppLog.debugLog("IABRepository5#init")
        billingClient =
            BillingClient.newBuilder(application.applicationContext).enablePendingPurchases().setListener(this)
                .build()
        connectToBillingService()

    }

    /**
     * Process the [Purchase]s list as provided by Google Play, validate each purchase against
     * our own verification and store them in a local cache representation.
     *
     * @param newBatch the list of [Purchase]s as provided by Google Play.
     */
    private fun processPurchases(newBatch: Set<Purchase>, listener: IabListener? = null) =
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            val ctx = application.applicationContext

            AppLog.debugLog("processPurchases called")
            AppLog.debugLog("processPurchases newBatch content $newBatch")
            // Collects ids of purchased, verified products only; pending purchases go into
            // purchasesBySku but are neither marked owned nor persisted.
            val skus = mutableListOf<String>()

            // Purchase states other than PURCHASED and PENDING match no branch and are ignored.
            newBatch.forEach { purchase ->
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (isPurchaseValid(purchase)) {
                            storePurchase(purchase)
                            purchase.products.forEach { productId ->
                                skus.add(productId)
                            }
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        if (isPurchaseValid(purchase)) {
                            purchase.products.forEach { sku ->
                                purchasesBySku[sku] = purchase
                            }
                        }
                        AppLog.debugLog("Received a pending purchase of SKU: ${purchase.products}")
                    }
                }
            }

            // The store gets only this batch's purchased ids, and an empty list when none were
            // purchased.
            purchaseCache.updateSkus(ctx, skus)

            // Every purchase in the batch is acknowledged, including pending ones and ones that
            // failed verification; a failed acknowledgement is only logged in onAcknowledged.
            acknowledgeStoredPurchases(newBatch.toList())

            // A listener is passed only by the setup query, which then reports OK; updates from
            // purchase flows instead forward the whole unfiltered batch via onPurchases.
            if (null != listener) {
                listener.onResult(InitResult(InitResult.InitState.OK, null))
            } else {
                callback.onPurchases(newBatch)
            }
        }


    /**
     * Query Google Play Billing for existing purchases.
     */
    private fun queryPurchases(listener: IabListener? = null) {
        // The subscription query starts inside the in-app callback, so purchasesResult holds both
        // sets before processing begins.
        AppLog.debugLog("queryPurchasesAsync called")
        val purchasesResult = HashSet<Purchase>()
        var params = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                AppLog.debugLog("queryPurchasesAsync INAPP results: ${purchasesList.size}")
                purchasesResult.addAll(purchasesList)
            }

            params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
            billingClient.queryPurchasesAsync(params) { billingResult1, purchasesList1 ->
                if (billingResult1.responseCode == BillingResponseCode.OK) {
                    AppLog.debugLog("queryPurchasesAsync SUBS results: ${purchasesList1.size}")
                    purchasesResult.addAll(purchasesList1)

                    processPurchases(purchasesResult, listener)
                }
            }
        }
    }

    /**
     * Start a purchase flow.
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val productParamsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)

        // A subscription needs an offer token, and the first listed offer is used; for other
        // product types none is set.
        val offerToken = getOfferToken(productDetails)
        if (offerToken != null) {
            productParamsBuilder.setOfferToken(offerToken)
        }

        val productDetailsParamsList = listOf(productParamsBuilder.build())

        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)

        billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
    }

    fun queryProductDetails(inAppProducts: List<SkuInfo>, listener: DataCallback<ProductPurchase>) {
        // first holds subscriptions and second holds the other products; hidden entries are
        // excluded from both.
        val availProductsRaw = inAppProducts.filter { !it.isHidden }
        val pair: Pair<List<SkuInfo>, List<SkuInfo>> = availProductsRaw.partition { it.isSubscription }
        // the bigger group is queried first
        val skus0: List<SkuInfo>
        val skus1: List<SkuInfo>
        // For example, with 2 subscriptions and 5 other products, the 5 go first; on a tie the
        // subscriptions go first.
        if (pair.second.size > pair.first.size) {
            skus0 = pair.second
            skus1 = pair.first
        } else {
            skus0 = pair.first
            skus1 = pair.second
        }

        val productParamsList0 = ArrayList<QueryProductDetailsParams.Product>()
        skus0.forEach { skuInfo ->
            productParamsList0.add(with(ProductDetailsHelper) { skuInfo.toProductParams() })
        }

        val productParamsList1 = ArrayList<QueryProductDetailsParams.Product>()
        skus1.forEach { skuInfo ->
            productParamsList1.add(with(ProductDetailsHelper) { skuInfo.toProductParams() })
        }

        // Only exceptions thrown while building or starting the first query are caught here;
        // failures reported in callbacks go through onInappDetailsResult.
        try {
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productParamsList0)
                    .build()

            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                onInappDetailsResult(
                    productParamsList1,
                    listener,
                    billingResult,
                    productDetailsList
                )
            }
        } catch (e: Exception) {
            listener.onMessage(e.getErrorMessage(application))
            AppLog.logError(e)
        }
    }

    /**
     * Handles whichever group was queried first: it caches details, builds items, and then either
     * delivers them or starts the second query, passing the partial list along.
     */
    private fun onInappDetailsResult(
        products: ArrayList<QueryProductDetailsParams.Product>,
        listener: DataCallback<ProductPurchase>,
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {

        if (billingResult.responseCode == BillingResponseCode.OK) {

            val availProducts = arrayListOf<ProductPurchase>()
            productDetailsList.forEach { productDetails ->
                val productId = productDetails.productId
                productDetailsById[productId] = productDetails
                availProducts.add(toProduct(productDetails))
            }

            // An empty second group leaves nothing more to ask, so the first group's items are
            // delivered at once.
            if (products.isEmpty()) {
                listener.onItems(availProducts)
            } else {
                val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build()
                billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult1, productDetailsList1 ->
                    onSubsDetailsResult(
                        availProducts,
                        listener,
                        billingResult1,
                        productDetailsList1
                    )
                }
            }

        } else {
            // A failed first query reports its debug message and never starts the second query.
            val msg = billingResult.debugMessage
            listener.onMessage(msg)
            AppLog.debugLog(billingResult.debugMessage)
        }
    }

    /**
     * Appends the second group's items to the first group's list and delivers the combined list;
     * on failure nothing at all is delivered.
     */
    private fun onSubsDetailsResult(availProducts: ArrayList<ProductPurchase>, listener: DataCallback<ProductPurchase>, it: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        if (it.responseCode ==
            BillingResponseCode.OK
        ) {

            productDetailsList.forEach { productDetails ->
                val productId = productDetails.productId
                productDetailsById[productId] = productDetails
                availProducts.add(toProduct(productDetails))
            }

            listener.onItems(availProducts)
        }
    }

    private fun acknowledgeStoredPurchases(newBatch: List<Purchase>) {
        newBatch.forEach { purchase ->
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            // Each acknowledgement is a separate asynchronous call, and each result reaches
            // onAcknowledged on its own.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                onAcknowledged(billingResult)
            }
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            AppLog.debugLog("acknowledgePurchasesAsync response is ${billingResult.debugMessage}")
        }
    }

    /**
     * One purchase can cover several products, so each id is marked owned and mapped to this
     * purchase.
     */
    private fun storePurchase(purchase: Purchase) {
        purchase.products.forEach { sku ->
            ownedProductIds += sku
            purchasesBySku[sku] = purchase
        }
    }

    /**
     * Establish a connection to Google Play.
     *
     * @return `true` if the connection establishment is under way or `false` if already done before.
     */
    private fun connectToBillingService(): Boolean {
        AppLog.debugLog("connectToPlayBillingService")
        // A connection starts only when the client isn't ready; calls made while it is ready do
        // nothing.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }


    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            // A lost service triggers a reconnect, but the purchase outcome is not retried.
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToBillingService()
            // An OK result with a null list does nothing; otherwise the batch is processed without
            // a listener, so it reaches callback.onPurchases.
            BillingResponseCode.OK -> if (purchases != null) {
                processPurchases(purchases.toSet())
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                AppLog.debugLog(billingResult.debugMessage)
                // The full purchase list is queried again so the owned item gets processed and
                // reported through onPurchases.
                queryPurchases()
            }
            else -> {
                AppLog.debugLog(billingResult.debugMessage)
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                AppLog.debugLog("onBillingSetupFinished successfully")
                // Passing callback as the listener makes processing end in onResult(OK) rather
                // than onPurchases.
                queryPurchases(callback)
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                AppLog.debugLog(billingResult.debugMessage)
                // Fallback ids are loaded before FALLBACK is reported, so ownedProductIds is
                // already filled when the listener runs.
                loadCachedPurchases()
                callback.onResult(InitResult(InitResult.InitState.FALLBACK, "Billing unavailable"))
            }
            else -> {
                AppLog.debugLog(billingResult.debugMessage)
                loadCachedPurchases()
                callback.onResult(InitResult(InitResult.InitState.FALLBACK, application.getString(R.string.billing_setup_failed)))
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        AppLog.debugLog("onBillingServiceDisconnected")
        // Reconnects at once, with no delay or retry limit here.
        connectToBillingService()
    }

    fun disconnect() {
        billingClient.endConnection()
        AppLog.debugLog("endDataSourceConnections")
    }


    private fun toProduct(productDetails: ProductDetails): ProductPurchase {
        // The purchase is null when no verified purchase of that product has been seen in this
        // session.
        return ProductPurchase(productDetails, purchasesBySku[productDetails.productId])
    }

    private fun getOfferToken(productDetails: ProductDetails): String? {
        return if (productDetails.productType == "subs") {
            productDetails.subscriptionOfferDetails?.let {
                it.firstOrNull()?.offerToken
            }
        } else {
            null
        }

    }

    private fun loadCachedPurchases() {
        // Ids from the fallback store are added to any ids already present.
        val skus = purchaseCache.getRecentSkus()
        if (skus.isNotEmpty()) {
            ownedProductIds.addAll(skus)
        }
    }

    /** Verifies that the purchase was signed correctly for this developer's public key. */
    private fun verifySignature(purchase: Purchase): Boolean {
        // Checks the purchase's original JSON and signature against the publicKey given at
        // creation.
        return PurchaseVerifier.verifyPurchase(publicKey, purchase.originalJson, purchase.signature)
    }

    private fun isPurchaseValid(purchase: Purchase): Boolean {
        // Does the purchase have a valid signature?
        return verifySignature(purchase)
    }

    companion object {
        /**
         * The single shared repository, written under the companion lock by getOrCreate or
         * directly by setInstance.
         */
        @Volatile
        private var instance: IabRepository? = null

        fun setInstance(instance0: IabRepository) {
            instance = instance0
        }

        fun getInstance(): IabRepository? = instance

        /**
         * Get the singleton instance of the IabRepository - this will also initialize the repo.
         *
         * @param application The application that holds the application context.
         * @param callback A callback listener for status events.
         * @return A ready-to-use repository.
         */
        fun getOrCreate(application: Application, pKey: String, callback: IabListener) =
            getInstance() ?: synchronized(this) {
                // The second check inside the lock means threads racing past the first check
                // create only one repository; later calls return it and ignore their arguments.
                getInstance()
                    ?: IabRepository(application, pKey, callback)
                        .also { setInstance(it) }
            }
    }
}
