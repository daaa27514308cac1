// Stand-in for the ads 20+ API class com.google.android.gms.ads.LoadAdError, which the served
// play-services-ads-lite 19.0.1 lacks: why an ad failed to load (the 19.x error code and a text).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {
    override fun toString(): String = "LoadAdError($code, $message)"
}
