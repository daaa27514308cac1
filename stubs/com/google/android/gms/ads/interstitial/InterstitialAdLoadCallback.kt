// Stand-in for the ads 20+ API (com.google.android.gms.ads.interstitial), which the served
// play-services-ads-lite 19.0.1 lacks: told whether an interstitial ad loaded.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
