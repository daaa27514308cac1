/*
 * Drives TrackingService through its binder under Robolectric, feeding fake GPS fixes with the
 * shadow LocationManager. Each test reads the service's state as a bit set through has, and checks
 * the distances, times and targets the binder reports. Fixes are processed on the service's worker
 * thread, so idle sleeps briefly before draining the main looper, and waitFor polls until a
 * condition holds. Some tests bind the same binder to activities or broadcasts and check that
 * notification actions, the shortcut and the map screen menus reach the service. The @After hook
 * closes both stores so the next test starts on empty data.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.Marker
import app.track.Orientation
import app.track.Route
import app.track.Route2
import navigation.NavUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The tracking service's jobs, driven through its binder, its notification actions and the
 * shortcut, with fixes fed through Android's LocationManager.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {

    /**
     * Set by setUp before each test. The goto test replaces service and binder with a fresh
     * instance.
     */
    private lateinit var app: Application
    private lateinit var lm: LocationManager
    private lateinit var service: TrackingService
    private lateinit var binder: TrackingService.TrackingBinder
    /**
     * The base timestamp in milliseconds. fix adds 10 seconds before each use, so fix times
     * strictly increase across the test.
     */
    private var fixTime = 1_700_000_000_000L

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The beep preference is written before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_beep_on_fix", false).apply()
        // Creates the service and delivers one start command, then binds it to get the
        // TrackingBinder that the tests call.
        service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
    }

    @After
    fun closeStores() {
        // each test starts on empty stores
        TrackRepository.closeDatabase()
        RouteStore.closeDatabase()
    }

    /** Feeds one GPS fix; positions are metres north/east of 48°N 11°E. */
    private fun fix(north: Double, east: Double = 0.0, alt: Double = 500.0) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            // A degree of latitude is taken as 111,195 m, and a degree of longitude at 48°N as
            // 111,195 × cos 48° ≈ 74,403 m. So fix(100.0) gives a latitude of about 48.000899.
            latitude = 48.0 + north / 111_195.0
            longitude = 11.0 + east / 74_403.0
            altitude = alt
            // Every fix has 5 m accuracy and 2 m/s speed. Only position, altitude and time vary.
            accuracy = 5f
            speed = 2f
            fixTime += 10_000
            time = fixTime
        }
        shadowOf(lm).simulateLocation(loc)
        idle()
    }

    /**
     * The 50 ms sleep gives the worker thread time to handle the fix before results posted to the
     * main looper are drained.
     */
    private fun idle() {
        // fixes are handled on the service's worker thread
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 5 seconds, then asserts the condition once more, so a timeout fails with the
     * given message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) idle()
        assertTrue(what, cond())
    }

    /**
     * In Kotlin the infix and binds tighter than !=, so this tests (state and flag) != 0.
     */
    private fun has(flag: Int) = binder.state and flag != 0

    @Test
    fun recordsATrackFromFixesPausesResumesAndSavesIt() {
        binder.startTracking()
        // The bit is set right after startTracking, before any fix arrives.
        assertTrue("waits for the first fix", has(2))

        fix(0.0)
        waitFor("recording after the first fix") { has(128) }
        fix(100.0, alt = 520.0)
        fix(200.0, alt = 510.0)
        waitFor("distance summed") { binder.distanceTrack > 190f }
        // The altitudes run 500 → 520 → 510, so the climb is 20 m and the descent 10 m.
        assertEquals(20f, binder.ascent, 0.5f)
        assertEquals(10f, binder.descent, 0.5f)

        assertTrue(binder.pauseRecording())
        assertTrue("paused", has(256) && !has(128))
        fix(300.0)
        // The 300 m fix arrives while paused and adds nothing, so the distance stays near 200 m.
        assertTrue("no point while paused", binder.distanceTrack < 210f)
        assertTrue(binder.toggleLocating())
        fix(400.0)
        // Resuming at 400 m adds the 200 m from the last recorded point, giving about 400 m.
        waitFor("recording again") { has(128) && binder.distanceTrack > 390f }

        binder.stopTrackRecord()
        // Stopping clears every state bit, but the points stay in the repository until they are
        // saved or discarded.
        assertEquals(0, binder.state)
        val repo = TrackRepository.getInstance(app)
        assertTrue("the stopped recording waits to be saved", repo.hasRecordingPoints())

        val id = repo.saveRecordingAsTrack(Route2("Morning walk", "hiking", "along the river"))
        assertTrue(id > 0)
        val saved = repo.findTrackInfo(id)!!
        assertEquals("Morning walk", saved.name)
        assertEquals("hiking", saved.activity)
        // Only the fixes at 0, 100, 200 and 400 m were recorded. The paused 300 m fix is not among
        // them.
        assertEquals(4, repo.getTrackPoints(id)!!.size)
    }

    @Test
    fun aNewRecordingStartsWithZeroTrackTime() {
        binder.startTracking()
        fix(0.0)
        waitFor("recording") { has(128) }
        // Lets some recording time pass, so the time banked on pause is above zero.
        Thread.sleep(100)
        assertTrue(binder.pauseRecording())
        assertTrue("time banked", binder.trackTime > 0)
        binder.stopTrackRecord()

        binder.startTracking()
        // A new recording must not inherit the 100 ms or more banked by the previous one.
        assertEquals(0L, binder.trackTime)
    }

    @Test
    fun unsavedTrackScreenSavesTheStoppedRecordingWithItsDetailsOrDiscardsIt() {
        // Makes bindService from the screen return this test's binder, so the screen drives the
        // same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), binder
        )
        val repo = TrackRepository.getInstance(app)
        binder.startTracking()
        fix(0.0)
        fix(100.0)
        waitFor("recorded") { repo.hasRecordingPoints() }
        binder.stopTrackRecord()

        // save: the notes button opens the save dialog
        var screen = Robolectric.buildActivity(UnsavedTrackDataActivity::class.java).setup().get()
        idle()
        screen.findViewById<android.view.View>(R.id.btn_notes).performClick()
        idle()
        // The save dialog is a plain AlertDialog, found through ShadowAlertDialog.
        val dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dlg.findViewById<android.widget.EditText>(R.id.et_name).setText("Evening run")
        dlg.findViewById<android.widget.EditText>(R.id.actv_activity).setText("running")
        dlg.findViewById<android.widget.EditText>(R.id.et_desc).setText("two laps")
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving moves the points into a track, so the pending recording empties.
        waitFor("saved") { !repo.hasRecordingPoints() }
        // The null arguments query all stored tracks. The saved one is found by its name.
        val saved = repo.queryTrackInfos(null, null, null).first { it.name == "Evening run" }
        assertEquals("running", saved.activity)
        assertEquals("two laps", saved.description)

        // discard: the old recording goes and a new one starts
        binder.startTracking()
        fix(1000.0)
        fix(1100.0)
        waitFor("recorded") { repo.hasRecordingPoints() }
        binder.stopTrackRecord()
        screen = Robolectric.buildActivity(UnsavedTrackDataActivity::class.java).setup().get()
        idle()
        screen.findViewById<android.view.View>(R.id.btn_discard).performClick()
        // Discarding clears the pending points, and the state must then show the bit that
        // startTracking sets.
        waitFor("discarded and recording again") { !repo.hasRecordingPoints() && has(2) }
    }

    @Test
    fun notificationActionsPauseContinueAndStopTheRecording() {
        binder.startTracking()
        fix(0.0)
        waitFor("recording") { has(128) }

        val nm = app.getSystemService(NotificationManager::class.java)
        // the recording's notification replaces the first foreground one on the worker thread
        waitFor("recording notification") { shadowOf(nm).getNotification(11)?.actions != null }
        val shown = shadowOf(nm).getNotification(11)
        assertNotNull("foreground notification", shown)
        // Picks the pause action by the action string of the intent wrapped in its PendingIntent.
        val pause = shown.actions.first { shadowOf(it.actionIntent).savedIntent.action == "com.miberen.mapapp.ts_pause_trackrecord" }
        pause.actionIntent.send()
        idle()
        assertTrue("paused from the notification", has(256))

        app.sendBroadcast(Intent("com.miberen.mapapp.ts_continue_trackrecord"))
        idle()
        // Either bit is accepted, so resuming may leave the service waiting for a fix or already
        // recording.
        assertTrue("continues", has(2) || has(128))

        app.sendBroadcast(Intent("com.miberen.mapapp.ts_stop_trackrecord"))
        idle()
        assertEquals(0, binder.state)
    }

    @Test
    fun locateMeReportsTheFixesToTheCallbacks() {
        val seen = ArrayList<Location?>()
        // Only onLocationUpdate is recorded. The other callbacks are empty.
        binder.registerCallback(object : TrackingServiceCallback.Stub() {
            override fun onStatusUpdate(status: Int, prevValue: Int) {}
            override fun onLocationFix(loc: Location?, orientation: Orientation?, fromGps: Boolean) {}
            override fun onLocationUpdate(loc: Location?, orientation: Orientation?) { loc?.let { seen.add(it) } }
            override fun onTrackPoint(tp: GeoPoint?) {}
            override fun onRouteChanged(nu: NavUpdate?) {}
        })
        assertEquals(0, binder.startLocateMe())
        // A second call while locate-me runs returns 2 instead of 0.
        assertEquals("already running", 2, binder.startLocateMe())
        fix(0.0)
        waitFor("locate-me active") { has(4096) }
        fix(50.0)
        waitFor("both fixes reported") { seen.size >= 2 }
        binder.stopLocateMe()
        assertEquals(0, binder.state)
    }

    @Test
    fun locateMeWithoutALocationProviderAsksForTheSettings() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers disabled, startLocateMe returns 3 and sets no state bit.
        assertEquals(3, binder.startLocateMe())
        assertEquals(0, binder.state)
    }

    @Test
    fun gotoWaypointGuidesToTheTargetAndStopsOnArrival() {
        // The stop distance is stored as a string, and a new service is created after writing it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_goto_stop_dist", "30").apply()
        service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder

        // The target lies 1000 m due north of the first fix. Its name and the id 7 are read back
        // through the binder.
        assertTrue(binder.addWaypoint(48.0 + 1000 / 111_195.0, 11.0, "Summit", 7L))
        assertEquals("Summit", binder.routeName)
        assertEquals(7L, binder.initialTrackId)
        fix(0.0)
        waitFor("goto active") { has(512) }
        // The first fix, at 0 m, is 1000 m from the target. The ±10 m window allows for rounding
        // in the distance.
        waitFor("distance to the target") { binder.targetDistance in 990f..1010f }
        // The target is due north, so the bearing is 0° within 1°.
        assertEquals(0f, binder.bearingToTarget, 1f)
        // At 990 m the target is 10 m away, inside the 30 m stop distance, so goto ends.
        fix(990.0)
        waitFor("arrived") { !has(512) }
    }

    @Test
    fun followsAStoredRoutePointByPoint() {
        // Three route points 300 m apart, at 0, 300 and 600 m north of 48°N 11°E.
        val points = arrayListOf(
            GeoPoint(48.0, 11.0), GeoPoint(48.0 + 300 / 111_195.0, 11.0),
            GeoPoint(48.0 + 600 / 111_195.0, 11.0)
        )
        val routeId = RouteStore.getInstance(app).saveRoute(Marker("River loop"), points)
        assertTrue(binder.startRouteTracking(routeId))
        assertEquals("River loop", binder.routeName)
        // The bit is set by startRouteTracking alone, before any fix.
        assertTrue(has(32))

        // The first fix lies 50 m south of the route's start.
        fix(-50.0)
        waitFor("routing active") { has(1024) }
        fix(0.0)
        fix(300.0)
        // After the fix at the 300 m point, the next target is the 600 m point, 300 m away,
        // checked within ±20 m.
        waitFor("next target is the last point") { binder.targetDistance in 280f..320f }
        fix(600.0)
        waitFor("route finished") { !has(1024) }
    }

    @Test
    fun turnByTurnGuidanceReportsTheRemainingDistanceAndEndsOnArrival() {
        val updates = ArrayList<Double>()
        binder.registerCallback(object : TrackingServiceCallback.Stub() {
            override fun onStatusUpdate(status: Int, prevValue: Int) {}
            override fun onLocationFix(loc: Location?, orientation: Orientation?, fromGps: Boolean) {}
            override fun onLocationUpdate(loc: Location?, orientation: Orientation?) {}
            override fun onTrackPoint(tp: GeoPoint?) {}
            override fun onRouteChanged(nu: NavUpdate?) { nu?.let { updates.add(it.remainingDistance) } }
        })
        // Five points 200 m apart, from 0 to 800 m north.
        val points = (0..4).map { GeoPoint(48.0 + it * 200 / 111_195.0, 11.0) }.toMutableList()
        val route = navigation.NavigableRoute.create(Route(Marker("To the lake"), points))
        binder.startNavRoute(route)
        assertTrue(has(64))
        // Nine fixes every 100 m, the last one on the route's end at 800 m.
        for (i in 0..8) fix(i * 100.0)
        waitFor("guidance updates") { updates.size >= 3 }
        // The remaining distance reported in onRouteChanged must be lower in the last update than
        // in the first.
        assertTrue("remaining distance shrinks", updates.last() < updates.first())
        waitFor("arrived, guidance ended") { !has(2048) && !has(64) }
    }

    @Test
    fun shortcutStartsTheRecordingThroughTheBoundService() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), binder
        )
        // The shortcut intent carries the start-recording action and targets
        // ShortCutActionDelegateActivity.
        val intent = Intent("com.miberen.mapapp.ts_start_trackrecord")
            .setClass(app, ShortCutActionDelegateActivity::class.java)
        val activity = Robolectric.buildActivity(ShortCutActionDelegateActivity::class.java, intent).setup().get()
        idle()
        // The activity reaches the service through the bound binder and finishes once it has
        // requested the recording.
        assertTrue("recording requested", has(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordingIsRefusedAfterThreeTracksWhenUnlicensed() {
        val repo = TrackRepository.getInstance(app)
        // Records and saves three tracks, each with two fixes 100 m apart, starting 1000 m further
        // north each time.
        repeat(3) { i ->
            binder.startTracking()
            fix(i * 1000.0)
            fix(i * 1000.0 + 100)
            waitFor("recorded") { repo.hasRecordingPoints() }
            binder.stopTrackRecord()
            assertTrue(repo.saveRecordingAsTrack(Route2("Track $i", "", "")) > 0)
        }
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // onRecordClicked returns false, and no state bit is set.
        assertTrue("three tracks and no licence", !MapNavigator.onRecordClicked(activity, binder))
        assertEquals(0, binder.state)
    }

    /** Taps the action of a shown notification that sends [action]. */
    private fun tapNotificationAction(action: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Collects the actions of every shown notification, treating a notification without
        // actions as empty, and takes the first whose PendingIntent wraps the given action string.
        fun find() = shadowOf(nm).allNotifications.flatMap { it.actions?.toList() ?: emptyList() }
            .firstOrNull { shadowOf(it.actionIntent).savedIntent.action == action }
        waitFor("notification action $action") { find() != null }
        find()!!.actionIntent.send()
        idle()
    }

    @Test
    fun notificationActionsStopLocateMeGotoAndRouting() {
        assertEquals(0, binder.startLocateMe())
        fix(0.0)
        waitFor("locate-me active") { has(4096) }
        tapNotificationAction("com.miberen.mapapp.ts_stop_locate_me")
        // The three modes run one after another, each stopped from its own notification action
        // before the next starts.
        assertTrue("locate-me stopped", !has(4096))

        assertTrue(binder.addWaypoint(48.0 + 1000 / 111_195.0, 11.0, "Summit", 7L))
        fix(10.0)
        waitFor("goto active") { has(512) }
        tapNotificationAction("com.miberen.mapapp.ts_stop_goto")
        // Stopping goto must clear both the 512 and the 16 bit.
        assertTrue("goto stopped", !has(512) && !has(16))

        val routeId = RouteStore.getInstance(app).saveRoute(
            Marker("Loop"), arrayListOf(GeoPoint(48.0, 11.0), GeoPoint(48.01, 11.0))
        )
        assertTrue(binder.startRouteTracking(routeId))
        assertEquals("Loop", binder.routeName)
        fix(20.0)
        waitFor("routing active") { has(1024) }
        tapNotificationAction("com.miberen.mapapp.ts_stop_routing")
        // The routing stop leaves no state bit set.
        assertEquals(0, binder.state)
    }

    @Test
    fun mapScreenTrackingMenuRecordsAndSavesTheTrackIntoAFolder() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), binder
        )
        // Background location and the battery optimisation exemption are granted before the map
        // screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        val repo = TrackRepository.getInstance(app)
        val folder = repo.insertFolder(app, "Walks")
        // The map screen is opened with the "frst.strt" extra set to true.
        val map = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, Intent().putExtra("frst.strt", true))
            .setup().get()
        idle()

        // Menu id 160901 starts the recording, and 160905 below stops it and opens the save
        // dialog.
        map.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(160901))
        waitFor("recording started from the menu") { has(2) }
        fix(0.0)
        fix(100.0)
        waitFor("recording") { has(128) && repo.hasRecordingPoints() }

        // stop: the save dialog asks for the name and the folder
        map.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(160905))
        idle()
        val dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dlg.findViewById<android.widget.EditText>(R.id.et_name).setText("Lunch loop")
        val folders = dlg.findViewById<android.widget.Spinner>(R.id.spinner_folder)
        // The saved track's parentId must equal the inserted folder's id, so position 1 of the
        // spinner must hold "Walks".
        folders.setSelection(1)
        idle()
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("saved") { !repo.hasRecordingPoints() }
        assertEquals(0, binder.state)
        val saved = repo.queryTrackInfos(null, null, null).first { it.name == "Lunch loop" }
        assertEquals(folder, saved.parentId)

        // a stopped recording left unsaved: the record item opens the unsaved-track screen
        binder.startTracking()
        fix(1000.0)
        fix(1100.0)
        waitFor("recorded") { repo.hasRecordingPoints() }
        binder.stopTrackRecord()
        // Drains activities started earlier, so the next assertion sees only the one started by
        // this click.
        while (shadowOf(map).nextStartedActivity != null) { /* screens started before */ }
        map.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(160901))
        // With stopped points still unsaved, the record item opens UnsavedTrackDataActivity
        // instead of starting a recording.
        assertEquals(UnsavedTrackDataActivity::class.java.name, shadowOf(map).nextStartedActivity.component?.className)
    }

    @Test
    fun mapScreenShowsTheGuidancePanelWhoseFinishButtonEndsGuidance() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), binder
        )
        val map = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, Intent().putExtra("frst.strt", true))
            .setup().get()
        idle()
        val points = (0..4).map { GeoPoint(48.0 + it * 200 / 111_195.0, 11.0) }.toMutableList()
        binder.startNavRoute(navigation.NavigableRoute.create(Route(Marker("To the lake"), points)))
        fix(0.0)
        fix(100.0)
        // The guidance panel is the view of the fragment tagged "frag_nav_on_map". It is null
        // while that fragment is absent.
        fun panel() = map.supportFragmentManager.findFragmentByTag("frag_nav_on_map")?.view
        waitFor("guidance panel shown") { panel() != null }
        fix(200.0)
        // The panel's z4 text fills in after a later fix.
        waitFor("remaining distance shown") { panel()!!.findViewById<android.widget.TextView>(R.id.z4).text.isNotEmpty() }
        // Clicking s4 ends the guidance. The panel is then removed, which the last wait checks.
        panel()!!.findViewById<android.view.View>(R.id.s4).performClick()
        waitFor("guidance ended") { !has(64) && !has(2048) }
        waitFor("panel gone") { panel() == null }
    }
}
