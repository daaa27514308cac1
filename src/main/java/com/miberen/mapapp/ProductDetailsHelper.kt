/*
 * Formats Play Billing product details for display and builds product query parameters, with no
 * state of its own.
 */
package com.miberen.mapapp

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

object ProductDetailsHelper {

    /**
     * Prefers the one-time price. For subscriptions it uses the first pricing phase of the first
     * offer, and it returns "???" when either is missing.
     */
    fun getFormattedPrice(productDetails: ProductDetails): String {
        val otOfferDetails = productDetails.oneTimePurchaseOfferDetails
        if (otOfferDetails != null) return otOfferDetails.formattedPrice
        val pricingPhases = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases ?: return "???"
        val pricingPhase = pricingPhases.pricingPhaseList.firstOrNull() ?: return "???"
        return pricingPhase.formattedPrice
    }

    fun getProductTypeLabel(ctx: Context, productDetails: ProductDetails): String {
        return when (productDetails.productType) {
            BillingClient.ProductType.SUBS -> {
                // A missing or blank billing period such as P1M gives the plain subscription
                // label; otherwise the period is translated through the key "subsprd_P1M".
                val billingPeriod = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
                    ?.firstOrNull()?.billingPeriod
                if (billingPeriod.isNullOrBlank()) ctx.getString(R.string.type_subscription)
                else ctx.getString(R.string.type_subscription_period, LocalizedStrings.translate("subsprd_$billingPeriod"))
            }
            else -> ctx.getString(R.string.type_one_time_fee)
        }
    }

    /**
     * The flag picks the SUBS or INAPP product type.
     */
    fun newProductParams(sku: String, subscription: Boolean): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(if (subscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
            .build()
    }

    /**
     * Lets a SkuInfo be turned straight into query parameters from its sku and subscription flag.
     */
    fun SkuInfo.toProductParams(): QueryProductDetailsParams.Product = newProductParams(sku, isSubscription)
}
