/*
 * Runs the app's licensing paths under Robolectric: the feature provider made by the flavour's
 * specifics, the purchase and shop dialogs, the free-version waypoint trial and the go-pro
 * redirect. Before each test, reflection resets IabRepository's static instance and the
 * ServerTileLayer lazy value, so every test builds its provider from scratch. Tests either leave
 * billing unanswered or register a billing service with the package manager through playStore().
 * They then initialise the provider, wait for its callback by idling the main looper, and inspect
 * the fragments and views it opens. Most tests also check that the app still reports itself
 * unlicensed.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.BillingServiceStandIn
import org.robolectric.RuntimeEnvironment
import app.track.Waypoint
import app.layers.WaypointStore
import app.layers.reopenStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks already queued on the main looper, so callbacks posted by background work and
     * pending fragment transactions get delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition, then idles the main looper and sleeps 20 ms between checks, for at
     * most 10 s. A timeout returns quietly, so the caller must assert the outcome itself.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** Each test is a new app process: no feature provider or billing client left from another. */
    @Before
    fun newProcess() {
        // The static instance field is set to null, as in a new process where no repository exists
        // yet.
        IabRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The private Application constructor is kept so that the creator installed below can
        // build a new layer.
        val ctor = ServerTileLayer::class.java.getDeclaredConstructor(Application::class.java).apply { isAccessible = true }
        // ServerTileLayer's companion is used as a LazyValue here; nulling its value field drops
        // any layer cached by an earlier test.
        LazyValue::class.java.getDeclaredField("value").apply { isAccessible = true }.set(ServerTileLayer, null)
        // The creator is reinstalled as a lambda that calls the captured constructor, so the next
        // lazy access builds a fresh ServerTileLayer for the given Application.
        LazyValue::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(ServerTileLayer, { a: Application -> ctor.newInstance(a) })
    }

    @Test
    fun withoutTheStoreTheAppAnswersUnpaidAndTheShopSaysSo() {
        // the flavour's feature provider, on Play Billing; here no billing service answers
        val provider = MapAppSpecificsLoader.getSpecifics(app).createTileSource(app)
        // The rest of the test depends on the flavour's tile source being the ServerTileLayer
        // reset above.
        assertTrue(provider is ServerTileLayer)
        var result: FeatureProvider.InitResult? = null
        // Initialisation reports back through a callback, which may arrive later on the main
        // looper, so the result is captured and polled below.
        provider.initialize(app) { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertNotNull(result)
        // With no billing service resolving, initialisation must end in some state other than OK.
        assertNotEquals(FeatureProvider.InitResult.InitState.OK, result!!.state)
        assertFalse(provider.isLicensed(app))
        assertFalse(provider.hasFeatureFlag(app, 256))
        assertEquals(FeatureProvider.LicenseState.Free, provider.checkLicense(app))
        // StorageHelper has to agree with the provider, because other screens ask it instead of
        // the provider.
        assertFalse(StorageHelper.isLicensed(app))

        // the purchase dialog leads to the shop, which can't list products here
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The dialog is added as a fragment, so the idle that follows is needed before it can be
        // found.
        StorageHelper.showDefaultDialog(act)
        idle()
        val purchase = act.supportFragmentManager.fragments.filterIsInstance<PurchaseDialogFragment>().single()
        (purchase.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val shop = act.supportFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().single()
        val flipper = shop.requireView().findViewById<ViewFlipper>(R.id.viewflipper)
        val end2 = System.currentTimeMillis() + 10_000
        // The shop's flipper starts on child 0, and child 2 is its error page. The loop waits for
        // the failed product query to switch to it.
        while (flipper.displayedChild != 2 && System.currentTimeMillis() < end2) { idle(); Thread.sleep(20) }
        assertEquals("error page", 2, flipper.displayedChild)
    }

    /** A Play Store whose billing service answers (selling nothing unless the test adds a product). */
    private fun playStore(): BillingServiceStandIn {
        // The intent the billing client binds with. The resolve info makes the package manager
        // resolve it to the component below.
        val billing = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val cn = ComponentName("com.android.vending", "BillingService")
        shadowOf(app.packageManager).addResolveInfoForIntent(billing,
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = cn.packageName; name = cn.className } })
        val store = BillingServiceStandIn()
        // The copy carries an explicit component, so a bind to that component receives this
        // store's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(billing).setComponent(cn), cn, store)
        return store
    }

    @Test
    fun aPaidAddMapEntryLeadsUnpaidUsersToTheStoreWhichSaysItHasNothingToSell() {
        playStore()
        // the app's start-up has set up the feature provider
        var result: FeatureProvider.InitResult? = null
        // Initialising before the screen opens matches app start-up, so the provider is ready when
        // the paid entry is tapped.
        MapAppSpecificsLoader.getSpecifics(app).createTileSource(app).initialize(app) { result = it }
        waitFor { result != null }
        val act = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        // Menu id 2300 is chosen with a fake item; the wait below expects it to open a
        // SettingsFragment.
        act.onOptionsItemSelected(RoboMenuItem(2300))
        waitFor { act.supportFragmentManager.fragments.any { it is SettingsFragment } }
        val addMap = act.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        // Collects every view whose text contains "MBTiles"; single() fails the test unless
        // exactly one entry matches.
        val mbtiles = ArrayList<View>().also { addMap.requireView().findViewsWithText(it, "MBTiles", View.FIND_VIEWS_WITH_TEXT) }
        mbtiles.single().performClick()
        idle()
        val hint = act.supportFragmentManager.fragments.filterIsInstance<PurchaseDialogFragment>().single().dialog as android.app.AlertDialog
        val msg = hint.findViewById<TextView>(android.R.id.message)
        assertEquals("This feature is available in the full version only.", msg.text.toString())
        assertTrue(msg.isShown)
        hint.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Ok opens the store, which lists nothing here and says so
        val shop = act.supportFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().single()
        assertTrue(shop.dialog!!.isShowing)
        assertEquals("Buy the full version", shadowOf(shop.dialog).title)
        val empty = shop.requireView().findViewById<TextView>(R.id.empty)
        // The empty-list text is filled in only after the product query returns, so the test waits
        // until it is laid out with a width.
        waitFor { empty.isShown && empty.width > 0 }
        assertEquals("No items", empty.text.toString())
        assertTrue(empty.isShown && empty.width > 0 && empty.height > 0)
        assertFalse(StorageHelper.isLicensed(app))
    }

    @Test
    fun theShopListsTheStoresProductWithItsPriceAndTheAppStaysUnpaid() {
        // a Play Store that offers the monthly product the shop asks for
        val store = playStore()
        // The store offers one subscription product. Its id comes from xorDecrypt, and the shop
        // lists it only if it matches the id the shop queries.
        store.addProduct(xorDecrypt("DRQBHgMzD0QV", "null"), "subs", "Pro version (Map App)", "€2.99")

        val provider = MapAppSpecificsLoader.getSpecifics(app).createTileSource(app)
        var result: FeatureProvider.InitResult? = null
        provider.initialize(app) { result = it }
        waitFor { result != null }
        // With a billing service answering, initialisation reports OK, but a listed product is not
        // a purchase, so the app stays unlicensed.
        assertEquals(FeatureProvider.InitResult.InitState.OK, result?.state)
        assertFalse(provider.isLicensed(app))
        assertFalse(provider.hasFeatureFlag(app, 256))

        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        provider.onUpgradeRequested(act, 256)
        idle()
        val shop = act.supportFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().single()
        val flipper = shop.requireView().findViewById<ViewFlipper>(R.id.viewflipper)
        // Child 0 is what the flipper starts on; any other child means the product query has
        // answered.
        waitFor { flipper.displayedChild != 0 }
        assertEquals("product list", 1, flipper.displayedChild)
        val item = shop.requireView().findViewById<RecyclerView>(android.R.id.list).getChildAt(0)
        // The store title "Pro version (Map App)" is shown as "Pro version ", without the part in
        // brackets but keeping the space before it.
        assertEquals("Pro version ", item.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("€2.99", item.findViewById<TextView>(R.id.tv_price).text.toString())
        assertFalse(provider.isLicensed(app))
    }

    @Test
    fun trialEndsAtThreeWaypointsForTheFreeVersion() {
        reopenStores()
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val store = WaypointStore.factory.get(app)
        // Two waypoints, wp0 at latitude -12 and wp1 at -13, stay below the trial limit, so no
        // prompt is expected.
        repeat(2) { store.insertWaypoint(Waypoint("wp$it", -12.0 - it, -77.0, 100.0, System.currentTimeMillis())) }
        assertFalse(StorageHelper.promptTrialIfNeeded(act))
        store.insertWaypoint(Waypoint("wp3", -14.0, -77.0, 100.0, System.currentTimeMillis()))
        // The third waypoint reaches the limit, and promptTrialIfNeeded returns true and adds the
        // purchase dialog.
        assertTrue(StorageHelper.promptTrialIfNeeded(act))
        idle()
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<PurchaseDialogFragment>().single()
        // The dialog's message is read from its arguments and must equal piap_trial_limit
        // formatted with 3.
        assertEquals(act.getString(R.string.piap_trial_limit, 3), dlg.requireArguments().getString("msg"))
    }

    @Test
    fun goProOpensTheStorePageOfThePaidPackageAndCloses() {
        val controller = Robolectric.buildActivity(GoProActivity::class.java).setup()
        // GoProActivity does all its work during setup. It starts a view intent on the store's
        // details page for the app's package and finishes itself.
        val store = shadowOf(controller.get()).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.miberen.mapapp", store.data.toString())
        assertTrue(controller.get().isFinishing)
    }
}
