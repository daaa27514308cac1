package app.geo

import android.content.Context
import android.os.Build
import com.miberen.mapapp.R

object DeviceInfo {

	/**
	 * Values are read once, when the object is first used.
	 */
	private val manufacturer = Build.MANUFACTURER
	private val model = Build.MODEL
	private val sdkInt = Build.VERSION.SDK_INT
	private val release = Build.VERSION.RELEASE
	private val abi = Build.SUPPORTED_ABIS[0]
	private val summary = "Android $release ($sdkInt), $abi"

	/**
	 * Creates a pair of arraylists which hold the device info identifiers and the device info value.
	 *
	 * @param ctx [Context] to use.
	 * @param withDebugInfo Flag to control if debug info should additionally be added.
	 * @return [Pair] with device info key/value pairs .
	 */
	fun collectInfo(ctx: Context, withDebugInfo: Boolean): Pair<ArrayList<String>, ArrayList<String>> {
		// Keys and values are parallel lists: index i of one belongs to index i of the other.
		val deviceInfoKeys = arrayListOf(
			ctx.getString(R.string.manufacturer),
			ctx.getString(R.string.model),
			ctx.getString(R.string.operatingSystem)
		)
		val deviceInfoValues = arrayListOf(manufacturer, model, summary)

		if (withDebugInfo) {
			// Debug entries are appended to both lists together to keep them aligned.
			val pi = ctx.applicationInfo
			deviceInfoKeys += "PackageName"
			deviceInfoValues += pi.packageName

			deviceInfoKeys += "TargetSDKVersion"
			deviceInfoValues += pi.targetSdkVersion.toString()
		}

		return Pair(deviceInfoKeys, deviceInfoValues)
	}

	/**
	 * Joins the same three values as collectInfo, without the labels.
	 */
	fun joinWith(sep: String = "\n"): String {
		return "$manufacturer$sep$model$sep$summary"
	}

	override fun toString(): String = joinWith()

}
