/*
 * Turns the latest device Location and Orientation into display strings held in LiveData fields
 * for the bottom sheet to observe. applyLocation fills coordinates, accuracy, altitude, time and
 * provider, then remembers the location; applyOrientation fills the bearing text and source detail
 * and remembers the orientation. updateAll applies only non-null arguments, so a null keeps the
 * previous values, and getMyLocation builds a waypoint from the remembered location. Values are
 * assigned through setValue, so callers must be on the main thread.
 */
package app.bottomsheet

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.track.Orientation
import app.track.Waypoint
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.LocalizedStrings
import com.miberen.mapapp.R
import com.miberen.mapapp.views.DistanceLabel
import app.geo.Measure
import app.geo.UnitFormatter
import java.text.DateFormat

/**
 * ViewModel to hold the [Location] related UI State of the bottom-sheet.
 */
class LocationViewModel(app: Application) : AndroidViewModel(app) {

    private var lastLocation: Location? = null
    private var lastOrientation: Orientation? = null

    /**
     * The coordinate format is read once from the default preferences when the model is created;
     * later preference changes do not reach this instance.
     */
    private val locationFormatter: CoordFormatter = CoordFormatFactory.fromDefaultPreferences(getApplication<Application>().applicationContext)
    /**
     * Medium-length date and time in the default locale.
     */
    private val timeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

    val coordsText = MutableLiveData<String>()
    val providerText = MutableLiveData<String>()
    val accuracyText = MutableLiveData<String>()
    val altitudeText = MutableLiveData<String>()
    val timeText = MutableLiveData<String>()
    private val distanceFormat = Measure()
    val orientationText = MutableLiveData<String>()
    val orientationDetailText = MutableLiveData<String>()

    private fun applyLocation(loc: Location?) {
        // A null location leaves every field and lastLocation unchanged.
        loc?.also { l ->
            val ctx: Context = getApplication<Application>().applicationContext
            coordsText.value = locationFormatter.toString(l)
            accuracyText.value = UnitFormatter.formatPlusMinus(l.accuracy, distanceFormat).formatWithValue(ctx)
            altitudeText.value = UnitFormatter.formatAltitude(l.altitude, distanceFormat).formatWithValue(ctx)
            // Location.time is epoch milliseconds, and DateFormat.format(Object) formats a Number
            // as such milliseconds.
            timeText.value = timeFormat.format(l.time)
            providerText.value = LocalizedStrings.translate(l.provider)
            // Stored only after every text field is updated; getMyLocation reads it.
            lastLocation = l
        }
    }

    private fun applyOrientation(orientation: Orientation?) {
        orientation?.also { o ->
            val ctx = getApplication<Application>().applicationContext
            orientationText.value = "${UnitFormatter.formatBearing(o.azimuth, distanceFormat).formatWithValue(ctx)} / ${UnitFormatter.getCompassPoint(o.azimuth)}"
            orientationDetailText.value = "${o.getSourceName(ctx)} (${DistanceLabel.getAccuracyLabel(ctx, o.accuracy)})"
        } ?: let {
            orientationText.value = null
            orientationDetailText.value = null
        }
        lastOrientation = orientation
    }

    /**
     * Null until the first location arrives; the waypoint is named with the localized my-location
     * string and keeps the fix time.
     */
    fun getMyLocation(): Waypoint? = lastLocation?.let { l ->
        Waypoint(getApplication<Application>().applicationContext.getString(R.string.my_location), l.latitude, l.longitude, l.time)
    }

    fun updateAll(location: Location?, orientation: Orientation?) {
        location?.also {
            applyLocation(it)
        }
        orientation?.also {
            applyOrientation(it)
        }
    }

    /**
     * Updates location texts only; the orientation texts keep their last values.
     */
    fun onLocationChanged(location: Location) {
        applyLocation(location)
    }
}
