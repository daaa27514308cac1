/*
 * Pairs a product's details with its purchase, which may be null. Two instances are equal only
 * when both fields are equal, and hashCode combines the same two fields, so equal instances share
 * a hash. A null purchase counts as hash 0 and appears as "null" in toString.
 */
package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * Just a simple holder...
 */
class ProductPurchase(val productDetails: ProductDetails, val purchase: Purchase?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductPurchase) return false

        if (productDetails != other.productDetails) return false
        if (purchase != other.purchase) return false

        return true
    }

    override fun hashCode(): Int {
        var result = productDetails.hashCode()
        result = 31 * result + (purchase?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return productDetails.toString() + " -> " + purchase?.toString()
    }


}
