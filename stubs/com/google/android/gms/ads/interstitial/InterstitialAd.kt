// Stand-in for the ads 20+ API (com.google.android.gms.ads.interstitial), which the served
// play-services-ads-lite 19.0.1 lacks: the 20+ load-and-show form, carried out by the served
// library's own interstitial (com.google.android.gms.ads.InterstitialAd).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor(private val ad: com.google.android.gms.ads.InterstitialAd) {

    /** Shows the loaded ad over [activity]. */
    fun show(activity: Activity) {
        if (ad.isLoaded) {
            ad.show()
        }
    }

    companion object {
        /** Loads an interstitial for [adUnitId] and reports the result to [callback]. */
        @JvmStatic
        fun load(ctx: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            val served = com.google.android.gms.ads.InterstitialAd(ctx)
            served.adUnitId = adUnitId
            served.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    callback.onAdLoaded(InterstitialAd(served))
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    callback.onAdFailedToLoad(LoadAdError(errorCode, "Ad failed to load: $errorCode"))
                }
            }
            served.loadAd(request)
        }
    }
}
