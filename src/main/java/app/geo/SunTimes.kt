/*
 * Estimates today's sunrise and sunset for fixed coordinates and formats them as HH:mm local clock
 * time. The init block runs calculateTimes once; it turns the day of year into solar hours through
 * declination, hourAngle and equationOfTime, then shifts them to the default time zone. The
 * sunrise and sunset getters build a Date from those hours on first use and cache it, so later
 * calls reuse that first result.
 */
package app.geo

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.floor

class SunTimes constructor(private val latitude: Double, private val longitude: Double) {

    private var latRadians: Double = 0.0
    private var sunriseHour: Double = 0.0
    private var sunsetHour: Double = 0.0
    private var sunriseDate: Date? = null
    private var sunsetDate: Date? = null
    private val dateFormat = SimpleDateFormat("HH:mm")

    private fun calculateTimes() {
        val calendar = Calendar.getInstance()
        // getOffset at the current instant includes any daylight-saving shift in effect now.
        val zone = TimeZone.getDefault().getOffset(calendar.time.time)
        // Dividing as a double keeps fractional hours, e.g. +5:30 becomes 5.5.
        val zoneHours = zone / 3600000.0
        val dayNum = calendar[Calendar.DAY_OF_YEAR].toDouble()
        latRadians = latitude * (Math.PI / 180.0)
        sunriseHour = sunriseHourOf(dayNum)
        sunsetHour = sunsetHourOf(dayNum)
        // Shifts by one hour per 15 degrees, moving east longitudes earlier, while the zone offset
        // converts to the local clock; longitude 30 with a +2 hour zone cancels to a shift of 0.
        sunriseHour = sunriseHour - longitude / 15.0 + zoneHours
        sunsetHour = sunsetHour - longitude / 15.0 + zoneHours
    }

    private val sunrise: Date
        get() {
            if (sunriseDate == null) {
                // Only hour and minute are set, so the date and seconds stay from the current
                // time; minutes are truncated, not rounded.
                val rise = Calendar.getInstance()
                val hour = floor(sunriseHour).toInt()
                rise[Calendar.HOUR_OF_DAY] = hour
                // Subtracting the floor keeps the fraction, e.g. 6.75 - 6 = 0.75, which is 45 minutes.
                val minute = ((sunriseHour - hour) * 60.0).toInt()
                rise[Calendar.MINUTE] = minute
                sunriseDate = rise.time
            }
            return sunriseDate!!
        }

    private val sunset: Date
        get() {
            if (sunsetDate == null) {
                val set = Calendar.getInstance()
                val hour = floor(sunsetHour).toInt()
                set[Calendar.HOUR_OF_DAY] = hour
                val minute = ((sunsetHour - hour) * 60.0).toInt()
                set[Calendar.MINUTE] = minute
                sunsetDate = set.time
            }
            return sunsetDate!!
        }

    private fun declination(dayNum: Double): Double {
        // The result is an angle in radians, passed to sin and cos in hourAngle.
        val D = (dayNum - 80.0856919827619) * 0.0169060504029192
        return Math.sin(D) * 0.409526325277017
    }

    /**
     * Solar hours before the longitude and zone shift: noon minus the hour angle and the equation
     * of time.
     */
    private fun sunriseHourOf(dayNum: Double): Double {
        return 12.0 - hourAngle(declination(dayNum)) - equationOfTime(dayNum)
    }

    private fun sunsetHourOf(dayNum: Double): Double {
        return 12 + hourAngle(declination(dayNum)) - equationOfTime(dayNum)
    }

    /**
     * Converts the hour angle from radians to hours, with π radians being 12 hours. Math.acos
     * returns NaN when its argument is outside -1..1, which happens when the sun does not reach
     * that altitude on that day.
     */
    private fun hourAngle(decl: Double): Double {
        // -0.01454441043328608 rad is the sun altitude of -5/6 degree at rise and set
        val hourAngleRadians = (Math.sin(-0.01454441043328608) - Math.sin(latRadians) * Math.sin(decl)) /
                (Math.cos(latRadians) * Math.cos(decl))
        return Math.acos(hourAngleRadians) * 12.0 / Math.PI
    }

    private fun equationOfTime(dayNum: Double): Double {
        return -0.170869921174742 * Math.sin(0.0336997028793971 * dayNum + 0.465419984181394) -
                0.129890681040717 * Math.sin(0.0178674832556871 * dayNum - 0.167936777524864)
    }

    fun formatSunset(): String {
        return dateFormat.format(sunset)
    }

    fun formatSunrise(): String {
        return dateFormat.format(sunrise)
    }

    constructor(loc: Location) : this(loc.latitude, loc.longitude)

    /**
     * Declared after the fields, so their initializers run first; if placed above them, those
     * initializers would overwrite what calculateTimes set.
     */
    init {
        calculateTimes()
    }

    companion object
}
