/*
 * Drives the app's settings screens under Robolectric. Each test builds a preferences activity and
 * idles the main looper so its preference fragment is attached, then clicks or sets preferences.
 * It checks both the stored shared-preference value and the effect elsewhere in the app, such as
 * an open map, a started activity or a dialog. The helpers are used in a fixed order:
 * optionsFragment builds the main options screen, choose imitates a list selection including its
 * listener veto, and idle or waitFor let posted and background work finish before an assertion.
 * Values are read back with defaults chosen so that a missing write fails the check.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.dialog.ButtonDialogFragment
import app.prefs.PrefsActivity
import com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity
import com.miberen.mapapp.prefs.V11CacheMapPreferenceActivity
import com.miberen.mapapp.prefs.V11ColorsAndStylesPreferenceActivity
import com.miberen.mapapp.prefs.V11LocateMePreferenceActivity
import com.miberen.mapapp.prefs.V11MapPreferenceActivity
import com.miberen.mapapp.prefs.V11MapZoomPreferenceActivity
import com.miberen.mapapp.prefs.V11ShareWaypointsPreferenceActivity
import com.miberen.mapapp.prefs.V11TabletOptionsActivity
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.prefs.TrackingServicePreferenceFragmentActivity
import com.miberen.mapapp.prefs.V11DatafieldsPreferenceActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.prefs.V11TrackLiveStylePreferenceActivity
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.prefs.V11LocationOverlayStylePreferenceActivity
import com.miberen.mapapp.prefs.V11GridOverlayStylePreferenceActivity
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import app.geo.Measure
import app.geo.UnitFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {

    /**
     * A getter, not a stored value, so every access returns the application Robolectric created
     * for the test now running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Also re-read on each access, so it always reads the current application's default
     * preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Runs the tasks already queued on the main looper, such as fragment transactions and posted
     * callbacks, so state is settled before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the main options activity through create, start and resume and idles so its fragment
     * is attached. It returns both the activity and the fragment; the cast fails the test if no
     * fragment tagged pref_frag of that type exists.
     */
    private fun optionsFragment(): Pair<V11OptionsActivity, V11OptionsFragment> {
        val act = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        idle()
        return act to act.supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment
    }

    /** What a tap on a list entry does: ask the preference's listener, then store the value. */
    private fun choose(p: ListPreference, value: String): Boolean {
        // A listener returning false vetoes the choice, and the stored value is then left alone;
        // the grid format test relies on this.
        if (!p.callChangeListener(value)) return false
        // Setting the value persists it to the shared preferences, as a tap would after the
        // listener accepted.
        p.value = value
        return true
    }

    @Test
    fun settingsScreensOpenShowTheirPreferencesAndStoreThem() {
        // the options list each screen; its entry starts that screen
        val (act, frag) = optionsFragment()
        // Clicking this entry starts the screen's own activity instead of opening it inside the
        // options activity.
        frag.findPreference<Preference>("prefs_map")!!.performClick()
        // nextStartedActivity removes the recorded intent from the shadow's queue, so each check
        // sees the next start.
        assertEquals(V11MapPreferenceActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // Pairs each settings activity with one key that must be on it; the first entry repeats
        // the screen opened above.
        val screens = listOf(
            V11MapPreferenceActivity::class.java to "cb_keep_display_active",
            V11MapZoomPreferenceActivity::class.java to "cb_tap_zoom",
            V11CacheMapPreferenceActivity::class.java to "cb_cachemap_restart_on_failures",
            V11LocateMePreferenceActivity::class.java to "cb_beep_on_fix",
            V11ShareWaypointsPreferenceActivity::class.java to "cb_share_wp_text_include_coordinates",
            V11TabletOptionsActivity::class.java to "map_tb_bottom",
            V11UnitsAndFormatsPreferenceActivity::class.java to "cb_units_list",
            V11ColorsAndStylesPreferenceActivity::class.java to "prefs_track_style",
            V11MapMarkerPreferenceActivity::class.java to "mrkr.lng_clck",
            TrackingServicePreferenceFragmentActivity::class.java to "cb_always_use_network",
            V11DatafieldsPreferenceActivity::class.java to "cb_dovl_on_zoom",
        )
        for ((cls, key) in screens) {
            // Assigning to PrefsActivity means a screen class of another type is rejected at
            // compile time.
            val screen: PrefsActivity = Robolectric.buildActivity(cls).setup().get()
            idle()
            val f = screen.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat
            val p = f.findPreference<Preference>(key)
            assertNotNull("$key on ${cls.simpleName}", p)
            // each key shows once on its screen
            fun count(g: androidx.preference.PreferenceGroup): Int = (0 until g.preferenceCount).map { g.getPreference(it) }
                .sumOf { (if (it.key == key) 1 else 0) + ((it as? androidx.preference.PreferenceGroup)?.let(::count) ?: 0) }
            // count adds the matches at each level and descends into every nested group. A key
            // placed both in a category and at the top level therefore gives 2 and fails.
            assertEquals(key, 1, count(f.preferenceScreen))
            // The scroll is posted to the list, hence the idle before reading its rows.
            f.scrollToPreference(key)
            idle()
            // Only rows the list has laid out exist as child views, so this checks what scrolling
            // actually brought into view.
            val rows = (0 until f.listView.childCount).map { f.listView.getChildAt(it) }
            // A row matches when it is shown and its standard title view holds the preference's
            // title.
            assertTrue(key, rows.any { it.isShown && it.findViewById<android.widget.TextView>(android.R.id.title)?.text == p?.title })
            // Only two-state preferences are toggled; other kinds are just checked for presence,
            // uniqueness and visibility.
            if (p is androidx.preference.TwoStatePreference) {
                val before = p.isChecked
                p.performClick()
                // The default is the old state, so if the click wrote nothing the read returns
                // before and the assertion fails.
                assertEquals(!before, prefs.getBoolean(key, before))
            }
        }
    }

    @Test
    fun styleScreensShowTheirMapPreviewAndStoreTheirValues() {
        // each screen with the overlay id its preview draws
        val screens = listOf(
            V11MapWaypointsPreferenceActivity::class.java to ("wp.size_100" to 2),
            V11TrackStylePreferenceActivity::class.java to ("pref_track_style_line_width_int" to 3),
            V11TrackLiveStylePreferenceActivity::class.java to ("pref_live_track_style_line_width_int" to 5),
            V11RouteStylePreferenceActivity::class.java to ("pref_route_style_line_width_int" to 10),
            V11LocationOverlayStylePreferenceActivity::class.java to ("pref_loc_overlay_style_line_width_int" to 6),
            V11GridOverlayStylePreferenceActivity::class.java to ("cb_gridoverlay_enabled" to 12),
        )
        for ((cls, keyAndOverlay) in screens) {
            val (key, overlay) = keyAndOverlay
            val act = Robolectric.buildActivity(cls).setup().get()
            // The preview fragment is found by its layout id, not by a tag.
            val preview = act.supportFragmentManager.findFragmentById(R.id.mapPreviewFragment) as TileMapPreviewFragment
            // The preview map loads asynchronously; waitFor idles the looper until isMapReady
            // turns true or ten seconds pass.
            waitFor { preview.isMapReady() }
            // Looks the overlay up in overlay manager 0; null means the preview did not add it.
            assertNotNull("preview of ${cls.simpleName}", preview.getOverlayManager(0).getOverlay(overlay))
            // single fails when the screen holds no preference fragment or more than one.
            val f = act.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
            // A seek bar is set to 100 and must read back as 100, with the -1 default exposing a
            // missing write. A two-state preference is flipped. Any other type, or a key that is
            // absent, fails with the key and screen named.
            when (val p = f.findPreference<Preference>(key)) {
                is SeekBarPreference -> { p.value = 100; assertEquals(100, prefs.getInt(key, -1)) }
                is TwoStatePreference -> { val before = p.isChecked; p.performClick(); assertEquals(!before, prefs.getBoolean(key, before)) }
                else -> throw AssertionError("$key on ${cls.simpleName}")
            }
            // Lets posted summary updates run before the summary is read.
            idle()
            // the waypoint size shows as a factor
            if (key == "wp.size_100") assertEquals("2.0x", f.findPreference<Preference>(key)!!.summary)
        }
    }

    @Test
    fun settingsChosenOnTheirScreensReachTheOpenMap() {
        // Opens a settings screen fully and returns its preference fragment, tagged pref_frag as
        // on the options screen.
        fun screen(cls: Class<out PrefsActivity>): PreferenceFragmentCompat {
            val a = Robolectric.buildActivity(cls).setup().get()
            idle()
            return a.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat
        }
        // opened first: the map screen's first visit stores the toolbar position, which recreates an open map
        val keepOn = screen(V11MapPreferenceActivity::class.java).findPreference<TwoStatePreference>("cb_keep_display_active")!!
        // the map binds the tracking service; Robolectric hands over its binder only when told
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // Registers the service's binder under its component name, so the map's bind call receives
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            android.content.ComponentName(ctx, TrackingService::class.java), service.onBind(android.content.Intent(ctx, TrackingService::class.java)))
        // The map stays open while the settings below change, so the assertions test live updates
        // rather than values read at start-up.
        val map = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java).setup().get()
        idle()
        // The finally block puts the two unit lists back even when an assertion fails.
        try {
            val units = screen(V11UnitsAndFormatsPreferenceActivity::class.java)
            // choose passes each value through the screen's change listener first, so a refusal
            // fails here before any map check.
            assertTrue(choose(units.findPreference("cb_units_list")!!, "2"))
            assertTrue(choose(units.findPreference("cb_units_compass_list")!!, "11"))
            val tapZoom = screen(V11MapZoomPreferenceActivity::class.java).findPreference<TwoStatePreference>("cb_tap_zoom")!!
            tapZoom.performClick()
            keepOn.performClick()
            idle()
            // the map's fields and scale follow (feet and mils), and so do tap zoom and the display
            assertEquals(Measure.MeasureUnit.FOOT, UnitFormatter.formatAltitude(100.0, null).getUnit())
            // 90 degrees is a quarter of a 6400-mil circle, hence 1600.
            assertEquals("1600", UnitFormatter.formatBearing(90f, null).getValue())
            // Compared with the preference's state after the click, so the check holds whichever
            // state the preference started in.
            assertEquals(tapZoom.isChecked, map.mapView.tapZoomEnabled)
            assertEquals(keepOn.isChecked, map.mapView.keepScreenOn)
        } finally {
            // commit writes synchronously, so the restored values are stored before the test ends.
            prefs.edit().putString("cb_units_list", "1").putString("cb_units_compass_list", "10").commit()
        }
    }

    @Test
    fun appEntriesOpenContactLicencesRecommendationAndBackup() {
        val (act, frag) = optionsFragment()
        // Each key is paired with the activity its click must start.
        val entries = listOf(
            "prefscreen_contact" to ContactActivity::class.java,
            "prefscreen_software_licenses" to SoftwareLicensesFragmentActivity::class.java,
            "prefscreen_app_recommend" to AppRecommendationActivity::class.java,
            "prefscreen_backup" to BackupActivity::class.java,
        )
        for ((key, cls) in entries) {
            frag.findPreference<Preference>(key)!!.performClick()
            // Takes the intent started by this click; starts are consumed one by one, so each loop
            // pass sees its own.
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(cls.name, intent.component!!.className)
            // resolveActivity returns null for an activity the manifest does not declare.
            assertNotNull("$key declared", ctx.packageManager.resolveActivity(intent, 0))
            // Starts the target with the same intent, failing the test if its start-up throws.
            Robolectric.buildActivity(cls, intent).setup()
        }
    }

    @Test
    fun dataProtectionOpensInPlaceAndCountsTheSearches() {
        val (act, frag) = optionsFragment()
        // This entry puts a fragment into the options activity's content view rather than starting
        // an activity.
        frag.findPreference<Preference>("pkey_dataprotection")!!.performClick()
        idle()
        val dp = act.supportFragmentManager.findFragmentById(android.R.id.content) as app.prefs.DataProtectionPreferenceFragment
        // The search category's summary is filled in later, so the test waits until it is not
        // null.
        waitFor { dp.findPreference<Preference>("ps_cat_dataprotection_search")?.summary != null }
        val personalized = dp.findPreference<TwoStatePreference>("personalized_ads")!!
        val before = personalized.isChecked
        // Flips the personalized-ads switch; the stored value must follow, with the old state as
        // default so a missing write fails.
        personalized.performClick()
        assertEquals(!before, prefs.getBoolean("personalized_ads", before))
    }

    @Test
    fun coordinateFormatIsStoredAndTheAppFormatsWithIt() {
        val (_, frag) = optionsFragment()
        val format = frag.findPreference<ListPreference>("pref_def_coord_format")!!
        // The listener must accept the degrees-minutes-seconds value before it is stored.
        assertTrue(choose(format, "pref_def_coords_latlon.dms"))
        assertEquals("pref_def_coords_latlon.dms", prefs.getString("pref_def_coord_format", null))

        // The factory reads the stored choice. 47.5 becomes 47 degrees and 0.5 × 60 = 30 minutes,
        // which the check below expects.
        val text = CoordFormatFactory.fromDefaultPreferences(ctx).formatLatLon(47.5, 8.25, " ")
        assertTrue(text, text.contains("47°30'"))
    }

    @Test
    fun everyOfferedReferenceSystemCanBeChosenAndFormatsCoordinates() {
        val (_, frag) = optionsFragment()
        val ref = frag.findPreference<ListPreference>("pref_def_coord_ref")!!
        // Tries every value the list offers, in order, each choice replacing the last.
        for (value in ref.entryValues.map { it.toString() }) {
            assertTrue(value, choose(ref, value))
            val text = CoordFormatFactory.fromDefaultPreferences(ctx).formatLatLon(51.5, -0.12, " ")
            // Only checks that the output holds a digit, so any reference system that yields some
            // number passes.
            assertTrue("$value: $text", text.any { it.isDigit() })
        }
    }

    @Test
    fun gridFormatIsRefusedForAProjectedReferenceSystem() {
        val (act, frag) = optionsFragment()
        val ref = frag.findPreference<ListPreference>("pref_def_coord_ref")!!
        // A projected reference system is chosen first; the format listener then judges against
        // it.
        assertTrue(choose(ref, "epsg:27700"))

        val format = frag.findPreference<ListPreference>("pref_def_coord_format")!!
        // The listener refuses UTM here, so choose returns false and stores nothing.
        assertFalse("UTM does not fit EPSG:27700", choose(format, "pref_def_coords_utm"))
        // The fallback equals the expected value, so the check passes whether the format was never
        // set or is still the latitude/longitude one.
        assertEquals("pref_def_coords_latlon", prefs.getString("pref_def_coord_format", "pref_def_coords_latlon"))
        // The refusal's dialog is added through a fragment transaction that runs on idle.
        idle()
        assertTrue(act.supportFragmentManager.findFragmentByTag("dlg") is ButtonDialogFragment)
    }

    @Test
    fun customLocaleAsksForARestartThatRestartsTheApp() {
        val (act, _) = optionsFragment()
        // The locale is written directly, not through the list, so the options activity must react
        // to the preference change itself. Idle lets that reaction add its dialog.
        prefs.edit().putString("cb_custom_locale", "de").commit()
        idle()
        assertNotNull(act.supportFragmentManager.findFragmentByTag("dlg"))

        // Calls the activity's positive-answer callback with 24, as the dialog would. The next
        // started activity must be ProcessPhoenix's.
        act.onPositive(24, null)
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun chosenCacheRootIsStored() {
        val (act, _) = optionsFragment()
        // A real folder under the app's files directory, created so the selection points at an
        // existing directory.
        val dir = File(ctx.filesDir, "maps").apply { mkdirs() }
        // The folder is selected first and the positive callback with 23 follows; only after both
        // is the stored path checked.
        act.folderSelected(dir)
        idle()
        act.onPositive(23, null)
        // The stored value must be the folder's absolute path.
        assertEquals(dir.absolutePath, prefs.getString("sdcard.cache.root", null))
    }

    @Test
    fun searchHistoryIsCountedAndDeleted() {
        // the repository outlives each test's application: open it on this one's search.db
        app.layers.SearchRepository.reset()
        // The count is discarded: the call serves only to open the repository before rows are
        // inserted behind its back.
        app.layers.SearchRepository.get(ctx).countSearches()
        // use closes the database after the two inserts, whichever way the block ends.
        ctx.openOrCreateDatabase("search.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("INSERT INTO searches (time, term) VALUES (?, ?)", arrayOf(1L, "Lima"))
            db.execSQL("INSERT INTO searches (time, term) VALUES (?, ?)", arrayOf(2L, "Quito"))
        }
        val act = Robolectric.buildActivity(DeleteSearchHistoryEntriesActivity::class.java).setup().get()
        // Waits until the repository counts 2 and the screen's entry text shows a 2.
        waitFor { app.layers.SearchRepository.get(ctx).countSearches() == 2 && act.findViewById<android.widget.TextView>(R.id.tv_entries).text.contains("2") }
        act.findViewById<android.widget.Button>(R.id.bt_delete).performClick()
        // Deletion may finish later, so waitFor keeps idling until the repository counts none.
        waitFor { app.layers.SearchRepository.get(ctx).countSearches() == 0 }
    }

    /**
     * Polls cond for up to 10 000 ms. Each pass idles the main looper first so posted results
     * land, then checks, then sleeps 20 ms. On timeout it throws AssertionError, failing the test.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}
