/*
 * Tests the trip computer screen and the on-map data fields against a real tracking service that
 * Robolectric builds and binds. The position fixes come from a shadowed GPS provider. setUp makes
 * one service and registers its binder so that every bindService call in a test returns that same
 * binder. Tests then drive it through startTracking or startLocateMe, and fix() feeds it
 * positions. The helpers find the data fields by walking the view tree and read the shown text.
 * Assertions compare that text with values read straight from the binder.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.TimedMultiChoiceDialogFragment
import com.miberen.mapapp.views.AbstractCLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The trip computer and the on-map data fields, fed by a recording tracking service.
 */
@RunWith(RobolectricTestRunner::class)
class TripComputerTest {

    private lateinit var app: Application
    private lateinit var lm: LocationManager
    private lateinit var binder: TrackingService.TrackingBinder
    /**
     * Epoch milliseconds given to the fixes; fix() adds 10 s before each use, so every fix is
     * newer than the last.
     */
    private var fixTime = 1_700_000_000_000L

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Written before the service is built, so the setting is in place from the first fix on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_beep_on_fix", false).apply()
        // Robolectric runs onCreate and then onStartCommand with flags 0 and startId 1, as a
        // started service would get.
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // Registers the binder with the shadow application, so any bindService for this component,
        // from an activity or a fragment, gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
    }

    /**
     * Moves the fix north by a distance in metres, dividing by about 111,195 m per degree of
     * latitude; with north = 150 that is 48.0 + 0.001349°, while longitude stays fixed.
     */
    private fun fix(north: Double, speed: Float = 3f) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0 + north / 111_195.0
            longitude = 11.0
            altitude = 500.0
            accuracy = 5f
            this.speed = speed
            fixTime += 10_000
            time = fixTime
        })
        // Runs the main looper so the service handles the fix before the caller checks anything.
        idle()
    }

    /**
     * Gives work started on other threads 50 ms of real time, then runs everything queued on the
     * main looper.
     */
    private fun idle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth first; a data field is collected but never descended into, so labels nested inside a
     * field are not listed twice.
     */
    private fun fields(root: View): List<AbstractCLabel<*, *>> {
        val out = ArrayList<AbstractCLabel<*, *>>()
        fun walk(v: View) {
            if (v is AbstractCLabel<*, *>) out.add(v)
            else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Kotlin's first throws NoSuchElementException when no field has that label, which fails the
     * test there.
     */
    private fun field(root: View, label: String) = fields(root).first { it.labelView.text == label }

    private fun valueOf(f: AbstractCLabel<*, *>) = (f.valueView as android.widget.TextView).text.toString()

    /** The trip computer, opened while recording a track of 150 m with a speed shown. */
    private fun openWhileRecording(): Pair<TripMasterActivity, View> {
        // Recording must be on before the fixes, or they would not add to the track's distance.
        binder.startTracking()
        // The first fix has speed 5 and the second speed 3, so the max speed is set and is above
        // the current speed.
        fix(0.0, speed = 5f)
        fix(150.0)
        // setup() runs create, start and resume, and the activity binds to the service registered
        // in setUp.
        val activity = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        idle()
        return activity to activity.findViewById<View>(R.id.agridlayout)
    }

    @Test
    fun tripComputerShowsTheServiceValuesAndReplacesResetsAndEnlargesFields() {
        val (activity, root) = openWhileRecording()

        val maxSpeed = field(root, app.getString(R.string.max_speed))
        assertNotEquals("--", valueOf(maxSpeed))
        assertTrue(valueOf(field(root, app.getString(R.string.distance))).startsWith("150"))

        // reset: the max speed field's reset goes to the service
        activity.onPermissionResult(TripMasterActivity.ACTION_RESET, intArrayOf(2))
        idle()
        assertEquals(0f, binder.initialMaxSpeed)
        assertEquals("--", valueOf(maxSpeed))

        // replace: the field picked in the field groups dialog takes the old one's place
        activity.onItemSelected(2, ExpandableListViewDialogFragment.IntReturnItem(9), Intent().putExtra("used_field", 1))
        idle()
        assertTrue(fields(root).none { it.labelView.text == app.getString(R.string.speed) })
        assertNotNull(field(root, app.getString(R.string.bearing)))

        // enlarge: a double tap on a field shows it in a popup
        val distance = field(root, app.getString(R.string.distance))
        val at = IntArray(2).also { distance.getLocationOnScreen(it) }
        val x = at[0] + distance.width / 2f
        val y = at[1] + distance.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        // Two down and up pairs at the field's centre within 160 ms make a double tap.
        for ((dt, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 120L to MotionEvent.ACTION_DOWN, 160L to MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        }
        idle()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue("enlarged field shown", popup?.isShowing == true)

        // time moving: the time on the move counts, the time standing still does not
        activity.onItemSelected(2, ExpandableListViewDialogFragment.IntReturnItem(58), Intent().putExtra("used_field", 3))
        assertTrue("counts while moving", binder.movingTime > 0)
        // Same place with speed 0: the device now counts as standing still.
        fix(150.0, speed = 0f)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val timeMoving = field(root, app.getString(R.string.time_moving))
        val stopped = valueOf(timeMoving)
        // Real time passes as well as looper time, so a clock driven by either would change the
        // value if standing time were counted.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(timeMoving.isShown)
        assertEquals(stopped, valueOf(timeMoving))
    }

    @Test
    fun resetDialogWhileRecordingResetsTheChosenValues() {
        val (activity, root) = openWhileRecording()
        val maxSpeed = field(root, app.getString(R.string.max_speed))
        assertNotEquals("--", valueOf(maxSpeed))

        // recording: the menu's reset opens the timed dialog, all values checked
        activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(TripMasterActivity.MENU_RESET))
        idle()
        // single() also checks that exactly one such dialog was opened.
        val dlg = activity.supportFragmentManager.fragments.filterIsInstance<TimedMultiChoiceDialogFragment>().single()
        val list = dlg.requireView().findViewById<android.widget.ListView>(R.id.list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as android.widget.CheckBox }
        assertEquals(listOf(R.string.max_speed, R.string.distance, R.string.ascent).map { app.getString(it) }, rows.map { it.text.toString() })
        // a tap on the distance row keeps the distance
        val row = rows[1]
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val t = android.os.SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + row.width / 2f, at[1] + row.height / 2f, 0))
        }
        // Looper time moves on so the row's tap is handled, while the timed dialog still stays
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertTrue(!rows[1].isChecked && rows[0].isChecked)
        // The positive button resets only the rows still checked: max speed goes back to "--",
        // while distance stays at 150.
        dlg.requireView().findViewById<View>(R.id.bt_pos).performClick()
        idle()
        assertEquals(0f, binder.initialMaxSpeed)
        assertEquals("--", valueOf(maxSpeed))
        assertTrue(valueOf(field(root, app.getString(R.string.distance))).startsWith("150"))
    }

    @Test
    fun onMapFieldsFollowTheServiceAndLeaveWhenItStops() {
        // startLocateMe returns 0 here, and this puts the service in a mode that shows data fields
        // on the map.
        assertEquals(0, binder.startLocateMe())
        fix(0.0)
        // A bare FragmentActivity hosts the map fragment, so only the fragment's own binding is
        // tested.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = android.widget.FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val fragment = MapFragment()
        activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        idle()
        assertTrue("data fields bound", fields(fragment.requireView()).isNotEmpty())

        // With locate-me stopped no mode is left, and the fragment removes itself.
        binder.stopLocateMe()
        idle()
        assertTrue("removed once no mode is left", !fragment.isAdded)
    }
}
