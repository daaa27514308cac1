package com.miberen.mapapp.part7

import android.os.Bundle
import android.view.View
import android.widget.EditText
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

    @After
    fun close() = closeStores()

    private fun stored() = WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0"))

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
    fun latitudeOutOfRangeIsNotAccepted() {
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.et_lat).setText("95")
        act.findViewById<EditText>(R.id.et_lon).setText("10")
        val parse = act.findViewById<FloatingActionButton>(R.id.bt_parse)
        parse.performClick()
        idleUntil(2_000) { false }
        assertTrue(!parse.isSelected)
        assertTrue(act.findViewById<View>(R.id.container).visibility != View.VISIBLE)
    }

    @Test
    fun unlicensedAppStoresNoFourthWaypoint() {
        val store = WaypointStore.get(ctx)
        for (i in 1..3) store.insertWaypoint(Waypoint("wp$i", 10.0 + i, -80.0, System.currentTimeMillis()))

        val act = parseTyped("12.5", "-86.1")
        act.onMultiTextResult(124, arrayOf("Fourth", ""), Bundle())
        idleUntil(2_000) { false }

        assertEquals(3, stored().size)
    }
}
