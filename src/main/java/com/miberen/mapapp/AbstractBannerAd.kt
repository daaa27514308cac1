package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils

abstract class AbstractBannerAd protected constructor(private val defBannerLayoutId: Int) {
    private var bannerView: View? = null

    /**
     * Returns whether the banner ad may be shown for the given consent status.
     *
     * @param ctx the context to use for accessing the relevant data
     * @param consentStatus the consent status flag.
     * @return true if the banner ad is set to be shown, false otherwise.
     */
    abstract fun canShowWithConsent(ctx: Context, consentStatus: AdConsentState): Boolean

    /**
     * Hides the banner view and removes it from its parent.
     */
    open fun destroyBanner(activity: Activity) {
        // Clearing the reference makes showBanner and fadeOutIfShown do nothing until a banner is
        // inflated again. A repeated call also does nothing.
        bannerView?.let {
            it.visibility = View.GONE
            (it.parent as ViewGroup?)?.let { parent ->
                parent.removeView(it)
                parent.requestLayout()
            }
            bannerView = null
        }
    }

    /**
     * To be called from the activity to inflate the banner to the view stub that is supposed to hold
     * the ad banner view.
     *
     * @param listener optional listener that gets notified about banner inflation and clicks.
     */
    fun loadBanner(
        activity: Activity,
        viewStub: ViewStub,
        listener: BannerListener? = null
    ) {
        loadBanner(activity, viewStub, defBannerLayoutId, listener)
    }

    /**
     * These are no-ops and not open, so subclasses cannot override them.
     */
    fun resume() {}

    fun pause() {}

    /**
     * Should return a "pretty" name of the banner ad provider.
     */
    abstract fun getProviderName(ctx: Context): String

    /**
     * Loads the banner to the viewstub.
     */
    abstract fun loadBanner(activity: Activity, stub: ViewStub, bannerLayoutId: Int, listener: BannerListener?)

    abstract fun initialize(activity: Activity)

    /**
     * Returns `true` if a banner can be loaded.
     */
    abstract fun isBannerAvailable(activity: Activity): Boolean

    /**
     * Hides the banner of this activity, e.g. once the app is licensed.
     */
    open fun hideBanner(activity: Activity) {
        bannerView?.visibility = View.GONE
    }

    open fun showBanner(activity: Activity) {
        bannerView?.let {
            // Only a GONE banner is faded in. A visible or INVISIBLE one is left as it is.
            if (it.visibility == View.GONE) {
                fadeIn(activity, it)
            }
        }
    }

    open fun fadeOutIfShown(activity: Activity) {
        bannerView?.let {
            // isShown is also false when an ancestor is hidden, so no fade runs in that case.
            if (it.isShown) {
                fadeOut(activity, it)
            }
        }
    }

    protected fun inflateBannerInto(activity: Activity, stub: View?, listener: BannerListener?) {
        if (stub == null) return
        // The stub must already be attached to a parent, or this cast throws.
        val parent = stub.parent as ViewGroup
        parent.removeView(stub)
        val inflater = activity.layoutInflater
        val v = inflater.inflate(R.layout.ad_banner, parent, false)
        parent.addView(v)
        // This widens the parent container, not the inflated banner.
        parent.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        v.setOnClickListener { listener?.onBannerClick() }
        bannerView = v
        listener?.onBannerInflated(v)
    }

    protected fun fadeOut(ctx: Context, v: View) {
        val anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}

            // Visibility switches to GONE only after the fade ends, so the animation stays
            // visible. showBanner relies on GONE to fade in again.
            override fun onAnimationEnd(animation: Animation) {
                v.visibility = View.GONE
            }
        })
        v.startAnimation(anim)
    }

    protected fun fadeIn(ctx: Context, v: View) {
        val anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in)
        v.startAnimation(anim)
        // The view is made visible right away, and the animation started above fades it in from
        // there.
        v.visibility = View.VISIBLE
    }

    abstract class BannerListener {
        abstract fun shouldShowBanner(): Boolean
        abstract fun onBannerClick()
        abstract fun onBannerInflated(view: View)
    }
}
