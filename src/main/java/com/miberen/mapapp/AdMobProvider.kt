/*
 * Adapts the Google Mobile Ads SDK to the app's banner-ad abstraction, keeping one AdView per
 * Activity and one pending interstitial. loadBanner inflates and registers a banner, and
 * showBanner and fadeOutIfShown fade it. hideBanner destroys the banner and raises the shared
 * destroyed flag, which makes late load callbacks hide their view. destroyBanner starts loading an
 * interstitial, and isBannerAvailable shows and consumes it once it has loaded.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewStub

import com.google.ads.consent.ConsentInformation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback


import java.util.HashMap

@SuppressLint("MissingPermission")
class AdMobProvider(
    ctx: Context,
    defBannerLayoutId: Int,
    admobInterstitialKey: String
) : AbstractBannerAd(defBannerLayoutId) {

    companion object {
        private fun onInitialized(initializationStatus: InitializationStatus) = Unit
    }

    /**
     * Shared across all activities: set by hideBanner, cleared by loadBanner, read by the banner
     * load callback.
     */
    private var destroyed = false

    private val interstitialKey = admobInterstitialKey
    private var interstitialAd: InterstitialAd? = null
    /**
     * True only between a successful interstitial load and the next isBannerAvailable call or load
     * attempt.
     */
    private var interstitialReady: Boolean = false

    private val bannerViews = HashMap<Activity, AdView>()

    init {
        // SDK initialization starts here, once per provider instance, so initialize(activity) has
        // nothing left to do; the completion callback ignores the status.
        MobileAds.initialize(ctx.applicationContext) { onInitialized(it) }
    }

    /**
     * The ads SDK is already initialized when the provider is created.
     */
    override fun initialize(activity: Activity) {}

    override fun getProviderName(ctx: Context): String = ctx.getString(R.string.provider_name)

    override fun canShowWithConsent(ctx: Context, consentStatus: AdConsentState): Boolean {
        val status = ConsentStatusMapper.toAdsConsentStatus(consentStatus)
        // Writes the mapped status into the consent SDK's singleton and reports success
        // unconditionally.
        ConsentInformation.getInstance(ctx).consentStatus = status
        return true
    }

    override fun fadeOutIfShown(activity: Activity) {
        super.fadeOutIfShown(activity)
        val banner = bannerViews[activity] ?: return
        if (banner.isShown) {
            fadeOut(activity, banner)
        }
    }

    override fun destroyBanner(activity: Activity) {
        // Cleared before the request so nothing is shown while it is pending; interstitialAd keeps
        // the old reference until a new ad replaces it.
        interstitialReady = false
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            interstitialKey,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialReady = true
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i(AdMobProvider::class.java.name, "(onAdFailedToLoad()")
                }
            }
        )
    }

    override fun hideBanner(activity: Activity) {
        super.hideBanner(activity)

        bannerViews[activity]?.also {
            it.destroy()
            bannerViews.remove(activity)
        }
        // The entry was just removed, so only the superclass part of fadeOutIfShown can act here.
        fadeOutIfShown(activity)
        destroyed = true
    }

    override fun isBannerAvailable(activity: Activity): Boolean {
        // A ready interstitial is shown, the flag drops and true is returned; otherwise nothing is
        // shown and the result is false.
        return if (interstitialReady) {
            interstitialAd?.show(activity)
            interstitialReady = false
            true
        } else false
    }

    override fun loadBanner(
        activity: Activity,
        viewStub: ViewStub,
        layoutId: Int,
        listener: BannerListener?
    ) {
        destroyed = false
        viewStub.layoutResource = layoutId

        val adView = viewStub.inflate() as AdView
        val request = AdRequest.Builder().build()

        if (listener != null) {
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The provider was hidden after this request started, so the loaded view is
                    // hidden instead of being handed to the listener.
                    if (destroyed) {
                        adView.visibility = View.GONE
                        return
                    }
                    listener.onBannerInflated(adView)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // On failure the listener may ask for a fallback banner inflated in its place;
                    // the AdView itself is hidden either way.
                    if (listener.shouldShowBanner()) {
                        inflateBannerInto(activity, adView, listener)
                    }
                    adView.visibility = View.GONE
                }
            }
        }
        adView.loadAd(request)
        // Replaces any earlier entry for this activity.
        bannerViews[activity] = adView
    }

    override fun showBanner(activity: Activity) {
        super.showBanner(activity)
        val banner = bannerViews[activity] ?: return
        // Only a GONE banner is faded in; a visible one is left as it is.
        if (banner.visibility == View.GONE) {
            fadeIn(activity, banner)
        }
    }
}
