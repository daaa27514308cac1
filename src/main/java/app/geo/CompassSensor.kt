package app.geo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

/**
 * Uses Android's sensor API to provide orientation information.
 */
class CompassSensor(ctx: Context,
                    private val sensorDelay: Int = SensorManager.SENSOR_DELAY_UI // default value
) : SensorEventListener {

	/** Interface for the movement callbacks   */
	interface OrientationListener {
		fun onAzimuth(azimuthInDegrees: Float, accuracy: Int)
		fun onAccuracy(accuracy: Int)
	}
	
	enum class SensorStatus {
		OK,
		NO_SENSOR
	}

	enum class AccuracyLevel ( val degrees: Float ) {
		High( 60F ),
		Medium( 180F ),
		Low( 360F )
	}
	
	companion object units {
		/**
		 * 6400 mils make a full circle, so 1600 mils = 90 degrees.
		 */
		fun milsToDegrees(mil: Int): Float {
			return (mil / 6400.0 * 360.0).toFloat()
		}

		fun degreesToMils(deg: Float) : Float {
			return (deg / 360.0 * 6400.0).toFloat()
		}
		
		fun formatUnit(ctx: Context, unitTypeCompass: Int, format: Measure.Format = Measure.Format.SHORT): String {
			// Any unit code other than 11 or 10 gives an empty string.
			return when ( unitTypeCompass ) {
				11 -> Measure.abbreviation(ctx, Measure.MeasureUnit.MILS_NATO_6400, format)
				10 -> Measure.abbreviation(ctx, Measure.MeasureUnit.DEGREES, format)
				else -> ""
			}
		}

		fun getUnitLabel(ctx: Context, unitTypeCompass: Int): String = formatUnit(ctx, unitTypeCompass)

		/** The angle in degrees of a step given in mils. */
		fun stepAngle(mils: Int): Float = milsToDegrees(mils)

		fun sectorForAccuracy(accuracy: Int) = levelForAccuracy(accuracy)

		fun levelForAccuracy( accuracy: Int ) = when ( accuracy ) {
			// 3 and 2 match SensorManager's high and medium accuracy statuses. Every other value,
			// including unreliable, maps to Low.
			SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> AccuracyLevel.High
			SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> AccuracyLevel.Medium
			else -> AccuracyLevel.Low
		}
	}

	// Callback instance
	private var listener: OrientationListener? = null
	// Accuracy flags from the calibration levels
	private var accelerometerAccuracy = 0
	private var magnetometerAccuracy  = 0

	// Android sensor stuff
	private val sensorManager: SensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager

	private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
	private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

	// Orientation calculation state
	private val rotationMatrix = FloatArray(9)
	private val inclinationMatrix = FloatArray(9)
	private val orientation = FloatArray(3)
	private val gravity = FloatArray(3)
	private val geomagnetic = FloatArray(3)

	// Smoothing filter
	private val smoothing = 0.97f
	private var lastAccuracy = -1

	// compass display
	private val display: Display

	init {
		// get display for rotation info
		val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		display = windowManager.defaultDisplay
	}

	/**
	 * attempts to correct the azimuth given screen rotation status
	 */
	private fun correctAzimuth(azimuth: Float): Float {
		try {
			val rotation = display.getRotation()
			// A sensor azimuth of 300 with ROTATION_90 gives (300 + 90) % 360 = 30.
			val azimuthCorrection = rotationToDegrees(rotation)
			// first azimuth depends on the orientation of the screen
			return (azimuth + azimuthCorrection) % 360
		} catch ( ex:Exception ) {
			// Any failure reading the rotation yields 0 and is not thrown into the sensor
			// callback.
			AppLog.logError( ex )
			return 0f
		}
	}

	/** simply gets the lowest accuracy status from the two sensors */
	private fun worstAccuracy(vararg accuracies: Int): Int {
		// With no arguments the result stays Int.MAX_VALUE. Callers here always pass both sensor
		// accuracies.
		var lowest = Int.MAX_VALUE
		for (accuracy in accuracies) {
			if (accuracy < lowest)
				lowest = accuracy
		}
		return lowest
	}

	/**
	 * Convert orientation numbers to degrees.
	 */
	private fun rotationToDegrees(rotationConstant: Int): Int {
		return when (rotationConstant) {
			Surface.ROTATION_90 -> 90
			Surface.ROTATION_180 -> 180
			Surface.ROTATION_270 -> 270
			else -> 0
		}
	}

	/**
	 * Start the sensor.
	 * @param l class with the callbacks for movement
	 */
	fun startListening( l: OrientationListener ): SensorStatus {
		// Both sensors are required. If either is missing, nothing is registered and the listener
		// is not stored.
		return if ( accelerometer != null && magnetometer != null ) {

			listener = l
			sensorManager.registerListener(this, accelerometer, sensorDelay)
			sensorManager.registerListener(this, magnetometer,  sensorDelay)
			SensorStatus.OK
		} else {
			// no accelerometer or magnetic field sensor?
			SensorStatus.NO_SENSOR
		}
	}

	/**
	 * Stop the sensor.
	 * @param l same as in "start"
	 */
	fun stopListening( l: OrientationListener ) {
		// The argument l is not compared. One listener is held, and any call unregisters this from
		// all sensors.
		if (listener != null ) {
			listener = null
			sensorManager.unregisterListener(this)
		}
	}

	
	/**
	 * Sensor event: accuracy
	 */
	override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
		when (sensor.type) {
			Sensor.TYPE_MAGNETIC_FIELD -> magnetometerAccuracy = accuracy
			Sensor.TYPE_ACCELEROMETER -> accelerometerAccuracy = accuracy
		}
		
		// If the listener is available, make the warning
		listener?.let {
			val worstAccuracy = worstAccuracy(accelerometerAccuracy, magnetometerAccuracy)
			// Reports only changes of the worse of the two accuracies. lastAccuracy starts at -1,
			// so the first value always gets through.
			if (worstAccuracy != lastAccuracy) {
				it.onAccuracy(worstAccuracy)
				lastAccuracy = worstAccuracy
			}
		}
	}

	/**
	 * Sensor event: parse the raw data and convert them into radian orientation
	 * @param event has the sensor events
	 */
	override fun onSensorChanged(event: SensorEvent) {

		// These filters are quite aggressive, are they really
		// needed?
		if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
			// Low-pass filter: each sample moves the stored vector only 3% of the way (1 - 0.97).
			// A step from 0 to 10 reads 0.3 after one event and about 5.3 after 25. The vectors
			// start at zero, so early output lags.
			gravity[0] = smoothing * gravity[0] + (1 - smoothing) * event.values[0]
			gravity[1] = smoothing * gravity[1] + (1 - smoothing) * event.values[1]
			gravity[2] = smoothing * gravity[2] + (1 - smoothing) * event.values[2]
		}

		if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic[0] = smoothing * geomagnetic[0] + (1 - smoothing) * event.values[0]
			geomagnetic[1] = smoothing * geomagnetic[1] + (1 - smoothing) * event.values[1]
			geomagnetic[2] = smoothing * geomagnetic[2] + (1 - smoothing) * event.values[2]
		}

		// Returns false when no rotation matrix can be built from the current vectors, and then
		// this event reports nothing.
		if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
			// Get the current device orientation (in radians) from the matrixes
			SensorManager.getOrientation(rotationMatrix, orientation)

			// pass the callback
			// only react to magnetic measurements
			if ( listener != null && event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
				// orientation[0] is in radians in -pi..pi, so degrees span -180..180. Adding 360
				// and taking % 360 maps -90 to 270.
				var azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
				// normalize to 0..360
				azimuth = (azimuth + 360) % 360

				// Use the corrected azimuth when making the call, in order to account for the device orientation
				listener?.onAzimuth(correctAzimuth(azimuth), event.accuracy)
			}
		}
	}

}
