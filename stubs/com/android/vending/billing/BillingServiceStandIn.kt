// Stand-in for the Play Store's billing service, the host that Google Play Billing (the served
// billing library 5.1.0) binds to with "com.android.vending.billing.InAppBillingService.BIND";
// no Play Store can be had here. It answers, in the interface "IInAppBillingService" that the
// library's proxy speaks, the calls that library makes: billing supported, product details,
// owned purchases and acknowledgement; a purchase flow is answered "user cancelled". It sells
// nothing and holds no purchase, so the app stays unpaid, unless a test's own call adds a product
// or a purchase (whose signature the app still checks).
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONArray
import org.json.JSONObject

class BillingServiceStandIn : Binder() {

    private class Product(val id: String, val type: String, val title: String, val price: String)
    private class Owned(val id: String, val type: String, val token: String, val time: Long, val signature: String)

    private val products = java.util.Collections.synchronizedList(ArrayList<Product>())
    private val purchases = java.util.Collections.synchronizedList(ArrayList<Owned>())

    /** Offers a product of [type] ("inapp" or "subs", the latter billed monthly) at [price] as the store shows it. */
    fun addProduct(id: String, type: String, title: String, price: String) {
        products += Product(id, type, title, price)
    }

    /** Records a purchase of [id] with the given [signature], as the store would hand it back. */
    fun addPurchase(id: String, type: String, signature: String) {
        purchases += Owned(id, type, "token-$id-${purchases.size}", System.currentTimeMillis(), signature)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in listOf(1, 4, 8, 11, 901, 902)) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        data.readInt() // API version
        val packageName = data.readString() ?: ""
        val arg = data.readString() ?: "" // product type; the purchase token for an acknowledgement
        val answer = Bundle().apply { putInt(RESPONSE_CODE, 0) }
        when (code) {
            // isBillingSupported: both product types are
            1 -> {
                reply?.writeNoException()
                reply?.writeInt(0)
                return true
            }
            // getSkuDetailsExtraParams: the asked-for products of the type
            901 -> {
                val asked = readBundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty()
                answer.putStringArrayList("DETAILS_LIST", ArrayList(synchronized(products) {
                    products.filter { it.type == arg && it.id in asked }.map { productJson(it, packageName) }
                }))
            }
            // getPurchases / getPurchasesExtraParams: the purchases of the type, in one page
            4, 11 -> {
                val owned = synchronized(purchases) { purchases.filter { it.type == arg } }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.map { it.id }))
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.map { purchaseJson(it, packageName) }))
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.map { it.signature }))
            }
            // getBuyIntentExtraParams: no purchase screen here, the user backs out
            8 -> {
                answer.putInt(RESPONSE_CODE, 1)
                answer.putString("DEBUG_MESSAGE", "No purchase screen on this device.")
            }
            // 902, acknowledgePurchase: done
        }
        reply?.writeNoException()
        reply?.writeInt(1)
        answer.writeToParcel(reply, 0)
        return true
    }

    private fun readBundle(data: Parcel): Bundle? =
        if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null

    private fun productJson(p: Product, packageName: String): String {
        val json = JSONObject().put("productId", p.id).put("type", p.type).put("title", p.title)
            .put("name", p.title).put("description", "").put("packageName", packageName)
        if (p.type == "subs") {
            val phase = JSONObject().put("formattedPrice", p.price).put("billingPeriod", "P1M")
                .put("recurrenceMode", 1)
            json.put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", "monthly")
                .put("offerIdToken", "offer-${p.id}").put("pricingPhases", JSONArray().put(phase))
                .put("offerTags", JSONArray())))
        } else {
            json.put("oneTimePurchaseOfferDetails", JSONObject().put("formattedPrice", p.price))
        }
        return json.toString()
    }

    private fun purchaseJson(o: Owned, packageName: String): String =
        JSONObject().put("orderId", "order-${o.token}").put("packageName", packageName)
            .put("productId", o.id).put("purchaseTime", o.time).put("purchaseState", 0)
            .put("purchaseToken", o.token).put("acknowledged", false).toString()

    companion object {
        const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        private const val RESPONSE_CODE = "RESPONSE_CODE"
    }
}
