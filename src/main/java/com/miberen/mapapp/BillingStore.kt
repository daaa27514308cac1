package com.miberen.mapapp

import android.content.Context

/**
 * A local store of the products (SKUs) whose purchase was last confirmed by the billing service, so
 * that a licence can still be honoured for a while when the service can't be reached.
 */
abstract class BillingStore {

    /** The SKUs confirmed recently enough to count as paid. */
    abstract fun getRecentSkus(): Set<String>

    /** Replaces the stored SKUs by the ones just confirmed. */
    abstract fun updateSkus(ctx: Context, confirmedSKUs: Collection<String>)
}
