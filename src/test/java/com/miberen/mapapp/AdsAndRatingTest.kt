/*
 * Drives the ad consent screen, the ad banner, the ad behaviour of the waypoint list, and the
 * rating dialog through real Robolectric activities. State passes between steps through shared
 * preferences, which the tests read to see what a tap stored. The rating tests first report the
 * active network as Wi-Fi and then ask RatingDialogFragment with a given start count, idling the
 * main looper so the dialog's fragment transaction runs. Tests that need the tracking service or
 * billing answer wait by polling the looper.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AdsAndRatingTest {

    /**
     * A getter, so each test reads the application Robolectric created for it.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun consentSwitchStoresTheChoiceForTheAdService() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its switch can be looked up on the next
        // line.
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, AdConsentFragment(), "consent").commitNow()
        val switch = act.findViewById<Switch>(R.id.switch_personalized_ads)

        // Each switch change is expected to write the preference and the consent library's status
        // together.
        switch.isChecked = true
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("personalized_ads", false))
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(ctx).consentStatus)

        switch.isChecked = false
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("personalized_ads", true))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(ctx).consentStatus)
    }

    @Test
    fun reopenedConsentScreenKeepsTheEarlierChoice() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("personalized_ads", true).commit()
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, AdConsentFragment(), "consent").commitNow()
        val switch = act.findViewById<Switch>(R.id.switch_personalized_ads)
        // The fragment reads the stored choice on creation and shows the switch already on.
        assertTrue(switch.isShown)
        assertTrue(switch.isChecked)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("personalized_ads", false))
    }

    @Test
    fun unlicensedUsersGetTheBannerWhichHidesAgain() {
        // The banner is only expected for an unlicensed app; this checks that precondition first.
        assertFalse(StorageHelper.isLicensed(RuntimeEnvironment.getApplication()))
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val root = FrameLayout(act)
        val stub = ViewStub(act)
        root.addView(stub)
        act.setContentView(root)

        val banner = MapAppSpecificsLoader.getSpecifics(act).createSyncSettings(act)!!
        banner.loadBanner(act, stub)
        // loadBanner must replace the stub with an AdView, which takes index 0 in the root.
        val adView = root.getChildAt(0)
        assertTrue(adView is AdView)

        banner.hideBanner(act)
        // Idling runs work hideBanner posted to the main looper before availability is checked.
        idle()
        assertFalse(banner.isBannerAvailable(act))
    }

    @Test
    fun unlicensedListShowsTheBannerAndLeavesWithoutAnInterstitialThatDidNotLoad() {
        com.miberen.mapapp.geodata.bindTrackingService(RuntimeEnvironment.getApplication())
        // the start-up asks the billing service, which answers unpaid here
        var result: FeatureProvider.InitResult? = null
        // The callback sets result; the loop below idles for up to 10 s until it arrives, so the
        // list opens after the start-up check.
        MapAppSpecificsLoader.getSpecifics(ctx).createTileSource(RuntimeEnvironment.getApplication()).initialize(RuntimeEnvironment.getApplication()) { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        val act = Robolectric.buildActivity(com.miberen.mapapp.lists.WaypointListActivity::class.java).setup().get()
        // Walks the view tree depth-first and collects every AdView; exactly one must be found in
        // the list's window.
        fun ads(v: android.view.View): List<AdView> = when (v) {
            is AdView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { ads(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertEquals(1, ads(act.window.decorView).size)
        // the interstitial asked for on opening can't load here (the served ads library answers
        // "failed"), so leaving the list shows none and just closes it
        idle()
        act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK))
        assertTrue(act.isFinishing)
        // Back must finish the list and start no other activity.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    /**
     * Reports Wi-Fi as the transport of the active network.
     */
    private fun online() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun ratingDialog(act: AppCompatActivity) =
        act.supportFragmentManager.fragments.filterIsInstance<RatingDialogFragment>().firstOrNull()

    @Test
    fun ratingIsAskedFromTheFourthStartAndNeverAgainAfterNever() {
        online()
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A start count of 3 shows no dialog; the count of 4 below does.
        RatingDialogFragment.showIfEligible(act, 3)
        idle()
        assertNull("not before the fourth start", ratingDialog(act))

        RatingDialogFragment.showIfEligible(act, 4)
        idle()
        val dlg = ratingDialog(act)
        assertNotNull(dlg)
        (dlg!!.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button stores dont_ask in the rating preferences file, after which even a
        // start count of 50 shows no dialog.
        assertTrue(ctx.getSharedPreferences("rating", Context.MODE_PRIVATE).getBoolean("dont_ask", false))

        val act2 = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        RatingDialogFragment.showIfEligible(act2, 50)
        idle()
        assertNull("never asked again", ratingDialog(act2))
    }

    @Test
    fun theMapAsksForARatingOnTheFourthStart() {
        online()
        // The stored start count is set to 4 before the map opens.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("app_sc", 4).apply()
        com.miberen.mapapp.geodata.bindTrackingService(RuntimeEnvironment.getApplication())
        val map = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java).setup().get()
        // idleUntil keeps idling until the map's rating dialog appears.
        com.miberen.mapapp.geodata.idleUntil { ratingDialog(map) != null }
        assertNotNull(ratingDialog(map))
    }

    @Test
    fun rateNowOpensTheStorePage() {
        online()
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        RatingDialogFragment.showIfEligible(act, 7)
        idle()
        val shown = shadowOf(ratingDialog(act)!!.dialog as android.app.AlertDialog)
        assertEquals("Rate Map App", shown.title.toString())
        assertEquals("If you like the app, please take a moment to rate it.", shown.message.toString())
        (ratingDialog(act)!!.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val forward = shadowOf(act).nextStartedActivity
        assertEquals(RatingForwardActivity::class.java.name, forward.component!!.className)
        val fwd = Robolectric.buildActivity(RatingForwardActivity::class.java, forward).setup().get()
        // The forward activity opens the store URL and marks the app as rated in the default
        // preferences.
        assertEquals(StorageHelper.getStoreUrl(fwd), shadowOf(fwd).nextStartedActivity.data.toString())
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("app_rated", false))
    }
}
