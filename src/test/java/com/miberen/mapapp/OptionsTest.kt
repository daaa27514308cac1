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

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun optionsFragment(): Pair<V11OptionsActivity, V11OptionsFragment> {
        val act = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        idle()
        return act to act.supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment
    }

    /** What a tap on a list entry does: ask the preference's listener, then store the value. */
    private fun choose(p: ListPreference, value: String): Boolean {
        if (!p.callChangeListener(value)) return false
        p.value = value
        return true
    }

    @Test
    fun settingsScreensOpenShowTheirPreferencesAndStoreThem() {
        // the options list each screen; its entry starts that screen
        val (act, frag) = optionsFragment()
        frag.findPreference<Preference>("prefs_map")!!.performClick()
        assertEquals(V11MapPreferenceActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        val screens = listOf(
            V11MapPreferenceActivity::class.java to "cb_keep_display_active",
            V11MapZoomPreferenceActivity::class.java to "cb_tap_zoom",
            V11CacheMapPreferenceActivity::class.java to "cb_cachemap_restart_on_failures",
            V11LocateMePreferenceActivity::class.java to "cb_beep_on_fix",
            V11ShareWaypointsPreferenceActivity::class.java to "cb_share_wp_text_include_coordinates",
            V11TabletOptionsActivity::class.java to "map_tb_bottom",
            V11UnitsAndFormatsPreferenceActivity::class.java to "cb_units_list",
            V11ColorsAndStylesPreferenceActivity::class.java to "prefs_track_style",
        )
        for ((cls, key) in screens) {
            val screen: PrefsActivity = Robolectric.buildActivity(cls).setup().get()
            idle()
            val f = screen.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat
            val p = f.findPreference<Preference>(key)
            assertNotNull("$key on ${cls.simpleName}", p)
            if (p is androidx.preference.TwoStatePreference) {
                val before = p.isChecked
                p.performClick()
                assertEquals(!before, prefs.getBoolean(key, before))
            }
        }
    }

    @Test
    fun coordinateFormatIsStoredAndTheAppFormatsWithIt() {
        val (_, frag) = optionsFragment()
        val format = frag.findPreference<ListPreference>("pref_def_coord_format")!!
        assertTrue(choose(format, "pref_def_coords_latlon.dms"))
        assertEquals("pref_def_coords_latlon.dms", prefs.getString("pref_def_coord_format", null))

        val text = CoordFormatFactory.fromDefaultPreferences(ctx).formatLatLon(47.5, 8.25, " ")
        assertTrue(text, text.contains("47°30'"))
    }

    @Test
    fun gridFormatIsRefusedForAProjectedReferenceSystem() {
        val (act, frag) = optionsFragment()
        val ref = frag.findPreference<ListPreference>("pref_def_coord_ref")!!
        assertTrue(choose(ref, "epsg:27700"))

        val format = frag.findPreference<ListPreference>("pref_def_coord_format")!!
        assertFalse("UTM does not fit EPSG:27700", choose(format, "pref_def_coords_utm"))
        assertEquals("pref_def_coords_latlon", prefs.getString("pref_def_coord_format", "pref_def_coords_latlon"))
        idle()
        assertTrue(act.supportFragmentManager.findFragmentByTag("dlg") is ButtonDialogFragment)
    }

    @Test
    fun customLocaleAsksForARestartThatRestartsTheApp() {
        val (act, _) = optionsFragment()
        prefs.edit().putString("cb_custom_locale", "de").commit()
        idle()
        assertNotNull(act.supportFragmentManager.findFragmentByTag("dlg"))

        act.onPositive(24, null)
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun chosenCacheRootIsStored() {
        val (act, _) = optionsFragment()
        val dir = File(ctx.filesDir, "maps").apply { mkdirs() }
        act.folderSelected(dir)
        idle()
        act.onPositive(23, null)
        assertEquals(dir.absolutePath, prefs.getString("sdcard.cache.root", null))
    }

    @Test
    fun searchHistoryIsCountedAndDeleted() {
        // the repository outlives each test's application: open it on this one's search.db
        app.layers.SearchRepository.reset()
        app.layers.SearchRepository.get(ctx).countSearches()
        ctx.openOrCreateDatabase("search.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("INSERT INTO searches (time, term) VALUES (?, ?)", arrayOf(1L, "Lima"))
            db.execSQL("INSERT INTO searches (time, term) VALUES (?, ?)", arrayOf(2L, "Quito"))
        }
        val act = Robolectric.buildActivity(DeleteSearchHistoryEntriesActivity::class.java).setup().get()
        waitFor { app.layers.SearchRepository.get(ctx).countSearches() == 2 && act.findViewById<android.widget.TextView>(R.id.tv_entries).text.contains("2") }
        act.findViewById<android.widget.Button>(R.id.bt_delete).performClick()
        waitFor { app.layers.SearchRepository.get(ctx).countSearches() == 0 }
    }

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
