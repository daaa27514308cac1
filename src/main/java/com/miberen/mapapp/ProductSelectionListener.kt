package com.miberen.mapapp

/**
 * Told which product the user picked in the shop list.
 */
interface ProductSelectionListener {
    fun onSelected(productDetailsAndPurchase: ProductPurchase)
}
