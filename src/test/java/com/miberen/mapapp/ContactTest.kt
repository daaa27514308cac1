/*
 * Starts the contact and recommendation activities and checks the intents each one launches.
 */
package com.miberen.mapapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactTest {

    @Test
    fun contactMailsTheVendorAndRecommendSharesTheStoreLink() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        val mail = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent uses a mailto URI that includes the app's version name, and the contact
        // activity finishes once it has sent it.
        assertTrue(mail.data.toString(), mail.data.toString().startsWith("mailto:") && mail.data.toString().contains(StorageHelper.getVersionName(contact)))
        assertTrue(contact.isFinishing)

        val recommend = Robolectric.buildActivity(AppRecommendationActivity::class.java).setup().get()
        val chooser = shadowOf(recommend).nextStartedActivity
        // The send intent may come wrapped in a chooser; if so, it is unwrapped from EXTRA_INTENT
        // before its action and text are checked.
        val send = if (chooser.action == Intent.ACTION_CHOOSER) chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else chooser
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(StorageHelper.getStoreUrl(recommend, true)))
    }
}
