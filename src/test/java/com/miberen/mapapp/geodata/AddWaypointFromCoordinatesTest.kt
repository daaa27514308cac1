/*
 * Tests the screen that turns typed coordinates into a waypoint, across decimal degrees, degrees
 * and minutes, degrees, minutes and seconds, UTM and MGRS input. Each test builds the activity,
 * fills the format's fields and presses the parse button. It waits until the button is selected
 * and the result container is visible, then answers the name dialog through onMultiTextResult with
 * request code 124. The waypoint store is reopened before and after each test, so stored() sees
 * only waypoints saved by the current test. Out-of-range input and a fourth waypoint are checked
 * to leave the store and the screen unchanged.
 */
package com.miberen.mapapp.geodata

import android.os.Bundle
import android.graphics.Bitmap
import android.graphics.Canvas
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapPreviewFragment
import org.robolectric.annotation.GraphicsMode
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import app.geo.CoordType
import org.robolectric.RuntimeEnvironment
import app.layers.WaypointStore
import app.track.Waypoint
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddWaypointFromCoordinatesTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /** A store left open by an earlier test class still holds that test's database. */
    @org.junit.Before
    fun open() = app.layers.reopenStores()

    /**
     * Reopened after the test as well, so the next test class starts on its own database.
     */
    @After
    fun close() = app.layers.reopenStores()

    /**
     * Only rows with itemType 0 are returned, and each test checks its waypoints through this
     * query.
     */
    private fun stored() = WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0"))

    /**
     * Types decimal degrees and parses them; returns only once the preview is fetched and the
     * result is on screen.
     */
    private fun parseTyped(lat: String, lon: String): AddWaypointFromCoordinatesActivity {
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.et_lat).setText(lat)
        act.findViewById<EditText>(R.id.et_lon).setText(lon)
        val parse = act.findViewById<FloatingActionButton>(R.id.bt_parse)
        parse.performClick()
        // The result is shown after the preview is fetched, a little after the button turns selected.
        idleUntil { parse.isSelected && act.findViewById<View>(R.id.container).visibility == View.VISIBLE }
        return act
    }

    /** Picks [format] in the format spinner, as the user does. */
    private fun selectFormat(act: AddWaypointFromCoordinatesActivity, format: CoordType.CoordFormat) {
        val spinner = act.findViewById<Spinner>(R.id.spinner_type)
        // Finds the first position whose CoordType has the wanted format; first throws if the
        // spinner has none.
        val pos = (0 until spinner.count).first { (spinner.getItemAtPosition(it) as CoordType).type == format }
        spinner.setSelection(pos)
        // The listener is called directly, so the activity switches its input fields at once
        // instead of waiting for the spinner's own callback; no row view is passed.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, pos, pos.toLong())
    }

    @Test
    fun aSouthWestPlaceKeepsItsSignAndMinutesThroughAFormatSwitch() {
        // under 1° from the equator the toggle alone carries the sign
        val act = parseTyped("-0.5", "-86.1")
        // switching to degrees and minutes refills the fields from the parsed place
        selectFormat(act, CoordType.CoordFormat.LatLonDegMin)
        // the toggles, degrees and minutes are on screen; only the seconds hide
        idleUntil { act.findViewById<View>(R.id.et_lon_min).width > 0 }
        // The resource entry name is the assertion message, so a failure names the view that was
        // hidden or had no size.
        for (id in listOf(R.id.tb_lat_n_s, R.id.et_lat_deg, R.id.et_lat_min, R.id.tb_lon_e_w, R.id.et_lon_deg, R.id.et_lon_min)) act.findViewById<View>(id).run {
            assertTrue(resources.getResourceEntryName(id), isShown && width > 0 && height > 0)
        }
        assertTrue(!act.findViewById<View>(R.id.et_lat_sec).isShown && !act.findViewById<View>(R.id.et_lon_sec).isShown)
        // Checked toggles stand for south and west, the signs of -0.5 and -86.1.
        assertTrue(act.findViewById<ToggleButton>(R.id.tb_lat_n_s).isChecked)
        assertTrue(act.findViewById<ToggleButton>(R.id.tb_lon_e_w).isChecked)
        // -86.1 splits into 86 degrees and 0.1 × 60 = 6 minutes, which is shown zero-padded as
        // "06".
        assertEquals("86", act.findViewById<EditText>(R.id.et_lon_deg).text.toString())
        assertEquals("06", act.findViewById<EditText>(R.id.et_lon_min).text.toString())

        // parsed again, the refilled fields give the same place, shown in degrees and minutes
        val parse = act.findViewById<FloatingActionButton>(R.id.bt_parse)
        parse.performClick()
        val shown = act.findViewById<TextView>(R.id.tv_coord)
        // Waits for the minute sign, which shows the result was redrawn in degrees and minutes.
        idleUntil { parse.isSelected && shown.text.contains("'") }
        // 0.5° is 30 minutes south, and 86.1° is 86° 6 minutes west, each shown with three
        // decimals.
        assertTrue(shown.text.toString(), shown.text.contains("0°30.000'S 86°6.000'W"))
        act.onMultiTextResult(124, arrayOf("South west", ""), Bundle())
        idleUntil { stored().isNotEmpty() }
        // The saved place keeps both negative signs, to within 1e-6.
        assertEquals(-0.5, stored().single().latitude, 1e-6)
        assertEquals(-86.1, stored().single().longitude, 1e-6)
    }

    @Test
    fun typedLatLonIsParsedShownAndSavedAsWaypoint() {
        val act = parseTyped("12.5", "-86.1")
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.container).visibility)

        // the name dialog answers with name and description
        act.onMultiTextResult(124, arrayOf("Lake", "Shore"), Bundle())
        idleUntil { stored().isNotEmpty() }

        val wp = stored().single()
        assertEquals("Lake", wp.name)
        assertEquals(12.5, wp.latitude, 1e-6)
        assertEquals(-86.1, wp.longitude, 1e-6)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theParsedPlaceIsCentredAndMarkedOnThePreviewMap() {
        // Native graphics mode lets the map view really draw into the bitmap below.
        val act = parseTyped("12.5", "-86.1")
        val preview = act.supportFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        val v = preview.getMapView(0) as ScreenTileMapView2
        // Waits for a laid out view centred on the parsed latitude.
        idleUntil { v.width > 0 && Math.abs(v.getMapCenter().latitude - 12.5) < 1e-6 }
        assertEquals(-86.1, v.getMapCenter().longitude, 1e-6)
        // the centre marker's grey lines run across the whole view through the centre
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val y = v.height / 2
        // A column counts as marked when a pixel in row y-1 or row y differs from row y-20 in that
        // column; for a view 400 px wide, more than 300 columns must be marked.
        val marked = (0 until v.width).count { x -> (y - 1..y).any { bmp.getPixel(x, it) != bmp.getPixel(x, y - 20) } }
        assertTrue("marked $marked of ${v.width}", marked > v.width * 3 / 4)
    }

    @Test
    fun latitudeOutOfRangeIsNotAccepted() {
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        // 95 is beyond the ±90° range of a latitude.
        act.findViewById<EditText>(R.id.et_lat).setText("95")
        act.findViewById<EditText>(R.id.et_lon).setText("10")
        val parse = act.findViewById<FloatingActionButton>(R.id.bt_parse)
        parse.performClick()
        // The condition never holds, so the whole timeout is waited out, giving a rejected parse
        // time to show up if it were to happen.
        idleUntil(2_000) { false }
        assertTrue(!parse.isSelected)
        assertTrue(act.findViewById<View>(R.id.container).visibility != View.VISIBLE)
    }

    @Test
    fun unlicensedAppStoresNoFourthWaypoint() {
        val store = WaypointStore.get(ctx)
        // Three waypoints are stored directly before the screen opens.
        for (i in 1..3) store.insertWaypoint(Waypoint("wp$i", 10.0 + i, -80.0, System.currentTimeMillis()))

        val act = parseTyped("12.5", "-86.1")
        act.onMultiTextResult(124, arrayOf("Fourth", ""), Bundle())
        // Waits out the timeout, since a save might finish late and a wait on a condition could
        // not see it stay away.
        idleUntil(2_000) { false }

        // Still only the three waypoints stored directly.
        assertEquals(3, stored().size)
    }

    @Test
    fun utmMgrsAndDmsInputGiveTheSamePlaceAsTyped() {
        // Builds a fresh activity for each format and saves one named waypoint, waiting until that
        // name is in the store.
        fun saveAs(format: CoordType.CoordFormat, name: String, fill: (AddWaypointFromCoordinatesActivity) -> Unit) {
            val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
            selectFormat(act, format)
            fill(act)
            val parse = act.findViewById<FloatingActionButton>(R.id.bt_parse)
            parse.performClick()
            idleUntil { parse.isSelected && act.findViewById<View>(R.id.container).visibility == View.VISIBLE }
            act.onMultiTextResult(124, arrayOf(name, ""), Bundle())
            idleUntil { stored().any { it.name == name } }
        }
        fun text(act: AddWaypointFromCoordinatesActivity, id: Int, s: String) = act.findViewById<EditText>(id).setText(s)

        saveAs(CoordType.CoordFormat.UTM, "utm") {
            // In UTM, easting 500000 lies on the zone's central meridian, which for zone 32 is (32
            // − 1) × 6 − 180 + 3 = 9°E.
            text(it, R.id.et_utm_zone, "32U"); text(it, R.id.et_easting, "500000"); text(it, R.id.et_northing, "5400000")
        }
        // the same point as MGRS: column N and row V of zone 32U
        saveAs(CoordType.CoordFormat.MGRS, "mgrs") { text(it, R.id.et_mgrs, "32UNV0000000000") }
        // The minus sign on the degrees alone makes the longitude west, so −86° 6′ 0″ gives −86.1.
        saveAs(CoordType.CoordFormat.LatLonDegMinSec, "dms") {
            text(it, R.id.et_lat_deg, "12"); text(it, R.id.et_lat_min, "30"); text(it, R.id.et_lat_sec, "0")
            text(it, R.id.et_lon_deg, "-86"); text(it, R.id.et_lon_min, "6"); text(it, R.id.et_lon_sec, "0")
        }

        val byName = stored().associateBy { it.name }
        for (n in listOf("utm", "mgrs")) {
            assertEquals(n, 9.0, byName[n]!!.longitude, 1e-4)
            // The latitude tolerance of 0.02° is far looser than the 1e-4 used for longitude,
            // since 5,400,000 m of northing is only about 48.75° to that precision.
            assertEquals(n, 48.75, byName[n]!!.latitude, 0.02)
        }
        assertEquals(12.5, byName["dms"]!!.latitude, 1e-6)
        assertEquals(-86.1, byName["dms"]!!.longitude, 1e-6)
    }
}
