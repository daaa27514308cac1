/*
 * Runs as a bound Android lifecycle service that turns location fixes into the app's modes: track
 * recording, goto a single waypoint, following a stored route, spoken navigation along a route,
 * and plain locate-me. All modes live as bit flags in one state integer. A mode starts with a
 * pending flag, and the first fix promotes it to its ACTIVE or RECORDING flag. Fixes from the
 * location provider are handed to a single-thread executor, which updates speed, distances,
 * ascent, the track azimuth and the target bearing, writes track points and broadcasts the results
 * to clients registered through TrackingBinder. Notification buttons come back as broadcasts that
 * ActionReceiver routes to the same binder methods, and the counters are saved to private
 * preferences in onDestroy and reloaded in onCreate.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.SensorManager
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.preference.PreferenceManager
import app.geo.AppLog
import app.geo.CompassSensor
import app.geo.DateFormatter
import app.geo.DeviceUtils
import app.geo.LocationFactory
import app.geo.Measure
import app.geo.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.location.LocationManagerProvider
import app.location.LocationProvider
import navigation.NavUpdate
import navigation.NavigableRoute
import navigation.Navigator
import notification.ActionBuilder
import notification.NotificationData
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.Orientation
import app.track.Waypoint
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * The background location/tracking service.
 *
 * The orientation is special as the behavior is like this:
 * - no movement the azimuth comes from the electric compass (if available)
 * - movement the azimuth comes from the track
 */
class TrackingService : LifecycleService(), LocationProvider.LocationUpdateListener,
    CompassSensor.OrientationListener, AudioManager.OnAudioFocusChangeListener,
    TextToSpeech.OnInitListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Constants shared by the notification, persistence and state-flag code below.
     */
    companion object {
        /**
         * Channel used by every builder returned from createNotificationBuilder; the channel
         * itself is created once on Android O and later.
         */
        private const val CHANNEL_ID = "tracking_channel"

        /**
         * Keys into internalPreferences, written by saveTrackState and read back by
         * loadPreferences. STATE_ON_PAUSE differs: onDestroy writes it to the default preferences
         * instead.
         */
        private const val LAST_TRACK_LENGTH = "length"
        private const val LAST_TRACK_DISTANCE = "dist_track"
        private const val SPEED_MAX = "speed_max"
        private const val AVG_SPEED_RUNNING_TOTAL_DISTANCE = "speed_avg_dist_old"
        private const val AVG_SPEED_RUNNING_TOTAL_TIME = "speed_avg_time_old"
        private const val TRACK_RECORD_PAUSED = "tr_paused"
        private const val STATE_ON_PAUSE = "ts_state_onpause"

        /**
         * Notification IDs, one per mode. The foreground notification is always posted under the
         * fixed ID 11, so a mode's own ID is used only for the additional notifications.
         */
        private const val NOTIF_TRACK_RECORD = 1
        private const val NOTIF_NAV_ROUTE = 2
        private const val NOTIF_ROUTING = 3
        private const val NOTIF_GOTO = 4
        private const val NOTIF_LOCATE_ME = 5
        private const val NOTIF_WAYPOINT = 6

        // state flags; the modes without "ACTIVE" wait for the first location fix
        private const val TS_TRACK = 2
        /**
         * Flags are combined with "or" and tested with hasState, which is true when any bit
         * overlaps. Pending flags pair with active ones: TS_GOTO (16) becomes TS_GOTO_ACTIVE (512)
         * on the first fix, and TS_TRACK (2) becomes TS_RECORDING (128). Recording and goto
         * together give 128 or 512 = 640.
         */
        private const val TS_LOCATE_ME = 4
        private const val TS_GOTO = 16
        private const val TS_ROUTING = 32
        private const val TS_NAV_ROUTE = 64
        private const val TS_RECORDING = 128
        private const val TS_PAUSED = 256
        private const val TS_GOTO_ACTIVE = 512
        private const val TS_ROUTING_ACTIVE = 1024
        private const val TS_NAV_ROUTE_ACTIVE = 2048
        private const val TS_LOCATE_ME_ACTIVE = 4096
    }

    /**
     * The distance to target in meters
     */
    private var distanceToTarget = 0f

    /**
     * The bearing to target in degrees
     */
    private var bearingToTarget = 0f

    /**
     * Set from currentSpeed after clamping, so speeds under 0.8 m/s count as standing. wasMoving
     * holds the previous fix's value so that the start and end of motion can be detected.
     */
    private var moving = false
    private var wasMoving = false

    /**
     * movingStartTime is stamped when motion starts, and movingTime holds the finished moving
     * spans in milliseconds; the binder adds the running span while moving.
     */
    private var movingStartTime: Long = 0
    private var movingTime: Long = 0

    /**
     * State last delivered to the callbacks by fireStateUpdate; comparing against it suppresses
     * broadcasts when nothing changed.
     */
    private var previousState = 0
    private var state: Int = 0

    /**
     * Read from the cb_beep_on_fix preference in onCreate and refreshed in
     * onSharedPreferenceChanged; it gates the sounds in playSound and the first-fix beep.
     */
    private var beepOnFix = false

    /**
     * Built only when beepOnFix is true in onCreate. When it is null, the play call in playSound
     * is skipped through the safe call.
     */
    private var soundPool: SoundPool? = null
    private var stopSoundId: Int = 0
    private var beepSoundId: Int = 0

    /**
     * Radius in meters from pref_goto_stop_dist, read once in onCreate. A value of -1 disables the
     * automatic end of a goto in onLocationChangedAsync.
     */
    private var gotoStopDistance = -1

    /**
     * Compass source whose readings arrive in onAzimuth; started in onCreate and stopped in
     * onDestroy.
     */
    private var gpsHelper: CompassSensor? = null

    /**
     * Main-thread handler created in onStartCommand. Until then it is null, and showToastDelayed
     * posts nothing.
     */
    private var handler: Handler? = null

    private lateinit var audioMan: AudioManager

    // only zeroed by resetValues()
    private var ascentValue = 0f
    private var descentValue = 0f
    /**
     * Speed in m/s after clamping: values under 0.8 become 0, and values of 300 or more leave the
     * previous value in place.
     */
    private var currentSpeed = 0.0f
    private var distanceMoved = 0.0f
    /**
     * Raw speed of the latest fix, unclamped; onLocationChangedAsync stores it with each written
     * track point.
     */
    private var lastSpeed = 0.0f
    /**
     * Change in speed between consecutive fixes in m/s², computed in onLocationChangedAsync.
     */
    private var acceleration = 0.0f
    /**
     * Both grow by the same step in onLocationChangedAsync. distanceTrack is zeroed by
     * startTracking and resetSpeed, while trackLength survives restarts through the saved
     * preferences.
     */
    private var distanceTrack = 0.0f
    private var trackLength = 0.0f
    /**
     * maxSpeed is persisted across service restarts, while maxSpeedSession is zeroed by each
     * startTracking.
     */
    private var maxSpeed = 0f
    private var maxSpeedSession = 0f
    /**
     * Anchor for the track azimuth; it moves only when a new fix lies farther away than the two
     * accuracies combined.
     */
    private var lastRecordedLocation: Location? = null
    /**
     * Average-speed window: avgSpeedStartTime is stamped by the first fix after a reset (0 means
     * unstamped), and stopTrackRecord folds the window into the running totals avgSpeedDistanceOld
     * and avgSpeedTimeOld.
     */
    private var avgSpeedStartTime: Long = 0
    private var avgSpeedEndTime: Long = 0
    private var avgSpeedDistanceOld = 0f
    private var avgSpeedTimeOld: Long = 0
    private val enabled = true
    /**
     * Current route point, kept both as a GeoPoint and as a Location for bearing and distance
     * math; both are replaced together by setGotoLocation.
     */
    private var gotoWaypoint: GeoPoint? = null
    private var gotoLocation: Location? = null
    private var lastGotoLocation: Location? = null
    /**
     * The route follower object
     */
    private var routeProgress: RouteTracker? = null
    private var vibrateOn = false
    private lateinit var vibrator: Vibrator
    /**
     * Last request built by requestAudioFocus on Android O and later, handed back by
     * abandonAudioFocus.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Created lazily by initTts when navigation starts, and shut down in onDestroy.
     */
    private var tts: TextToSpeech? = null

    /**
     * Created in onCreate from the location_provider_typeid preference, and replaced in
     * onSharedPreferenceChanged only while no state flag is set.
     */
    private var locationProvider: LocationProvider? = null

    /**
     * Tracks whether startLocating requested updates for locate-me, separate from the flags;
     * stopLocateMeIfIdle clears it so locate-me can be started again.
     */
    private var locateMeActive = false

    /**
     * lastLocation is the latest fix seen on any path. previousLocation is the fix before the
     * current one, needed for the time gap in the acceleration formula.
     */
    private var lastLocation: Location? = null
    private var previousLocation: Location? = null

    /**
     * Guards initGpsListener so that updates are requested once until stopGps clears the flag.
     */
    private var gpsActive = false

    /**
     * lastTrackLocation is the last point written to the track while recording.
     * lastDistanceLocation is the anchor for distance counting outside recording; null means the
     * next fix becomes the anchor.
     */
    private var lastTrackLocation: Location? = null
    private var lastDistanceLocation: Location? = null

    private var trackRecorder: TrackRepository? = null

    /**
     * trackTime while recording is now minus trackStartTime plus trackTimeSoFar, the sum of
     * earlier recorded segments.
     */
    private var trackStartTime: Long = 0
    private var destination: Waypoint? = null
    private var trackTimeSoFar: Long = 0
    /**
     * Timestamps for throttling: compass-only broadcasts at most every 300 ms, and sounds at most
     * every 2000 ms.
     */
    private var lastMagBroadcastTime: Long = 0
    private var lastSoundTime: Long = 0
    /**
     * foregroundStarted marks that startForeground ran. foregroundNotificationId is the mode that
     * owns the foreground notification, and lastNotificationId is the latest mode that got its own
     * notification; -1 means none.
     */
    private var foregroundStarted = false
    private var foregroundNotificationId = -1
    private var lastNotificationId = -1
    private var channelCreated = false
    /**
     * Set by startNavRoute and cleared together by resetFlagsForStop; the navigator turns each fix
     * into a NavUpdate.
     */
    private var navRoute: NavigableRoute? = null
    private var navigator: Navigator? = null
    private var actionReceiver: BroadcastReceiver? = null
    /**
     * Default app preferences, assigned in onCreate before anything reads them; onDestroy
     * unregisters the change listener from them.
     */
    private lateinit var appPreferences: SharedPreferences

    /**
     * Helper for calculating the Average Orientation to be used when there is a MAG sensor.
     * This holds the last received MAG sensor reading.
     */
    private var magSensorState = Orientation(Orientation.Source.MAG_SENSOR).apply {
        // As long as accuracy is not SENSOR_STATUS_ACCURACY_HIGH, every check for a high-accuracy
        // compass fails, so no compass azimuth is broadcast before onAzimuth stores a reading.
        accuracy = 0 // unreliable until a reading arrives
    }

    /**
     * Helper for calculating the Average Orientation to be used when there is a MAG sensor.
     * This holds the bearing between the recorded locations while moving.
     */
    private var trackAverages = Orientation(Orientation.Source.GPS_DELTA)

    /**
     * Reused holders: averageSpeeds copies a source into speedAverages on every call, and
     * showLocation copies the compass into speedAveragesAlt. Callers therefore share one mutable
     * object that the next call overwrites.
     */
    private val speedAverages = Orientation()
    private val speedAveragesAlt = Orientation()

    /**
     * Clients of the binder. Every broadcast synchronizes on this list, because beginBroadcast
     * must not be entered again before finishBroadcast.
     */
    private val callbacks = RemoteCallbackList<TrackingServiceCallback>()

    private val binder = TrackingBinder()

    /**
     * One worker thread, so fixes are processed one at a time in arrival order. After shutdown in
     * onDestroy, locationUpdate drops new fixes.
     */
    private val workExecutor = Executors.newSingleThreadExecutor()

    /**
     * Time of the last fix passed to broadcastLocation; onAzimuth sends compass-only updates only
     * when this is over 3 s old. The initial -1 lets the first compass reading through.
     */
    private var lastFixTimeMillis = -1L

    /**
     * Private preferences file named after the class name, opened on first use by loadPreferences
     * or saveTrackState.
     */
    private val internalPreferences: SharedPreferences by lazy {
        getSharedPreferences(javaClass.name, MODE_PRIVATE)
    }

    /**
     * Looked up on each call from the system service; used by every notify and cancel.
     */
    internal fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val trackSettings = LocationFix().apply {
        isMocked = false
    }

    /**
     * Unit settings used to format the accuracy line of the locate-me toast.
     */
    private val unitFormat = Measure()

    /**
     * Binder giving the clients access to the state and the modes of the service.
     * @see [android.os.Binder]
     */
    inner class TrackingBinder : Binder() {
        /**
         * The ID of the route followed via [startRouteTracking].
         */
        var routeId = -1L
            // Set only by a successful startRouteTracking, and readable by clients.
            private set

        /**
         * The ID of the current goto destination; -1 without one.
         */
        val initialTrackId: Long
            get() = destination?.id ?: -1L

        /**
         * @return The maximum speed since the last reset (bit 2 of [resetValues]).
         */
        val initialMaxSpeed: Float
            get() = maxSpeed

        /**
         * @return The altitude gained and lost between the recorded track points since the last
         * reset (bit 3 of [resetValues]).
         */
        val ascent: Float
            get() = ascentValue
        // Stored as a positive amount: a drop from 120 m to 112 m gives a climb of -8, and
        // descentValue grows by 8.
        val descent: Float
            get() = descentValue

        /**
         * @return The internal state value.
         */
        val state: Int
            get() = this@TrackingService.state

        /**
         * @return The current track time; if enabled.
         */
        val trackTime: Long
            get() = when {
                // Recording: 600 000 ms from earlier segments plus a segment started 120 000 ms
                // ago gives 720 000. Paused or waiting for a fix: the banked total, without the
                // running part.
                hasState(TS_RECORDING) -> System.currentTimeMillis() - trackStartTime + trackTimeSoFar
                hasState(TS_PAUSED or TS_TRACK) -> trackTimeSoFar
                else -> 0L
            }

        val movingTime: Long
            get() {
                // While moving, and once movingStartTime has been stamped, the span since
                // movingStartTime is added to the stored total. A total of 60 000 ms with the last
                // start 5 000 ms ago gives 65 000.
                return if (!moving || movingStartTime <= 0L) {
                    this@TrackingService.movingTime
                } else {
                    this@TrackingService.movingTime + (System.currentTimeMillis() - movingStartTime)
                }
            }

        /**
         * @return The latest azimuth derived from the track.
         */
        val azimuth: Float
            get() = trackAverages.azimuth

        /**
         * @return The route length minus [distanceToTarget], never negative; 0 without a route.
         */
        val trackLengthValue: Float
            get() {
                // With a route total of 10 000 m, 3 000 m remaining and 500 m to the current
                // point, dist is 3 500 and the result is 6 500. If remaining plus target exceeds
                // the total, the result is clamped to 0.
                val follower = routeProgress ?: return 0f
                val dist = (follower.remainingDistance + this@TrackingService.distanceToTarget).toFloat()
                return max(0.0, min(follower.totalDistance, follower.totalDistance - dist)).toFloat()
            }

        val averageSpeedValue: Float
            get() = trackLength

        /**
         * @return The distance of the track.
         */
        val distanceTrack: Float
            get() = this@TrackingService.distanceTrack

        /**
         * @return The route follower's distance plus the distance to the current target; 0 without a route.
         */
        val distanceToTarget: Float
            get() {
                // Sum of the route tracker's remaining distance and the straight distance to the
                // current route point; for example, 3 000 + 500 gives 3 500.
                return if (routeProgress == null) 0f else (routeProgress!!.remainingDistance + this@TrackingService.distanceToTarget).toFloat()
            }

        /**
         * @return The distance to the current target in meters.
         */
        val targetDistance: Float
            get() = this@TrackingService.distanceToTarget

        /**
         * @return The bearing to the current target in degrees.
         */
        val bearingToTarget: Float
            get() = this@TrackingService.bearingToTarget

        val acceleration: Float
            get() = this@TrackingService.acceleration

        /**
         * @return The name of the destination or of the followed route.
         */
        val routeName: String?
            get() {
                // A named goto destination takes precedence over the name of a followed route.
                if (destination != null && destination!!.name != null) {
                    return destination!!.name
                } else if (routeProgress != null) {
                    return routeProgress!!.routeName
                }
                return null
            }

        val trackLocation: Location?
            get() {
                return destination?.location
            }

        val lastLocation: Location?
            get() {
                return this@TrackingService.lastLocation
            }

        val navRoute: NavigableRoute?
            get() {
                return this@TrackingService.navRoute
            }

        val gotoWaypoint: GeoPoint?
            get() {
                return this@TrackingService.gotoWaypoint
            }

        val averageSpeeds: Orientation
            get() {
                // While moving, the bearing comes from the track deltas; when standing, it comes
                // from the last compass reading. The same speedAverages instance is returned on
                // every call.
                if (moving) {
                    speedAverages.copyFrom(trackAverages)
                } else {
                    speedAverages.copyFrom(magSensorState)
                }
                return speedAverages
            }

        /**
         * @return Speed in m/s
         */
        val currentSpeed: Float
            get() {
                return this@TrackingService.currentSpeed
            }

        /**
         * @return The average speed.
         */
        val averageSpeed: Float
            get() {
                // While a mode has a fix and some distance was moved, the live window is used: 900
                // m over 300 s gives 3 m/s. The milliseconds are cut to whole seconds, so 2 999 ms
                // counts as 2 s.
                if (hasState(TS_RECORDING or TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE or TS_LOCATE_ME_ACTIVE) && distanceMoved > 0) {
                    val durationSeconds = (System.currentTimeMillis() - avgSpeedStartTime) / 1000
                    if (durationSeconds > 0) {
                        return distanceMoved / durationSeconds
                    }
                }
                // Otherwise the banked totals are used; for example, 4 000 m over 1 200 000 ms
                // gives about 3.33 m/s.
                if (avgSpeedTimeOld == 0L) return 0f
                return avgSpeedDistanceOld / (avgSpeedTimeOld / 1000)
            }

        /**
         * @return The maximum speed achieved during this session.
         */
        val maxSpeedSession: Float
            get() {
                return this@TrackingService.maxSpeedSession
            }

        /**
         * Pause a running track recording, or resume a paused one.
         */
        fun toggleLocating(): Boolean {
            // Decides by the paused flag alone. When neither recording nor paused is set,
            // pauseRecording returns false.
            return if (hasState(TS_PAUSED)) resumeTracking() else pauseRecording()
        }

        /**
         * Pause the track recording.
         */
        fun pauseRecording(): Boolean {
            // Clearing TS_RECORDING before checkStopLocating lets GPS stop when paused is the only
            // flag left. The elapsed segment is then banked: 60 000 ms banked plus 30 000 ms since
            // the start gives 90 000.
            if (hasState(TS_RECORDING)) {
                clearState(TS_RECORDING)
                addState(TS_PAUSED)
                checkStopLocating()
                trackRecorder?.markTrackSegmentEnd()
                setTimeTrackSoFar(trackTimeSoFar + (System.currentTimeMillis() - trackStartTime))
                fireStateUpdate()
                showNotificationText(NOTIF_TRACK_RECORD, R.string.continue_or_stop)
                return true
            }
            return false
        }

        /**
         * Stop all modes unless a track is being recorded.
         */
        fun stopRecordingIfRunning() {
            // Leaves everything running while a track is recorded. Otherwise it stops each mode,
            // pending or active. Zeroing the state then also drops TS_TRACK and TS_PAUSED without
            // the average-speed bookkeeping of stopTrackRecord.
            if (hasState(TS_RECORDING)) {
                return
            }
            if (hasState(TS_NAV_ROUTE or TS_NAV_ROUTE_ACTIVE)) {
                stopNavRoute()
            }
            if (hasState(TS_ROUTING or TS_ROUTING_ACTIVE)) {
                stopRouting()
            }
            if (hasState(TS_GOTO or TS_GOTO_ACTIVE)) {
                stopGoto()
            }
            if (hasState(TS_LOCATE_ME or TS_LOCATE_ME_ACTIVE)) {
                stopLocateMe()
            }
            this@TrackingService.state = 0
            stopGps()
        }

        /**
         * Register the callback.
         */
        fun registerCallback(cb: TrackingServiceCallback) {
            // Locks the same object as the broadcasts, so registration never overlaps an open
            // broadcast.
            synchronized(callbacks) {
                callbacks.register(cb)
            }
        }

        /**
         * Reset the given values.
         *
         * @param valuesMask Bit mask of the values to reset.
         */
        @Synchronized
        fun resetValues(valuesMask: Int) {
            // Bit 0 clears trackLength, bit 1 the average-speed totals, bit 2 maxSpeed and bit 3
            // ascentValue. A mask of 5 resets trackLength and maxSpeed. Bits 0 and 1 also
            // restart distance counting from the next fix.
            if (valuesMask and (1 shl 0) == 1 shl 0) {
                lastDistanceLocation = null
                trackLength = 0f
            }
            if (valuesMask and (1 shl 1) == 1 shl 1) {
                lastDistanceLocation = null
                avgSpeedDistanceOld = 0f
                // Both take the freshly zeroed values. An avgSpeedStartTime of 0 makes the next
                // fix stamp a new start for the average window.
                distanceMoved = avgSpeedDistanceOld
                avgSpeedTimeOld = 0L
                avgSpeedStartTime = avgSpeedTimeOld
            }
            if (valuesMask and (1 shl 2) == 1 shl 2) {
                maxSpeed = 0f
            }
            if (valuesMask and (1 shl 3) == 1 shl 3) {
                ascentValue = 0f
                descentValue = 0f
            }
        }

        fun onUnused(d1: Double, d2: Double, d3: Double, d4: Double) {
        }

        /**
         * Add a new Waypoint as a destination.
         *
         * @param lat The waypoint's latitude.
         * @param lng The waypoint's longitude.
         * @param name The name of the Waypoint.
         * @param newWpId Waypoint ID.
         */
        fun addWaypoint(lat: Double, lng: Double, name: String, newWpId: Long): Boolean {
            // Refused while following a route. Locate-me is stopped first, and the destination
            // waits under the pending TS_GOTO until the first fix arrives.
            if (hasState(TS_ROUTING or TS_ROUTING_ACTIVE)) {
                return false
            }
            stopActiveModes()

            // Either starts the foreground service or, if it already runs, posts an extra
            // notification under NOTIF_GOTO.
            showForeground(NOTIF_GOTO)
            initGpsListener()
            resetSpeed()
            destination = Waypoint(newWpId, name, lat, lng, System.currentTimeMillis(), 12)
            addState(TS_GOTO)
            fireStateUpdate()
            return true
        }

        // Refused while a track is recorded or paused, or while any goto, routing or navigation
        // flag is set, pending or active.
        fun startLocateMe(): Int {
            // Return codes: 0 started, 1 blocked by recording, goto, route or navigation, 2 already
            // running, 3 no usable provider.
            if (hasState(TS_RECORDING or TS_PAUSED or TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE) || isTrackingActive) {
                return 1
            }
            if (hasState(TS_LOCATE_ME or TS_LOCATE_ME_ACTIVE)) {
                return 2 // Status: Already running
            }

            resetSpeed()

            // showLocation may show a Toast, so it runs on the main thread. This method returns
            // before that coroutine has run.
            CoroutineScope(Dispatchers.Main).launch {
                showLocation(bestLocation(), true)
            }
            // Returns the startLocating code: 0 when started, 2 when already active, 3 when no
            // provider is available.
            return startLocating()
        }

        // With reCreate set, the foreground notification and the listener request are skipped and
        // only the route, navigator and flag are replaced.
        fun startNavRoute(navRoute: NavigableRoute, reCreate: Boolean = false) {
            stopActiveModes()

            if (enabled) {
                initTts()
            }
            if (!reCreate) {
                showForeground(NOTIF_NAV_ROUTE)
                initGpsListener()
            }
            this@TrackingService.navRoute = navRoute

            val lastLocation = lastLocation
            // Navigation starts as active at once when a recording, goto or navigation mode
            // already has a fix with accuracy under 200 m. For example, recording with a 35 m fix
            // gives TS_NAV_ROUTE_ACTIVE, while a 250 m fix gives the pending TS_NAV_ROUTE.
            val navState =
                if (hasState(TS_RECORDING or TS_GOTO_ACTIVE or TS_NAV_ROUTE_ACTIVE) && lastLocation != null && lastLocation.accuracy < 200) TS_NAV_ROUTE_ACTIVE else TS_NAV_ROUTE
            addState(navState)
            navigator = Navigator(navRoute)
            fireStateUpdate()
        }

        // Refused while a goto is set. Locate-me is stopped before the route is loaded, so a
        // missing or empty route returns false with locate-me already stopped.
        fun startRouteTracking(routeId: Long): Boolean {
            if (hasState(TS_GOTO or TS_GOTO_ACTIVE)) {
                return false
            }

            stopActiveModes()

            val points = RouteStore.getInstance(this@TrackingService).getRoutePoints(routeId)
            if (points == null || points.size == 0) return false
            showForeground(NOTIF_ROUTING)

            this.routeId = routeId

            resetSpeed()

            // The tracker takes the route's points and the name from the route info; a route
            // without info has no name.
            routeProgress = RouteTracker(points).apply {
                routeName = RouteStore.getInstance(this@TrackingService).getRouteInfo(routeId)?.name
            }
            // The tracker's current point becomes the first target; the mode stays pending under
            // TS_ROUTING until a fix arrives.
            val gotoPoint = routeProgress?.currentPoint
            if (gotoPoint != null) {
                setGotoLocation(gotoPoint)
                initGpsListener()
                addState(TS_ROUTING)
                fireStateUpdate()
                return true
            }
            return false
        }

        /**
         * Start the track recording.
         */
        fun startTracking() {
            // Session counters, track time and the distance anchors are reset, so the new
            // recording starts from zero; trackLength and maxSpeed are kept.
            stopActiveModes()

            showForeground(NOTIF_TRACK_RECORD)

            distanceMoved = 0f
            this@TrackingService.maxSpeedSession = 0f
            setTimeTrackSoFar(0L)
            this@TrackingService.distanceTrack = 0f
            avgSpeedStartTime = 0

            lastDistanceLocation = null
            lastTrackLocation = null
            initGpsListener()

            val lastLocation = lastLocation
            // If a goto, routing or navigation mode already holds a fix with accuracy under 200 m,
            // recording begins now. Otherwise TS_TRACK waits for the first fix, which starts the
            // clock.
            if (hasState(TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE or TS_NAV_ROUTE_ACTIVE) && lastLocation != null) {
                if (lastLocation.accuracy < 200) {
                    addState(TS_RECORDING)
                    setTimeTrackSoFar(0L)
                    setTimeTrackStart(System.currentTimeMillis())
                } else {
                    addState(TS_TRACK)
                }
            } else {
                addState(TS_TRACK)
            }

            fireStateUpdate()
        }

        /**
         * Stop the modes that still wait for the first location fix.
         */
        fun stopPendingModes() {
            // Each check reads the current state again, so a stop call that clears other flags is
            // taken into account by the checks after it.
            if (hasStateFlag(state, TS_LOCATE_ME)) {
                stopLocateMe()
            }
            if (hasStateFlag(state, TS_GOTO)) {
                stopGoto()
            }
            if (hasStateFlag(state, TS_TRACK)) {
                stopTrackRecord()
            }
            if (hasStateFlag(state, TS_ROUTING)) {
                stopRouting()
            }
            if (hasStateFlag(state, TS_NAV_ROUTE)) {
                stopNavRoute()
            }
        }

        // Synchronized on the binder. The flags are cleared before checkStopLocating so that GPS
        // stops when nothing else is active; listeners and notifications are updated afterwards.
        @Synchronized
        fun stopRouting() {
            routeProgress = null
            clearState(TS_ROUTING)
            clearState(TS_ROUTING_ACTIVE)
            checkStopLocating()
            fireStateUpdate()
            updateNotifications(NOTIF_ROUTING)
        }

        fun stopNavRoute() {
            resetFlagsForStop()
        }

        /**
         * Stop the locate-me mode.
         */
        fun stopLocateMe() {
            // The provider is stopped only when locate-me requested it and no flag remains.
            if (hasState(TS_LOCATE_ME)) {
                clearState(TS_LOCATE_ME)
            }
            if (hasState(TS_LOCATE_ME_ACTIVE)) {
                clearState(TS_LOCATE_ME_ACTIVE)
            }
            if (locateMeActive) {
                stopLocateMeIfIdle()
            }
            fireStateUpdate()
            cancelNotification(NOTIF_LOCATE_ME)
        }

        /**
         * Stop the destination if set via addWaypoint.
         */
        @Synchronized
        fun stopGoto() {
            // Synchronized on the binder. The flags are cleared, GPS is stopped if idle, and the
            // destination is dropped, so routeName and trackLocation stop reporting it.
            clearState(TS_GOTO)
            clearState(TS_GOTO_ACTIVE)
            checkStopLocating()
            lastGotoLocation = null
            destination = null
            fireStateUpdate()
            updateNotifications(NOTIF_GOTO)
        }

        /**
         * Stop the track recording.
         */
        fun stopTrackRecord() {
            // Writes a final point for the latest fix unless that fix is already the last track
            // point, or the state is exactly TS_PAUSED.
            val lastLocation = lastLocation
            if (lastLocation != null && lastLocation != lastTrackLocation && state != TS_PAUSED) {
                trackRecorder?.insertTrackPoint(lastLocation, this@TrackingService.currentSpeed, trackAverages.azimuth)
            }
            synchronized(this) {
                // Banks the average window: 1 200 m moved over 600 000 ms adds to the totals,
                // which averageSpeed then reports as 2 m/s. Clearing the anchors makes the next
                // session start fresh.
                if (avgSpeedStartTime != 0L) {
                    avgSpeedEndTime = System.currentTimeMillis()
                    avgSpeedDistanceOld += distanceMoved
                    avgSpeedTimeOld += avgSpeedEndTime - avgSpeedStartTime
                    avgSpeedStartTime = 0L
                    distanceMoved = 0f
                    lastDistanceLocation = null
                    lastTrackLocation = null
                }
            }
            // All three recording flags are cleared, whether the track was pending, running or
            // paused.
            clearState(TS_TRACK)
            clearState(TS_PAUSED)
            clearState(TS_RECORDING)
            checkStopLocating()
            fireStateUpdate()
            updateNotifications(NOTIF_TRACK_RECORD)
        }

        /**
         * Stop the GPS update and ask to store the recorded track.
         * @param description Optional description for the saved track.
         */
        fun stopAndSave(description: String?) {
            // Runs the full stop first, then posts an ongoing-free notification under the track ID
            // on the main thread, carrying the description when one is given.
            stopTrackRecord()

            CoroutineScope(Dispatchers.Main).launch {
                val builder = createNotificationBuilder()
                    .setSmallIcon(R.drawable.notif_track_record)
                    .setContentTitle(getString(R.string.app_name))
                if (description != null) {
                    builder.setContentText(description)
                }
                getNotificationManager().notify(NOTIF_TRACK_RECORD, builder.build())
            }
        }

        /**
         * Unregister the callback.
         */
        fun unregisterCallback(cb: TrackingServiceCallback) {
            synchronized(callbacks) {
                callbacks.unregister(cb)
            }
        }

        // Time banked at pause is kept, so trackTime continues from it. With an active goto or
        // routing fix under 200 m, recording resumes at once with a new segment start; otherwise
        // it waits under TS_TRACK.
        fun resumeTracking(): Boolean {
            if (hasState(TS_PAUSED)) {
                clearState(TS_PAUSED)
                initGpsListener()
                val lastLocation = lastLocation
                if (hasState(TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE) && lastLocation != null && lastLocation.accuracy < 200) {
                    addState(TS_RECORDING)
                    setTimeTrackStart(System.currentTimeMillis())
                } else {
                    addState(TS_TRACK)
                }
                fireStateUpdate()
                return true
            }
            return false
        }

        // Only the locate-me flags are cleared here; other modes stay set. Returns true when the
        // state changed.
        private fun stopActiveModes(): Boolean {
            val stateBefore = state

            if (hasState(TS_LOCATE_ME)) {
                clearState(TS_LOCATE_ME)
            }

            if (hasState(TS_LOCATE_ME_ACTIVE)) {
                clearState(TS_LOCATE_ME_ACTIVE)
            }

            stopLocateMeIfIdle()
            cancelNotification(NOTIF_LOCATE_ME)
            return stateBefore != state
        }

        // Zeroes distanceTrack only when no mode has a fix yet and no track is recording or
        // paused.
        private fun resetSpeed() {
            if (hasState(TS_RECORDING or TS_PAUSED or TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE or TS_NAV_ROUTE_ACTIVE or TS_LOCATE_ME_ACTIVE)) {
                return
            }
            this@TrackingService.distanceTrack = 0f
        }

        // A last fix younger than 300 000 ms (5 minutes) is used directly. If it is older, a newer
        // current location is preferred. Otherwise the result of a fresh getCurrentLocation call
        // is returned, which may be null.
        private fun bestLocation(): Location? {
            if (lastLocation != null) {
                if (System.currentTimeMillis() - lastLocation!!.time < 300000L) {
                    return lastLocation
                }
                val loc = LocationFactory.getCurrentLocation(this@TrackingService)
                if (loc != null && loc.time > lastLocation!!.time) {
                    return loc
                }
            }
            return LocationFactory.getCurrentLocation(this@TrackingService)
        }

        /** The map screen's debug menu (item 42): speed (m/s), track length, ascent and descent (m). */
        fun setTestValues(speed: Double, length: Double, ascent: Double, descent: Double) {
            this@TrackingService.currentSpeed = speed.toFloat()
            this@TrackingService.trackLength = length.toFloat()
            this@TrackingService.ascentValue = ascent.toFloat()
            this@TrackingService.descentValue = descent.toFloat()
        }

    }

    /**
     * Synchronized on the service. The provider is stopped only when no flag at all remains,
     * because other modes share it. locateMeActive is cleared either way.
     */
    @Synchronized
    private fun stopLocateMeIfIdle() {
        if (locateMeActive) {
            if (state == 0) {
                locationProvider?.stop()
            }
            locateMeActive = false
        }
    }

    /**
     * Removes the foreground notification as well.
     */
    private fun stopForegroundNotification() {
        stopForeground(true)
    }

    /**
     * Same clamp as in onLocationChangedAsync: 0.5 m/s gives 0, 12 m/s is taken, and 350 m/s keeps
     * the previous value.
     */
    private fun updateSpeedFromLocation(location: Location) {
        val speed = location.speed

        if (speed < 0 + 0.8f) {
            currentSpeed = 0f
        } else if (speed < 300) {
            currentSpeed = speed
        }
        moving = (currentSpeed > 0f)
        updateLastRecorded(location)
    }

    /**
     * Saves the counters asynchronously through apply, then lets the provider pause.
     */
    private fun saveTrackState() {
        val prefs = internalPreferences
        with(prefs.edit()) {
            putFloat(LAST_TRACK_LENGTH, trackLength)
            putFloat(LAST_TRACK_DISTANCE, distanceTrack)
            putFloat(SPEED_MAX, maxSpeed)
            putFloat(AVG_SPEED_RUNNING_TOTAL_DISTANCE, avgSpeedDistanceOld)
            putLong(AVG_SPEED_RUNNING_TOTAL_TIME, avgSpeedTimeOld)

            // The paused flag is written on every save, so a stale value is overwritten.
            putBoolean(TRACK_RECORD_PAUSED, hasState(TS_PAUSED))

            apply()
        }

        applicationContext?.let { context ->
            locationProvider?.onPause(context)
        }
    }

    /**
     * Picks the icon and the stop action for the mode; a track recording also gets pause or
     * continue depending on TS_PAUSED. The buttons send broadcasts whose actions match the filter
     * registered in onCreate. Any exception is logged and gives null.
     */
    private fun buildStateNotification(stateId: Int, title: String): NotificationState? {
        try {
            val actions = mutableListOf<NotificationCompat.Action>()
            val nad = ActionBuilder()
            nad.setTitle(getString(R.string.stop))
            val nb = createNotificationBuilder()

            val icon: Int
            when (stateId) {
                NOTIF_TRACK_RECORD -> {
                    icon = R.drawable.notif_track_record
                    nb.setSmallIcon(icon)
                    nad.setAction("com.miberen.mapapp.ts_stop_trackrecord")
                    // The pending intents share request code -1 and differ only by action, which
                    // keeps them distinct. FLAG_ONE_SHOT lets each be sent once.
                    var pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                        action = nad.getAction()
                    }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                    actions.add(NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop), pi))

                    if (!hasState(TS_PAUSED)) {
                        pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                            action = "com.miberen.mapapp.ts_pause_trackrecord"
                        }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                        actions.add(NotificationCompat.Action(R.drawable.ic_pause, getString(R.string.pause), pi))
                    } else {
                        pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                            action = "com.miberen.mapapp.ts_continue_trackrecord"
                        }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                        actions.add(NotificationCompat.Action(R.drawable.ic_play, getString(R.string.continue_trackrecord), pi))
                    }
                }
                NOTIF_ROUTING -> {
                    icon = R.drawable.notif_routing
                    nb.setSmallIcon(icon)
                    nad.setAction("com.miberen.mapapp.ts_stop_routing")
                    val pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                        action = nad.getAction()
                    }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                    actions.add(NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop), pi))
                }
                NOTIF_GOTO -> {
                    icon = R.drawable.notif_goto
                    nb.setSmallIcon(icon)
                    nad.setAction("com.miberen.mapapp.ts_stop_goto")
                    val pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                        action = nad.getAction()
                    }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                    actions.add(NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop), pi))
                }
                NOTIF_LOCATE_ME -> {
                    icon = R.drawable.notif_locate_me
                    nb.setSmallIcon(icon)
                    nad.setAction("com.miberen.mapapp.ts_stop_locate_me")
                    val pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                        action = nad.getAction()
                    }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                    actions.add(NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop), pi))
                }
                else -> {
                    icon = R.drawable.notif_track_record
                    nb.setSmallIcon(icon)
                    nad.setAction("com.miberen.mapapp.ts_stop_trackrecord")
                    val pi = PendingIntent.getBroadcast(applicationContext, -1, Intent().apply {
                        action = nad.getAction()
                    }, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
                    actions.add(NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop), pi))
                }
            }

            val nw = NotificationCompat.WearableExtender()
            nb.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            nb.setOngoing(true)

            nb.setContentTitle(title)
            nb.setContentText(getString(R.string.app_name))

            // Tapping the notification opens the map activity class supplied by the app specifics.
            val specifics = MapAppSpecificsLoader.getSpecifics(applicationContext)
            nb.setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(
                        this,
                        specifics.getMapActivityClass()
                    ), DeviceUtils.addImmutableFlag(0)
                )
            )

            nb.setVibrate(longArrayOf(0, 100, 50, 100))

            actions.forEach { action ->
                nb.addAction(action)
            }

            nb.extend(nw)

            // The data mirrors the notification's titles and icons along with the stop action.
            return NotificationState(nb.build()).apply {
                data = NotificationData(
                    stateId,
                    title,
                    getString(R.string.app_name),
                    R.mipmap.ic_launcher,
                    icon,
                    arrayOf(nad)
                )
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * Update the info about the last recorded location.
     *
     * @param location
     * @return true if an update was performed; otherwise false.
     */
    private fun updateLastRecorded(location: Location): Boolean {
        // The first call only stores a copy as the anchor.
        if (lastRecordedLocation == null) {
            lastRecordedLocation = Location(location)
            return false
        }
        val accuracySum = accuracySum(location, lastRecordedLocation!!)

        val distTo = location.distanceTo(lastRecordedLocation!!)
        // Moves the anchor only past combined accuracy. With accuracies of 5 and 8 m the limit is
        // 13 m: a fix 20 m away sets a new azimuth, while one 10 m away is ignored, so GPS jitter
        // cannot swing the bearing.
        if (distTo > accuracySum) {
            trackAverages.azimuth = lastRecordedLocation!!.bearingTo(location)
            trackAverages.accuracy = calcAccuracyLevel(location, lastRecordedLocation!!, distTo)

            // Copies the values into the stored object, so the anchor never aliases the caller's
            // Location.
            lastRecordedLocation!!.set(location)
            return true
        }
        return false
    }

    /**
     * Generic ongoing notification without buttons, used to start the foreground service. Its data
     * stays null, so onNotificationBuilt is not called for it.
     */
    private fun buildForegroundNotification(): NotificationState {
        val nb = createNotificationBuilder()

        nb.setSmallIcon(R.mipmap.ic_launcher)
        nb.setOngoing(true)

        nb.setContentTitle(getString(R.string.turn_on_sharing))
        nb.setContentText(getString(R.string.app_name))

        val ctx = this@TrackingService.applicationContext
        val helper = MapAppSpecificsLoader.getSpecifics(ctx)
        nb.setContentIntent(
            PendingIntent.getActivity(
                ctx, 0, Intent(
                    ctx,
                    helper.getMapActivityClass()
                ), PendingIntent.FLAG_IMMUTABLE
            )
        )

        nb.extend(NotificationCompat.WearableExtender())

        return NotificationState(nb.build())
    }

    /**
     * The Location carries only latitude and longitude under a fixed provider name, which is
     * enough for bearingTo and distanceTo.
     */
    private fun setGotoLocation(gotoPoint: GeoPoint) {
        gotoWaypoint = gotoPoint
        gotoLocation = Location("trackingservice").also { res ->
            res.latitude = gotoPoint.latitude
            res.longitude = gotoPoint.longitude
        }
    }

    /**
     * Calculate an indicator for the accuracy.
     *
     * @param loc0
     * @param loc1
     * @param dist Optional measured distance; if omitted it's being calculated from the two given locations.
     * @return 1:ok; 2:not so good; 3:bad
     */
    private fun calcAccuracyLevel(loc0: Location, loc1: Location, dist: Float): Int {
        // A dist of -1 means it is measured here. With a combined accuracy of 13 m, distances over
        // 16.9 m give 3, from 8.58 up to 16.9 give 2, and smaller ones give 1. Called from
        // updateLastRecorded, where the distance already exceeds 13, only 2 or 3 are possible.
        var res = 1 // ok
        val distLoc0Loc1 = if (dist == -1f) loc0.distanceTo(loc1) else dist
        val accuracySum = accuracySum(loc0, loc1)
        if (distLoc0Loc1 > (accuracySum * 1.3)) {
            res = 3 // bad
        } else if (distLoc0Loc1 >= (accuracySum * 0.66)) {
            res = 2 // not so good
        }
        return res
    }

    private fun showNotificationText(stateId: Int, stringId: Int) {
        showNotification(stateId, getString(stringId))
    }

    private fun onNotificationBuilt(data: NotificationData?) {
    }

    private fun onNotificationCancelled(notificationId: Int) {
    }

    /**
     * When the mode owns the foreground notification, it is posted under 11 to replace that
     * notification; otherwise it uses the mode's own ID.
     */
    private fun showNotification(stateId: Int, title: String) {
        try {
            val ns = buildStateNotification(stateId, title) ?: return
            getNotificationManager().notify(if (stateId == foregroundNotificationId) 11 else stateId, ns.notification)
            if (ns.data != null) {
                onNotificationBuilt(ns.data)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * Check if it's necessary to keep GPS on or to stop it.
     */
    private fun checkStopLocating() {
        // Paused alone does not keep GPS running: a state of 256 stops it, while 256 or 16 keeps
        // it on.
        if (gpsActive && !hasActiveState(state)) {
            stopGps()
        }
    }

    /**
     * Always replaces the foreground notification under 11, with the mode's current title.
     */
    private fun showStateNotification(stateId: Int) {
        try {
            val ns = buildStateNotification(stateId, getStateText(stateId)) ?: return
            getNotificationManager().notify(11, ns.notification)
            if (ns.data != null) {
                onNotificationBuilt(ns.data)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * When no mode besides locate-me remains, the foreground service ends and both IDs reset.
     * Otherwise the extra notification is cancelled, and if it belongs to another mode, that mode
     * takes over the foreground notification. For example, stopping a recording while a goto runs
     * moves the goto to ID 11.
     */
    private fun updateNotifications(stateId: Int) {
        val manager = getNotificationManager()

        if (!isTrackingActive) {
            stopForegroundNotification()
            foregroundStarted = false
            lastNotificationId = -1
            foregroundNotificationId = -1
        } else if (lastNotificationId != -1) {
            manager.cancel(lastNotificationId)
            if (lastNotificationId != stateId) {
                showStateNotification(lastNotificationId)
                foregroundNotificationId = lastNotificationId
            }
        }
    }

    private fun initDefaults() {

    }

    /**
     * Synchronized on the service, like addState, so flag updates from the binder thread and the
     * executor thread cannot overwrite each other.
     */
    @Synchronized
    private fun clearState(stateIdClear: Int) {
        state = state and stateIdClear.inv()
    }

    /**
     * @return true if any state besides "paused" is set.
     */
    private fun hasActiveState(state: Int): Boolean {
        // Masks out the paused bit; all flags are positive bits, so any remaining bit gives a
        // value over 0.
        return state and TS_PAUSED.inv() > 0
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // The channel is created once per service instance. The null sound keeps updates through
        // it silent.
        if (channelCreated) return

        val channelName = getString(R.string.tracking_service)
        val chan = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        chan.setSound(null, null)
        val service = getNotificationManager()
        service.createNotificationChannel(chan)
        channelCreated = true
    }

    /**
     * The first mode starts the foreground service with the generic notification under 11 and is
     * recorded as its owner. Later modes post the same notification under their own ID and become
     * lastNotificationId. Failures are only logged.
     */
    private fun showForeground(notificationId: Int) {
        try {
            val ns: NotificationState = buildForegroundNotification()
            if (!foregroundStarted) {
                startForeground(11, ns.notification)
                foregroundNotificationId = notificationId
                foregroundStarted = true
            } else {
                getNotificationManager().notify(notificationId, ns.notification)
                lastNotificationId = notificationId
            }
            if (ns.data != null) {
                onNotificationBuilt(ns.data)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * One engine per service; this service receives its onInit.
     */
    private fun initTts() {
        if (tts == null) {
            tts = TextToSpeech(this, this)
        }
    }

    /**
     * Broadcast the given location to the listeners.
     *
     * @param location
     * @param showToast If true, a Toast is shown.
     */
    internal fun showLocation(location: Location?, showToast: Boolean) {
        // A null location is ignored. The compass orientation is sent only at high accuracy,
        // otherwise null is sent.
        if (location == null) return

        lastLocation = location

        broadcastLocation(
            location,
            if (magSensorState.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) speedAveragesAlt.copyFrom(magSensorState) else null
        )

        if (!showToast) return

        // The Toast lists the provider, the fix time and, if the fix has one, its accuracy in the
        // configured unit.
        val sb = StringBuilder()
        sb.append(getString(R.string.location_from, LocalizedStrings.translate(location.provider)))
        sb.append("\n")
        sb.append(DateFormatter.formatDateTime(location.time))
        if (location.hasAccuracy()) {
            sb.append("\n").append(
                StringFormatter.getStringWithSuffix(
                    this,
                    R.string.accuracy_x,
                    ": ",
                    UnitFormatter.formatDistanceInUnit(location.accuracy.toDouble(), unitFormat).formatWithValue(applicationContext)
                )
            )
        }
        val text = sb.toString()

        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Each callback runs in its own try, so one failing client does not stop the others, and
     * finishBroadcast always runs. Only real fixes update lastFixTimeMillis; compass-only calls
     * with a null location leave it unchanged.
     */
    private fun broadcastLocation(location: Location?, orientation: Orientation?) {
        synchronized(callbacks) {
            try {
                var i = 0
                val j: Int = callbacks.beginBroadcast()
                while (i < j) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationUpdate(location, orientation)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    ++i
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        if (location != null) {
            lastFixTimeMillis = location.time
        }
    }

    /**
     * Same loop, but it sends onLocationFix, with savedToTrack telling clients whether this fix
     * became a track point.
     */
    private fun broadcastLocationState(location: Location?, orientation: Orientation?, savedToTrack: Boolean) {
        synchronized(callbacks) {
            try {
                var i = 0
                val j: Int = callbacks.beginBroadcast()
                while (i < j) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationFix(location, orientation, savedToTrack)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    ++i
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Sends each navigation update to every client.
     */
    private fun broadcastNavState(update: NavUpdate) {
        synchronized(callbacks) {
            try {
                var i = 0
                val j: Int = callbacks.beginBroadcast()
                while (i < j) {
                    try {
                        callbacks.getBroadcastItem(i).onRouteChanged(update)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    ++i
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Announces the next route point after the tracker advances.
     */
    private fun broadcastGoto(point: GeoPoint) {
        synchronized(callbacks) {
            try {
                var i = 0
                val j: Int = callbacks.beginBroadcast()
                while (i < j) {
                    try {
                        callbacks.getBroadcastItem(i).onTrackPoint(point)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    ++i
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Returns false without broadcasting when the state is unchanged, so callers may call it
     * freely. onLocationChangedAsync uses the return value to detect first-fix transitions, and
     * previousState is updated under the same lock as the broadcast.
     */
    private fun fireStateUpdate(): Boolean {
        AppLog.debugLog("fireStateUpdate: $state")
        if (state == previousState) return false

        synchronized(callbacks) {
            try {
                var i = 0
                val j: Int = callbacks.beginBroadcast()
                while (i < j) {
                    try {
                        callbacks.getBroadcastItem(i).onStatusUpdate(state, previousState)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    ++i
                }
            } finally {
                callbacks.finishBroadcast()
            }

            previousState = state
        }
        return true
    }

    /**
     * Create a location provider
     */
    private fun createLocationProvider(): LocationProvider {
        // The provider ID comes from preferences with a default; when the factory returns null,
        // the platform LocationManagerProvider is used.
        val ctx = applicationContext
        val pm = PreferenceManager.getDefaultSharedPreferences(ctx)
        val helper = MapAppSpecificsLoader.getSpecifics(ctx)
        val providerId = pm.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"
        val factory = helper.helper
        val lp = factory.createProvider(ctx, providerId)
        return lp ?: LocationManagerProvider(ctx)
    }

    /**
     * @param loc0
     * @param loc1
     * @return The sum of the accuracies in meters of the given locations.
     */
    private fun accuracySum(loc0: Location, loc1: Location): Float {
        // A missing accuracy counts as 6 m: a 4 m fix plus one without accuracy gives 10 m.
        return (if (loc0.hasAccuracy()) loc0.accuracy else 6f) + if (loc1.hasAccuracy()) loc1.accuracy else 6f
    }

    /**
     * Ensures the channel exists on Android O and later before any notification is built.
     */
    internal fun createNotificationBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
    }

    /**
     * @return The notification title for the given notification ID.
     */
    private fun getStateText(stateId: Int): String {
        // IDs other than track recording, routing and goto get an empty title.
        return when (stateId) {
            NOTIF_TRACK_RECORD -> {
                val title = if (hasState(TS_PAUSED)) {
                    R.string.continue_or_stop
                } else {
                    R.string.tap_to_stop
                }
                getString(title)
            }
            NOTIF_ROUTING -> {
                getString(R.string.following_route)
            }
            NOTIF_GOTO -> {
                getString(R.string.following_goto)
            }
            else -> ""
        }
    }

    /**
     * A single stream, so sounds never overlap; failures are logged and leave soundPool null.
     */
    private fun initSounds() {
        try {
            soundPool = SoundPool.Builder().apply {
                setMaxStreams(1)
                setAudioAttributes(AudioAttributes.Builder().apply {
                    setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                }.build())
            }.build().apply {
                stopSoundId = load(applicationContext, R.raw.stop, 1)
                beepSoundId = load(applicationContext, R.raw.beep, 1)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    private fun initGpsHelper() {
        val ctx = applicationContext
        gpsHelper = CompassSensor(ctx).apply {
            startListening(this@TrackingService)
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun startLocating(): Int {
        // Synchronized on the service. Returns 2 when locate-me already requested updates.
        if (locateMeActive) {
            return 2 // Status: Already running
        }
        try {
            with(appPreferences) {
                val minTimeStr = getString("cb_locate_me_size_min_time_list", null)
                val minDistStr = getString("cb_locate_me_size_min_dist_list", null)
                var locateMeMinTime = 0
                var locateMeMinDist = 0f
                try {
                    // The preferences hold seconds as text, so "5" becomes 5 000 ms; distance is
                    // in meters. If parsing fails, values parsed before the failure are kept and
                    // the rest stay 0.
                    locateMeMinTime = if (minTimeStr != null) Integer.parseInt(minTimeStr) * 1000 else 0
                    if (minDistStr != null) {
                        locateMeMinDist = minDistStr.toFloat()
                    }
                } catch (e: NumberFormatException) {
                    AppLog.logError(e)
                }
                val alwaysUseNetwork = getBoolean("cb_always_use_network", false)

                val context = this@TrackingService.applicationContext
                // Without a provider, or when it cannot follow the position, the result is 3 and
                // no flag is set.
                return locationProvider?.run {
                    val scenario = LocationProvider.UsageScenario.FollowPosition
                    if (!isAvailable(context, scenario)) {
                        3 /* Not Available */
                    } else {
                        // The flag and locateMeActive are set before requesting updates, so a fix
                        // produced by the request takes the locate-me path in locationUpdate.
                        addState(TS_LOCATE_ME)
                        locateMeActive = true
                        requestLocationUpdates(
                            context,
                            this@TrackingService,
                            scenario,
                            LocationProvider.LocationProfile(locateMeMinTime, locateMeMinDist, alwaysUseNetwork)
                        )
                        fireStateUpdate()
                        0 /* Success */
                    }
                } ?: 3 /* Not Available */
            }
        } catch (exc: Exception) {
            AppLog.logError(exc)
        }
        return 3 /* Not Available */
    }

    private fun cancelNotification(notificationId: Int) {
        with(getNotificationManager()) {
            cancel(notificationId)
            onNotificationCancelled(notificationId)
        }
    }

    /**
     * Ends navigation: notification, flags, GPS check, listeners and foreground handling. The
     * navigator and route are dropped last.
     */
    private fun resetFlagsForStop() {
        cancelNotification(NOTIF_NAV_ROUTE)
        clearState(TS_NAV_ROUTE)
        clearState(TS_NAV_ROUTE_ACTIVE)
        checkStopLocating()
        fireStateUpdate()
        updateNotifications(NOTIF_NAV_ROUTE)
        navigator = null
        navRoute = null
    }

    /**
     * Tests the given value instead of the current state, which lets onLocationChangedAsync check
     * a snapshot taken before a broadcast.
     */
    private fun hasStateFlag(state: Int, flag: Int): Boolean {
        return state and flag > 0
    }

    /**
     * Check if the Service is tracking for any reason besides locate-me (track recording, goto, routing, navigation)
     */
    private val isTrackingActive: Boolean
        get() = hasState(
            TS_TRACK or TS_GOTO or TS_ROUTING or TS_NAV_ROUTE or TS_RECORDING or
                TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE or TS_NAV_ROUTE_ACTIVE
        )

    /**
     * Uses the stored request on Android O and later when one exists; otherwise it uses the
     * deprecated listener form.
     */
    private fun abandonAudioFocus() {
        val focusRequest = focusRequest

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioMan.abandonAudioFocusRequest(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioMan.abandonAudioFocus(this)
        }
    }

    /**
     * True when any bit of stateId is set, so hasState(TS_GOTO or TS_GOTO_ACTIVE) matches a
     * pending or an active goto.
     */
    private fun hasState(stateId: Int): Boolean {
        return stateId and state > 0
    }

    /**
     * Runs on the worker thread for every mode except locate-me: it promotes pending flags,
     * updates speed and distance, follows the target, writes track points and broadcasts.
     * Exceptions are logged so that the executor keeps running.
     */
    private fun onLocationChangedAsync(location: Location) {
        AppLog.debugLog("onLocationChangedAsync()")
        try {
            @Suppress("UNUSED_VARIABLE")
            val acc = location.accuracy
            var fired = false

            // is this location update a first Location Fix?
            if (hasState(TS_LOCATE_ME)
                || hasState(TS_TRACK)
                || hasState(TS_GOTO)
                || hasState(TS_ROUTING)
                || hasState(TS_NAV_ROUTE)
            ) {
                // Each pending mode becomes active on this fix, with its notification text. A
                // pending recording also starts its clock here.
                if (hasState(TS_TRACK)) {
                    clearState(TS_TRACK)
                    addState(TS_RECORDING)
                    setTimeTrackStart(System.currentTimeMillis())
                    showNotificationText(NOTIF_TRACK_RECORD, R.string.tap_to_stop)
                }
                if (hasState(TS_GOTO)) {
                    clearState(TS_GOTO)
                    addState(TS_GOTO_ACTIVE)
                    showNotificationText(NOTIF_GOTO, R.string.following_goto)
                }
                if (hasState(TS_ROUTING)) {
                    clearState(TS_ROUTING)
                    addState(TS_ROUTING_ACTIVE)
                    showNotificationText(NOTIF_ROUTING, R.string.following_route)
                }

                if (hasState(TS_NAV_ROUTE)) {
                    clearState(TS_NAV_ROUTE)
                    addState(TS_NAV_ROUTE_ACTIVE)
                    showNotificationText(NOTIF_ROUTING, R.string.following_route)
                }

                // The snapshot is taken before fireStateUpdate overwrites previousState. The beep
                // sounds only if none of the active flags was set before, so a mode that joins an
                // already active one stays silent.
                val stateBeforeFix = previousState
                // Notify state to listeners
                if (fireStateUpdate()) {
                    // play sound etc.
                    if (beepOnFix && !hasStateFlag(stateBeforeFix, TS_RECORDING or TS_GOTO_ACTIVE or TS_ROUTING_ACTIVE or TS_NAV_ROUTE_ACTIVE)) {
                        playBeep()
                    }
                }
            }

            // Check if the current state is "goto a single target"
            val nav2TargetsMode = hasState(TS_GOTO_ACTIVE) && destination != null
            // Read after promotion, so the very fix that starts a recording is written as its
            // first point.
            val isTrackRecordingMode = hasState(TS_RECORDING)

            lastLocation = location
            lastSpeed = location.speed

            if (previousLocation != null) {
                // Uses currentSpeed before this fix replaces it, with the gap in seconds.
                // Speeds 2 and 5 m/s with fixes 3000 ms apart give 1 m/s². A 2500 ms gap counts as
                // 2.5 s.
                acceleration = (location.speed - currentSpeed) / ((location.time - previousLocation!!.time) / 1000f)
            }

            val curSpeed = location.speed

            if (curSpeed < 0 + 0.8f) {
                currentSpeed = 0f
            } else if (curSpeed < 300) {
                currentSpeed = curSpeed
            }

            moving = currentSpeed > 0f

            // movingStartTime is stamped when motion starts. The span since then is added to
            // movingTime when motion stops.
            if (wasMoving != moving) {
                val time = System.currentTimeMillis()
                if (moving) {
                    movingStartTime = time
                } else {
                    // A motion stop with no stamped start adds nothing.
                    if (movingStartTime > 0L) {
                        movingTime += time - movingStartTime
                    }
                }
                wasMoving = moving
            }
            // Outside recording, the distance counts only while moving and from a fixed anchor,
            // and the anchor advances only after more than 4 m. Steps of 3 m are therefore not
            // lost: the second step is 6 m from the anchor and is counted.
            if (!isTrackRecordingMode) {
                if (lastDistanceLocation != null) {
                    if (moving) {
                        // add to distance walked since last fix - but only if larger than threshold
                        val tmpDist = location.distanceTo(lastDistanceLocation!!)
                        val updateOffLimit = 4

                        if (tmpDist > updateOffLimit) {
                            // Locks the binder, matching the synchronized binder methods such as
                            // resetValues that clear these counters.
                            synchronized(binder) {
                                distanceTrack += tmpDist
                                trackLength += tmpDist
                                distanceMoved += tmpDist
                                lastDistanceLocation = location
                            }
                        }
                    }
                } else {
                    lastDistanceLocation = location
                }
            }
            // Stamped by the first fix after startTracking, stopTrackRecord or resetValues set it
            // to 0.
            if (avgSpeedStartTime == 0L) {
                avgSpeedStartTime = System.currentTimeMillis()
            }
            maxSpeed = max(currentSpeed, maxSpeed)
            maxSpeedSession = max(currentSpeed, maxSpeedSession)

            updateLastRecorded(location)

            // A goto measures to the destination, while routing measures to the tracker's current
            // point.
            if (nav2TargetsMode) {
                val d = destination
                if (d != null) {
                    bearingToTarget = location.bearingTo(d.location)
                    distanceToTarget = location.distanceTo(d.location)
                }
            } else if (hasState(TS_ROUTING_ACTIVE) && routeProgress != null && gotoLocation != null) {
                try {
                    // When the tracker reports a change, the next point becomes the target with a
                    // beep and a broadcast. A finished route ends routing with the stop sound and
                    // a Toast.
                    if (routeProgress!!.onLocationUpdate(location)) {
                        if (!routeProgress!!.isFinished) {
                            val gp = routeProgress!!.currentPoint
                            if (gp != null) {
                                setGotoLocation(gp)
                                playBeep()
                                broadcastGoto(gp)
                            }
                        } else {
                            clearState(TS_ROUTING_ACTIVE)
                            checkStopLocating()
                            fireStateUpdate()
                            playStop()
                            cancelNotification(NOTIF_ROUTING)
                            showToastDelayed(R.string.route_finished, Toast.LENGTH_LONG)
                        }
                    }
                    val gotoLoc = gotoLocation
                    if (gotoLoc != null) {
                        bearingToTarget = location.bearingTo(gotoLoc)
                        distanceToTarget = location.distanceTo(gotoLoc)
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            } // Route Follower
            else if (hasState(TS_NAV_ROUTE_ACTIVE)) {
                val update = navigator?.updateLocation(applicationContext, location)
                if (update != null) {
                    // The navigator reports off-route only once the destination is reached.
                    if (update.isOffRoute) {
                        resetFlagsForStop()
                        val stringResId = R.string.nav_arrived_at_destination
                        showToastDelayed(stringResId)
                        speakText(getString(stringResId))
                    } else {
                        update.takeInstruction()
                    }
                    // Speech is queued with QUEUE_ADD, so the update's own text follows any
                    // arrival message.
                    update.speechText?.let { speakText(it) }
                    broadcastNavState(update)
                }
            }

            // A point is written for the first fix and then whenever the fix is at least 4 m from
            // the last written point. The first point adds 0 m.
            if (isTrackRecordingMode) {
                val distance = lastTrackLocation?.distanceTo(location) ?: 0.0f

                if (lastTrackLocation == null || distance >= 4f) {
                    trackRecorder?.insertTrackPoint(location, lastSpeed, trackAverages.azimuth)
                    val prevTrackLocation = lastTrackLocation
                    synchronized(binder) {
                        if (prevTrackLocation != null && prevTrackLocation.hasAltitude() && location.hasAltitude()) {
                            val climb = (location.altitude - prevTrackLocation.altitude).toFloat()
                            // Altitude counts only when both points have it; a rise from 100 m to
                            // 103 m adds 3 to ascentValue.
                            if (climb > 0f) ascentValue += climb else descentValue -= climb
                        }
                        distanceTrack += distance
                        trackLength += distance
                        distanceMoved += distance
                        lastTrackLocation = location
                    }
                    fired = true
                }
            }

            AppLog.debugLog("isMoving: $moving")

            // The track azimuth is sent while moving or when the compass is not at high accuracy;
            // when standing with a good compass, the compass reading is sent.
            broadcastLocationState(
                location,
                (if (moving || magSensorState.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    trackAverages
                else
                    magSensorState),
                fired
            )

            val d = destination
            // Automatic arrival applies to a goto only. With a stop distance of 30, a fix 25 m
            // from the destination ends the goto and frees GPS if nothing else runs.
            if (gotoStopDistance != -1 && d != null && hasState(TS_GOTO_ACTIVE)) {
                val dist = location.distanceTo(d.location)
                if (dist < gotoStopDistance) {
                    clearState(TS_GOTO_ACTIVE)
                    destination = null
                    fireStateUpdate()

                    playStop()
                    cancelNotification(NOTIF_GOTO)
                    showToastDelayed(R.string.you_have_arrived_target)

                    checkStopLocating()
                }
            }
            // Kept for the time gap of the next acceleration.
            previousLocation = location
        } catch (se: Exception) {
            AppLog.logError(se)
        }
    }

    /**
     * Lighter locate-me path: speed, moving state and the azimuth anchor are updated, but there is
     * no distance counting and nothing is written to the track.
     */
    private fun onLocationChangedLocateMe(location: Location) {

        updateSpeedFromLocation(location)
        lastLocation = location

        // While moving, the track azimuth is sent; standing with a high-accuracy compass sends the
        // compass reading, and otherwise no orientation is sent.
        val orientation = when {
            moving -> trackAverages
            magSensorState.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> magSensorState
            else -> null
        }

        broadcastLocation(location, orientation)
        previousLocation = location
    }

    private fun playBeep() {
        playSound(beepSoundId)
    }

    private fun playStop() {
        playSound(stopSoundId)
    }

    /**
     * Sound needs beepOnFix, 2 s since the last sound and granted audio focus; lastSoundTime
     * advances only when a sound played. Vibration is independent of all three.
     */
    private fun playSound(soundId: Int) {
        if (beepOnFix) {
            val now = System.currentTimeMillis()
            if ((now - lastSoundTime) < 2000)
                return
            if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
                abandonAudioFocus()
                lastSoundTime = now
            }
        }
        if (vibrateOn) {
            DeviceUtils.vibrate(vibrator)
        }
    }

    /**
     * On Android O and later, a new request is built on each call and stored for
     * abandonAudioFocus; older versions use a transient, may-duck request on the notification
     * stream.
     */
    private fun requestAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                setAudioAttributes(audioAttributes)
                setAcceptsDelayedFocusGain(false)
                build()
            }
            focusRequest?.let { request ->
                audioMan.requestAudioFocus(request)
            } ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
        } else {
            @Suppress("DEPRECATION")
            audioMan.requestAudioFocus(
                this, AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )
        }
    }

    @SuppressLint("MissingPermission", "NewApi")
    @Synchronized
    private fun initGpsListener() {
        AppLog.debugLog("TrackingService#initGPSListener()")
        if (gpsActive)
            return

        try {
            locationProvider?.let { lp ->
                val ctx = applicationContext
                lp.requestLocationUpdates(ctx, this, LocationProvider.UsageScenario.TrackRecord)
            }
            gpsActive = true
        } catch (se: Exception) {
            AppLog.logError(se)
        }
    }

    /**
     * Restores the counters saved by saveTrackState. A saved pause flag is restored into state, so
     * a paused recording comes back as paused.
     */
    private fun loadPreferences() {
        val storedPrefs = internalPreferences
        trackLength = storedPrefs.getFloat(LAST_TRACK_LENGTH, 0f)
        distanceTrack = storedPrefs.getFloat(LAST_TRACK_DISTANCE, 0f)
        maxSpeed = storedPrefs.getFloat(SPEED_MAX, 0f)
        avgSpeedDistanceOld = storedPrefs.getFloat(AVG_SPEED_RUNNING_TOTAL_DISTANCE, 0f)
        avgSpeedTimeOld = storedPrefs.getLong(AVG_SPEED_RUNNING_TOTAL_TIME, 0L)

        if (storedPrefs.getBoolean(TRACK_RECORD_PAUSED, false)) {
            addState(TS_PAUSED)
        }
    }

    @Synchronized
    private fun addState(stateId: Int) {
        state = state or stateId
    }

    private fun setTimeTrackSoFar(v: Long) {
        AppLog.debugLog("timeTrackSoFar: $v")
        trackTimeSoFar = v
    }

    private fun setTimeTrackStart(v: Long) {
        AppLog.debugLog("timeTrackStart: $v")
        trackStartTime = v
    }

    /**
     * Toasts must run on the main thread, while this is also called from the worker thread.
     */
    private fun showToastDelayed(stringResId: Int, duration: Int = Toast.LENGTH_SHORT) {
        try {
            handler?.post {
                Toast.makeText(applicationContext, stringResId, duration).show()
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * Silent until initTts has run; texts queue up behind each other.
     */
    private fun speakText(s: String) {
        tts?.let { tts ->
            tts.speak(s, TextToSpeech.QUEUE_ADD, null, null)
        }
    }

    private fun unregisterGpsHelper() {
        gpsHelper?.stopListening(this)
    }

    /**
     * Synchronized on the service. The finally block clears gpsActive even if stop throws, so
     * initGpsListener can request again.
     */
    @Synchronized
    private fun stopGps() {
        try {
            locationProvider?.stop()
        } finally {
            gpsActive = false
        }
    }

    /********* CompassSensor.OrientationListener ***********************/
    override fun onAccuracy(status: Int) {}

    /**
     * Every reading is stored. Compass-only broadcasts go out only during active locate-me with
     * medium or high accuracy, when the last fix is over 3 s old and the last such broadcast is at
     * least 300 ms old. A fix 5 s ago and a broadcast 400 ms ago therefore send one.
     */
    override fun onAzimuth(azimuthDegrees: Float, accuracy: Int) {
        magSensorState.setReading(azimuthDegrees, accuracy)
        if (hasState(TS_LOCATE_ME_ACTIVE) && (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
            val now = System.currentTimeMillis()
            // only broadcast the MAG sensor if no location update arrived within 3s and the last broadcast is at least 300ms ago
            if ((now - lastFixTimeMillis) > 3000L && (now - lastMagBroadcastTime) >= 300L) {
                broadcastLocation(null, magSensorState)
                lastMagBroadcastTime = now
            }
        }
    }
    /********* END CompassSensor.OrientationListener *************************/


    /********* LocationUpdateListener ***********************/
    override fun locationUpdate(lastLocation: Location, list: List<Location>?) {
        // Only the newest location is used; the list is not read.
        AppLog.debugLog("locationUpdate()")
        AppLog.debugLog("state: ${TrackingServiceUtils.describeServiceState(this.applicationContext, state)}")

        // After onDestroy shut the executor down, new fixes are dropped.
        if (workExecutor.isShutdown || workExecutor.isTerminated) {
            return
        }

        // Locate-me is promoted here on the caller's thread, with beep, notification and state
        // broadcast, before the fix is queued. All other modes go to onLocationChangedAsync.
        if (hasState(TS_LOCATE_ME or TS_LOCATE_ME_ACTIVE)) {
            if (hasState(TS_LOCATE_ME)) {
                clearState(TS_LOCATE_ME)
                addState(TS_LOCATE_ME_ACTIVE)
                playSound(beepSoundId)
                val text = getString(R.string.follow_position)
                showNotification(NOTIF_LOCATE_ME, text)
                AppLog.debugLog("onLocationChangedLocateMeAsync: $state")
                fireStateUpdate()
            }
            workExecutor.submit {
                onLocationChangedLocateMe(lastLocation)
            }
        } else {
            workExecutor.submit {
                onLocationChangedAsync(lastLocation)
            }
        }
    }
    /********* END LocationUpdateListener *************************/


    /********* OnAudioFocusChangeListener ***********************/
    override fun onAudioFocusChange(focusChange: Int) {

    }
    /********* END OnAudioFocusChangeListener ******************/


    /********* LifecycleService **************/
    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs the super call for its lifecycle events; clients get the binder.
        super.onBind(intent)
        return binder
    }
    /********* END LifecycleService **************/


    override fun onCreate() {
        // Counters are loaded first, and the provider and preferences are ready before any binder
        // call can start a mode.
        super.onCreate()

        loadPreferences()

        val ctx = applicationContext

        locationProvider = createLocationProvider()

        audioMan = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        trackRecorder = TrackRepository.getInstance(this)

        val p = PreferenceManager.getDefaultSharedPreferences(ctx).also {
            appPreferences = it
        }

        beepOnFix = p.getBoolean("cb_beep_on_fix", true)
        if (beepOnFix) {
            initSounds()
        }
        // Text that does not parse gives -1, which turns off automatic goto arrival.
        val gotoStopDistance = try {
            val stopDistPref = appPreferences.getString("pref_goto_stop_dist", "-1")
            if (stopDistPref != null) {
                Integer.parseInt(stopDistPref)
            } else {
                -1
            }
        } catch (e: NumberFormatException) {
            AppLog.logError(e)
            -1
        }
        this.gotoStopDistance = gotoStopDistance
        appPreferences.registerOnSharedPreferenceChangeListener(this)

        initGpsHelper()

        // Receives the notification buttons; RECEIVER_NOT_EXPORTED limits these broadcasts to this
        // app.
        actionReceiver = ActionReceiver().apply {
            this@TrackingService.registerReceiver(this@apply, IntentFilter().apply {
                addAction("com.miberen.mapapp.ts_stop_locate_me")
                addAction("com.miberen.mapapp.ts_stop_goto")
                addAction("com.miberen.mapapp.ts_stop_routing")
                addAction("com.miberen.mapapp.ts_stop_trackrecord")
                addAction("com.miberen.mapapp.ts_pause_trackrecord")
                addAction("com.miberen.mapapp.ts_continue_trackrecord")
            }, Context.RECEIVER_NOT_EXPORTED)
        }

        initDefaults()

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Listeners are detached first, so no more preference changes or button presses arrive. State
     * is saved before GPS stops, callbacks are killed, and all notifications including the
     * foreground ID 11 are removed. The state is written last to the default preferences.
     */
    override fun onDestroy() {
        actionReceiver?.let {
            unregisterReceiver(it)
        }

        appPreferences.unregisterOnSharedPreferenceChangeListener(this)

        saveTrackState()

        // Make sure all GPS updates are stopped
        stopGps()
        locationProvider?.stop()

        // Stop the Compass
        unregisterGpsHelper()

        // Release resources
        callbacks.kill()

        soundPool?.release()

        tts?.let { innerTTS ->
            innerTTS.stop()
            innerTTS.shutdown()
        }

        // remove all notifications
        with(getNotificationManager()) {
            cancel(11)
            cancel(NOTIF_TRACK_RECORD)
            cancel(NOTIF_ROUTING)
            cancel(NOTIF_GOTO)
            cancel(NOTIF_LOCATE_ME)
            cancel(NOTIF_WAYPOINT)
            cancel(NOTIF_NAV_ROUTE)
        }

        workExecutor.shutdown()

        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt(STATE_ON_PAUSE, state).apply()

        super.onDestroy()
    }

    /**
     * Creates the main handler used by showToastDelayed; START_STICKY asks the system to restart
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        handler = Handler(Looper.getMainLooper())
        return START_STICKY
    }

    /**
     * for TextToSpeech
     */
    override fun onInit(status: Int) {
    }

    /**
     * The beep setting takes effect immediately. A provider change is applied only while no flag
     * is set and the ID actually differs.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == "cb_beep_on_fix") {
            beepOnFix = sharedPreferences.getBoolean("cb_beep_on_fix", true)
        } else if (key == "location_provider_typeid") {
            if (state == 0) {
                val providerId = sharedPreferences.getString("location_provider_typeid", "ALocationProviderALM")
                if ((providerId ?: "ALocationProviderALM") != locationProvider?.getProviderId()) {
                    locationProvider = createLocationProvider()
                }
            }
        }
    }

    /**
     * Maps each button action onto the same binder method a client would call; stopping a
     * recording from the notification saves it without a description.
     */
    private inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return

            try {
                when (intent.action) {
                    "com.miberen.mapapp.ts_pause_trackrecord" -> {
                        binder.pauseRecording()
                    }
                    "com.miberen.mapapp.ts_stop_locate_me" -> {
                        binder.stopLocateMe()
                    }
                    "com.miberen.mapapp.ts_continue_trackrecord" -> {
                        binder.resumeTracking()
                    }
                    "com.miberen.mapapp.ts_stop_trackrecord" -> {
                        binder.stopAndSave(null)
                    }
                    "com.miberen.mapapp.ts_stop_routing" -> {
                        binder.stopRouting()
                    }
                    "com.miberen.mapapp.ts_start_trackrecord" -> {
                        binder.startTracking()
                    }
                    "com.miberen.mapapp.ts_stop_goto" -> {
                        binder.stopGoto()
                    }
                }
            } catch (x: RemoteException) {
                AppLog.logError(x)
            }
        }
    }

    /**
     * Pairs a built notification with its optional NotificationData, which is passed to
     * onNotificationBuilt when present.
     */
    private class NotificationState(val notification: Notification) {
        var data: NotificationData? = null
    }
}
