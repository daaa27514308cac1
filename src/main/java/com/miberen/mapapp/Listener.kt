/*
 * Callback for a product purchase selection, which may be null.
 */
package com.miberen.mapapp

interface Listener {

    fun onSelected(productPurchase: ProductPurchase?)
}
