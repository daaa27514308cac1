package com.miberen.mapapp

/**
 * Container for a product or subscription request SKIU
 */
class ProductRequest(val sku: String, val subscription: Boolean, val hidden: Boolean = false)
