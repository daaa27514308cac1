package com.miberen.mapapp

/**
 * A product of the in-app store as the feature provider knows it: its product id (SKU), whether it
 * is a (monthly) subscription and whether it is hidden from the shop list (still honoured when
 * owned, but no longer offered).
 */
data class SkuInfo(val sku: String, val monthly: Boolean = false, val isHidden: Boolean = false) {

    /** Subscriptions are queried and bought as "subs", all others as one-time "inapp" products. */
    val isSubscription: Boolean
        get() = monthly
}
