package com.miberen.mapapp

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.widget.Button
import android.widget.ViewFlipper
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartShowsLicenceTermsAndAcceptingThemRunsTheStartUp() {
        // a device with the Play Store, whose billing service resolves
        val billing = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(billing,
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "BillingService" } })

        // and with free storage (Robolectric reports none unless told)
        ShadowStatFs.registerStats("/", 100_000, 50_000, 50_000)

        val activity = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // first start: the licence terms (licence page, then privacy policy page)
        val lic = activity.supportFragmentManager.findFragmentByTag("lic")
        assertNotNull("licence terms shown on first start", lic)
        val v = lic!!.requireView()
        v.findViewById<Button>(R.id.lic_btn_next).performClick()
        v.findViewById<Button>(R.id.lic_btn_accept).performClick()
        // with the ads consent page, accepting opens it and "done" closes the terms
        if (v.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 2) v.findViewById<Button>(R.id.lic_btn_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("lic.accepted", false))

        // the cache root is chosen, the start-up runs on a worker and reports back on the main thread
        val app = shadowOf(activity.application)
        var service: Intent? = null
        var started: Intent? = null
        val end = System.currentTimeMillis() + 20_000
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            service = service ?: app.nextStartedService
            started = app.nextStartedActivity
            if (started == null) Thread.sleep(20)
        }
        assertEquals(TrackingService::class.java.name, service?.component?.className)
        val mapActivity = MapAppSpecificsLoader.getSpecifics(activity).getMapActivityClass()
        assertEquals(mapActivity.name, started?.component?.className)
        assertTrue(started!!.getBooleanExtra("frst.strt", false))
    }
}
