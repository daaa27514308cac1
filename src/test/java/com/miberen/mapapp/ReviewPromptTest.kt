/*
 * Runs the app's review prompt against the review library's FakeReviewManager, installed by a
 * Robolectric shadow of ReviewManagerFactory. The test expects the ready callback to report that
 * the review flow launched.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Hands the app the review library's own fake manager in place of the Play Store's. */
@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        /**
         * JvmStatic makes create a static method, matching the static factory method it shadows.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager = FakeReviewManager(context)
    }
}

/**
 * instrumentedPackages lets Robolectric apply the shadow to classes from the review package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReviewManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.review"])
class ReviewPromptTest {

    @Test
    fun readyActivityGetsTheReviewFlow() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var launched: Boolean? = null
        // The callback receives whether the flow launched; launched stays null until it fires.
        MapAppSpecificsLoader.getSpecifics(act).onActivityReady(act) { launched = it }
        val end = System.currentTimeMillis() + 10_000
        while (launched == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A timeout leaves null, which fails this check just as false does.
        assertEquals(true, launched)
    }
}
