package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Feature provider. Checks the feature flags and the license state.
 */
abstract class FeatureProvider(

    private val dfs: Int,
    private val mightHaveFeaturesProVersion: Int,
    private val mightHaveFeaturesIAB: Int

) {

    /**
     * Interface definition for a callback to be invoked when the feature flags change.
     */
    interface FlagsChangeListener {
        /**
         * Listeners get both whole flag sets and compare bits themselves to detect a transition,
         * as MapAppViewModel does for 256.
         */
        fun onFlagsChanged(oldFlags: Int, newFlags: Int)
    }

    /**
     * Interface definition for a callback to be invoked when initialization is completed.
     */
    fun interface InitCallback {
        /**
         * Callback function.
         *
         * @param[initResult] the [InitResult] with result and optional error message
         */
        fun onInitialized(initResult: InitResult)
    }

    /**
     * Possible states of license.
     */
    enum class LicenseState {
        Pending, Free, Pro, Error
    }

    /**
     * Listeners for this [FeatureProvider].
     */
    val listeners = ArrayList<FlagsChangeListener>()

    /**
     * Objects initialization for this [FeatureProvider]
     *
     * @param[application] the application
     * @param[callback] optional [InitCallback]
     */
    open fun initialize(application: Application, callback: InitCallback?) {
        // The default calls back synchronously, before initialize returns, and always with OK. A
        // null callback gets no notice.
        callback?.onInitialized(InitResult(InitResult.InitState.OK))
    }

    /**
     * Check for current license.
     *
     * @param[ctx] the Context
     * @return the [LicenseState]
     */
    abstract fun checkLicense(ctx: Context): LicenseState

    /**
     * App lifecycle - onPause event.
     */
    open fun onPause() {
    }

    /**
     * App lifecycle - onResume event.
     */
    open fun onResume() {
    }

    /**
     * Frees what the provider holds; nothing by default.
     */
    open fun release() {}

    /**
     * Handle an activity result.
     *
     * @param[requestCode] the request code
     * @param[resultCode] the result code
     * @param[data] an intent with data
     *
     * @return true if the intent was handled;  false if not;
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The default reports every result as not handled.
        return false
    }

    /**
     * Check if the given license state contains the flag.
     *
     * @param[state] an integer denoting license state
     * @param[f] the to-check flag
     * @return true if [f] is set within [state]
     */
    protected fun hasFlag(state: Int, f: Int): Boolean {
        // True if any bit of f is set in state. With f = 3, a state holding only 1 or only 2
        // matches.
        return (state and f) > 0
    }

    /**
     * Check if pro feature is locked for this FeatureProvider.
     *
     * @param[ctx] the Context
     * @param[f] the flag to check
     * @return false in the default implementation
     */
    open fun hasProFeature(ctx: Context, f: Int): Boolean {
        return false
    }

    /**
     * Check if the given feature is activated.
     * By default, simply checks the given flags.
     *
     * @param[ctx] the Context (currently not used in default implementation)
     * @param[f] the flag to check
     * @return true if the feature is activated
     */
    open fun hasFeatureFlag(ctx: Context, f: Int): Boolean {
        // Only dfs is consulted, and ctx is ignored here.
        return hasFlag(dfs, f)
    }

    /**
     * Check if trial time is available.
     *
     * @param[ctx] the Context
     * @return true if trial is available
     */
    open fun isTrialActive(ctx: Context): Boolean {
        return false
    }

    /**
     * Check if licensed for base layers.
     *
     * @param[ctx] the Context
     * @return true if the base layers flag is set
     */
    open fun isLicensed(ctx: Context): Boolean {
        // 256 is the base layers bit, the same bit MapAppViewModel watches in onFlagsChanged.
        return hasFeatureFlag(ctx, 256)
    }

    /**
     * Check if the given feature is purchased.
     *
     * @param[f] the flag to chaeck
     * @return true if feature is purchased
     */
    fun isPurchased(f: Int): Boolean {
        // Either mask suffices and dfs is not consulted, so isPurchased and hasFeatureFlag can
        // disagree for the same flag.
        return hasFlag(mightHaveFeaturesProVersion, f) || hasFlag(mightHaveFeaturesIAB, f)
    }

    /**
     * Check if the given feature is enabled
     *
     * @param[ctx] the Context
     * @param[f] the flag to check
     *
     * @return true if the feature is enabled
     */
    open fun isEnabledFor(ctx: Context, f: Int): Boolean {
        return false
    }

    /**
     * Handle upgrade requests on given [FragmentActivity].
     *
     * @param[act] the FragmentActivity
     * @param[feature] the feature to check for
     */
    open fun onUpgradeRequested(act: FragmentActivity, feature: Int) {}

    /**
     * Result of [InitCallback].
     *
     * @property[state] the [InitState]
     * @property[errMsg] error message
     */
    class InitResult(val state: InitState, val errMsg: String? = null) {
        enum class InitState { OK, FALLBACK, ERROR }

        override fun toString(): String {
            // Delegates to Any.toString, so the output holds neither state nor errMsg.
            return super.toString()
        }
    }

    companion object
}
