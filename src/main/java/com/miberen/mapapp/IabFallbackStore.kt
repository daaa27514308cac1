package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.geo.AppLog

/**
 * A simple fallback store for the billing service (in-app-billing).
 * Keeps the confirmed SKUs together with the time of their last check
 * in encrypted preferences.
 */
class IabFallbackStore private constructor(ctx: Context) : BillingStore() {

    companion object : LazyValue<IabFallbackStore, Context>(::IabFallbackStore) {
    }

    /**
     * the list of SKUs (key) and the last time we successfully checked for their purchases.
     */
    private val sku2lastCheck = HashMap<String, Long>()

    private var prefs: SharedPreferences? = null

    init {
        // If encryption setup fails, prefs stays null: loading and saving do nothing and SKUs are
        // only kept in memory.
        try {
            val masterKeyAlias = MasterKey.Builder(ctx).apply {
                setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            }.build()

            prefs = EncryptedSharedPreferences.create(
                ctx,
                "iabfb3",
                masterKeyAlias,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            loadEncryptedData()
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    /**
     * Load the encrypted data from the [SharedPreferences].
     */
    private fun loadEncryptedData() {
        val prefs = prefs ?: return

        // Only Long values are treated as SKU check times; other entries are ignored.
        prefs.all?.entries?.forEach {
            val value = it.value
            if (value is Long) {
                try {
                    val key = it.key
                    sku2lastCheck[key] = value
                    AppLog.i("IABFallbackDB3#readEncryptedData: $key -> $value")
                } catch (e: Exception) {
                    AppLog.e(e)
                }
            }
        }
    }

    private fun saveEncryptedData() {
        val prefs = prefs ?: return

        prefs.edit()?.run {
            // Cleared first so SKUs missing from the map are dropped and the stored data mirrors
            // sku2lastCheck.
            clear()

            if (sku2lastCheck.isNotEmpty()) {
                sku2lastCheck.entries.forEach {
                    putLong(it.key, it.value)
                }
            }
            apply()
        }
    }


    /**
     * @return "true", if we should have a "good" valid purchase (checked within the last 360 days). "False" otherwise.
     */
    fun hasRecentPurchase(): Boolean {
        val currTime = System.currentTimeMillis()
        val values = sku2lastCheck.values
        // 31104000000 ms = 360 × 86,400,000 ms, i.e. 360 days. The newest in-memory time is
        // checked first, then the stored values.
        if (values.isNotEmpty() && currTime - values.sorted().last().toLong() <= 31104000000L) return true

        prefs?.all?.values?.forEach {
            if (it is Long) {
                try {
                    if (currTime - it <= 31104000000L) return true
                } catch (e: Exception) {
                    AppLog.e(e)
                }
            }
        }

        return false
    }

    /**
     * @return Get a copy of the list of "recent" SKUs that are assumed to have a valid payment.
     */
    @Synchronized
    override fun getRecentSkus(): Set<String> {
        val res = HashSet<String>()
        synchronized(sku2lastCheck.entries) {
            val currTime = System.currentTimeMillis()
            sku2lastCheck.entries.forEach {
                // The limit is inclusive; an SKU checked more than 360 days ago is left out.
                if (currTime - it.value <= 31104000000L) {
                    res.add(it.key)
                }
            }
        }

        return res
    }

    /**
     * Update this list of SKUs
     */
    override fun updateSkus(ctx: Context, confirmedSKUs: Collection<String>) {
        synchronized(sku2lastCheck) {
            val currTime = System.currentTimeMillis()

            // Replaces the whole set: every confirmed SKU gets the same time, and an empty
            // collection clears both map and stored data.
            sku2lastCheck.clear()
            for (sku in confirmedSKUs) sku2lastCheck[sku] = currTime

            saveEncryptedData()
        }
    }
}
