/*
 * Requests a Google Play in-app review once an activity is ready and reports through the callback
 * whether the review flow was launched. It also supplies an InAppBillingChecker as its only
 * preloaded source.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.google.android.play.core.review.ReviewManagerFactory
import app.geo.AppLog

/**
 * Basic prompt for requesting the user to submit a review via the Google Play review flow.
 */
abstract class AbstractReviewPrompt : MapAppConfig() {

    override val isEnabled: Boolean = true

    override fun onActivityReady(activity: Activity, cb: (Boolean) -> Unit) {

        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        // The callback gets true as soon as the launch is requested, without waiting for the
        // review UI to finish. A failed request, or an exception while launching, falls through to
        // false, so cb runs once per completion.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                try {
                    val reviewInfo = task.result
                    manager.launchReviewFlow(activity, reviewInfo)
                    cb.invoke(true)
                    return@addOnCompleteListener
                } catch (e: Exception) {
                    AppLog.e(e)
                }
            }
            cb.invoke(false)
        }
    }

    override fun createPreloadedSources(app: Application): Array<CacheMigration> =
        arrayOf(InAppBillingChecker(app.applicationContext))
}
