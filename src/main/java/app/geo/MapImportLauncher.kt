/*
 * Starts map imports and classifies map files. pickByRequestCode maps a request code to a format:
 * on API 29+ most go to the add-map assistant, otherwise to a file picker that first needs
 * READ_EXTERNAL_STORAGE on API 23+. onRequestPermissionsResult reopens the picker after a grant,
 * and onActivityResult hands the chosen file to launchImportActivity, which starts the add-map
 * screen with the layer class name and path. The shared importer and the last_import_dir
 * preference link these steps, while detectFormat and layerClassForFormat map files and formats to
 * layer classes on their own.
 */
package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ActivityHelper
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.UserAddedLayer
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object MapImportLauncher {

	private val extensions = arrayOf("map", "ozf2")
	/**
	 * One picker instance serves both requestFileImport and onActivityResult, so a result is
	 * resolved by the same object that started the pick.
	 */
	private val importer = FileBrowser()

	/**
	 * code is what launchAssistant sends as the pickMap extra; fromCode turns any unlisted number,
	 * -1 included, into UNKNOWN.
	 */
	enum class MapFormat(val code: Int) {
		OZI(1),
		MAPSFORGE(2),
		MBTILES(3),
		GARMIN(4),
		GEOPDF(5),
		GTIFF(6),
		KMZ(7),
		GDAL_GENERIC(123),
		UNKNOWN(-1);

		companion object {
			fun fromCode(formatType: Int): MapFormat {
				return when (formatType) {
					OZI.code -> OZI
					MAPSFORGE.code -> MAPSFORGE
					MBTILES.code -> MBTILES
					GARMIN.code -> GARMIN
					GEOPDF.code -> GEOPDF
					GTIFF.code -> GTIFF
					KMZ.code -> KMZ
					GDAL_GENERIC.code -> GDAL_GENERIC
					else -> UNKNOWN
				}
			}
		}

		fun getDisplayName(ctx: Context): String {
			return when (code) {
				OZI.code -> ctx.getString(R.string.format_name_ozi)
				MAPSFORGE.code -> ctx.getString(R.string.format_name_mapsforge)
				MBTILES.code -> ctx.getString(R.string.format_name_mbtiles)
				GARMIN.code -> ctx.getString(R.string.format_name_garmin)
				GEOPDF.code -> ctx.getString(R.string.format_name_geopdf)
				GTIFF.code -> ctx.getString(R.string.format_name_gtiff)
				KMZ.code -> ctx.getString(R.string.format_name_kmz)
				GDAL_GENERIC.code -> ctx.getString(R.string.format_name_gdal)
				else -> ctx.getString(R.string.unknown)
			}
		}
	}

	fun detectFormat(ctx: Context, uri: Uri): MapFormat {
		// No display name or no extension gives UNKNOWN; the extension is lowercased, so
		// Alps.MBTILES matches mbtiles, while tiff matches no branch and ends as UNKNOWN.
		val fileName = FileUtils.getDisplayName(ctx, uri) ?: return MapFormat.UNKNOWN
		val ext = FileUtils.getExtension(fileName)?.lowercase() ?: return MapFormat.UNKNOWN
		return when {
			"mbtiles" == ext -> MapFormat.MBTILES
			"pdf" == ext -> MapFormat.GEOPDF
			"tif" == ext -> MapFormat.GTIFF
			"kmz" == ext -> MapFormat.KMZ
			"map" == ext -> {
				// Both OZI and Mapsforge use .map, so the first line decides: a case-insensitive
				// oziexplorer prefix means OZI, any other line Mapsforge, and an empty file
				// UNKNOWN; use closes the reader.
				val inStream = ctx.contentResolver.openInputStream(uri) ?: return MapFormat.UNKNOWN
				BufferedReader(InputStreamReader(inStream)).use { reader ->
					val itr = reader.lineSequence().iterator()
					if (itr.hasNext()) {
						val line = itr.next()
						AppLog.debugLog("index: 0, line: $line")
						return@use if (line.startsWith("oziexplorer", true)) MapFormat.OZI else MapFormat.MAPSFORGE
					}
					MapFormat.UNKNOWN
				}
			}

			extensions.contains(ext) -> MapFormat.UNKNOWN

			else -> MapFormat.UNKNOWN
		}
	}

	fun layerClassForFormat(ctx: Context, mapFormat: MapFormat): Class<out TiledMapLayer>? {
		val helper = ActivityHelper.getSpecifics(ctx)
		// KMZ, GDAL_GENERIC and UNKNOWN all fall to the generic tc.gdl class.
		return when (mapFormat) {
			MapFormat.OZI -> helper.findLayerClass("tc.ozi")
			MapFormat.GEOPDF -> helper.findLayerClass("tc.geopdf")
			MapFormat.GTIFF -> helper.findLayerClass("tc.geotiff")
			MapFormat.GARMIN -> helper.findLayerClass("tc.grmn")
			MapFormat.MAPSFORGE -> helper.findLayerClass("tc.mpsfrg")
			MapFormat.MBTILES -> helper.findLayerClass("tc.mbtiles")
			else -> helper.findLayerClass("tc.gdl")
		}
	}

	private fun resolveStartDir(ctx: Activity, prefStartPath: File?): File {
		// Start folder order: the passed path, then the folder that launchImportActivity saved in
		// the calling activity's preferences, then public Downloads.
		return prefStartPath ?: ctx.getPreferences(Context.MODE_PRIVATE).getString("last_import_dir", null)
			?.let(::File)
			?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	}

	/**
	 * Only 4700, 4712 and 4715 get a specific title.
	 */
	private fun pickerTitle(reqCode: Int): String = when (reqCode) {
		4700 -> "Pick OZI Map file (.map)"
		4712 -> "Pick a Mapsforge vector map file"
		4715 -> "Pick a Garmin file"
		else -> "Pick a raster file"
	}

	private fun buildRequest(ctx: Activity, reqCode: Int, prefStartPath: File?): FileBrowser.BrowseOptions {
		return FileBrowser.BrowseOptions().apply {
			title = pickerTitle(reqCode)
			startDir = resolveStartDir(ctx, prefStartPath).absolutePath
			// If the layer reports extensions, they filter the picker and become the hint;
			// otherwise the defaults stay.
			loadUserLayerFiles(ctx, reqCode)?.let {
				extensions = it
				hintText = StringUtils.join(it)
			}
		}
	}

	private fun loadUserLayerFiles(ctx: Context, reqCode: Int): Array<String>? {
		// 4711 is the generic request and gets no filter; other codes instantiate their layer
		// class and ask it, and any failure, including a layer that is not a UserAddedLayer, is
		// logged and yields null.
		if (reqCode == 4711) return null
		val clzz = layerClassForRequest(ctx, reqCode) ?: return null
		return try {
			val layer = ActivityHelper.getSpecifics(ctx).instantiateLayer(clzz)
			(layer as UserAddedLayer).getSupportedExtensions()
		} catch (e: Exception) {
			AppLog.logError(e)
			null
		}
	}

	private fun layerClassForRequest(ctx: Context, reqCode: Int): Class<out TiledMapLayer>? {
		val helper = ActivityHelper.getSpecifics(ctx)
		// Unlisted codes fall back to the generic tc.gdl class, as in layerClassForFormat.
		val layerClassName = when (reqCode) {
			4700 -> "tc.ozi"
			4712 -> "tc.mpsfrg"
			4715 -> "tc.grmn"
			4711 -> "tc.gdl"
			4717 -> "tc.geopdf"
			4718 -> "tc.geotiff"
			4716 -> "tc.mbtiles"
			else -> return helper.findLayerClass("tc.gdl")
		}
		return helper.findLayerClass(layerClassName)
	}

	private fun launchImportActivity(activity: FragmentActivity, file: File, reqCode: Int) {
		// Saving the parent folder makes the next picker open there through resolveStartDir.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("last_import_dir", file.parent).apply()
		// 4716 (MBTILES) opens the offline-archive screen; every other code opens the locally
		// rendered one.
		val cls = when (reqCode) {
			4716 -> AddOfflineArchiveMapActivity::class.java
			else -> AddLocalRenderedMapActivity::class.java
		}
		val intent = Intent(activity, cls)
		// The class name extra is only added when the layer class resolves.
		layerClassForRequest(activity, reqCode)?.let {
			intent.putExtra("tc_classname", it.name)
		}
		intent.putExtra("fpath", file.absolutePath)
		activity.startActivity(intent)
	}

	private fun launchAssistant(activity: FragmentActivity, format: MapFormat) {
		val intent = Intent(activity, AddMapAssistantActivity::class.java)
		intent.putExtra("pickMap", format.code)
		activity.startActivity(intent)
	}

	private fun requestFileImport(activity: Activity, reqCode: Int, prefStartPath: File?) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// Without the permission, the request is sent with reqCode as its code and the
				// method returns, and onRequestPermissionsResult reopens the picker later; below
				// API 23 this check is skipped.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), reqCode)
					return
				}
			}
			val mapDir = AppUtils.getMapFilesDir(activity)
			val request = buildRequest(activity, reqCode, prefStartPath)
			request.useDocumentPicker = true
			// Any exception, including one from the permission request, is logged and no picker is
			// shown.
			importer.start(activity, reqCode, request, mapDir)
		} catch (e: Exception) {
			AppLog.logError(e)
		}
	}

	// ------------------------------------------------------------------
	// High-level helpers: branch on SDK (modern → assistant, legacy → file picker)
	// ------------------------------------------------------------------

	/**
	 * On API 29+ launches AddMapAssistantActivity with [format];
	 * on older devices falls back to the runtime-permission file picker.
	 */
	private fun startFormatPicker(activity: FragmentActivity, format: MapFormat, reqCode: Int) {
		// On API 29+ the assistant handles selection and no storage permission is checked here;
		// older versions use the file picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			launchAssistant(activity, format)
		} else {
			requestFileImport(activity, reqCode, null)
		}
	}

	private fun pickOzi(activity: FragmentActivity) = startFormatPicker(activity, MapFormat.OZI, 4700)
	private fun pickMbtiles(activity: FragmentActivity) = startFormatPicker(activity, MapFormat.MBTILES, 4716)
	private fun pickGeoPdf(activity: FragmentActivity) = startFormatPicker(activity, MapFormat.GEOPDF, 4717)
	private fun pickGeoTiff(activity: FragmentActivity) = startFormatPicker(activity, MapFormat.GTIFF, 4718)

	/** With [alwaysLegacy] set, the file picker is used on every API level. */
	private fun pickMapsforge(activity: FragmentActivity, alwaysLegacy: Boolean = false) {
		// The legacy path always reports request code 4712 and starts in the Mapsforge map folder.
		if (alwaysLegacy || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			requestFileImport(activity, 4712, BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(activity))
		} else {
			launchAssistant(activity, MapFormat.MAPSFORGE)
		}
	}

	private fun openGdalPicker(activity: FragmentActivity) = startFormatPicker(activity, MapFormat.GDAL_GENERIC, 4711)

	/** Opens the picker matching [requestCode]. */
	fun pickByRequestCode(activity: FragmentActivity, requestCode: Int) {
		// 4715 (Garmin) and unknown codes go straight to the file picker on every API level, with
		// the code reused as the request code.
		when (requestCode) {
			4700 -> pickOzi(activity)
			4712 -> pickMapsforge(activity)
			// Mapsforge, always through the file picker
			4714 -> pickMapsforge(activity, alwaysLegacy = true)
			4717 -> pickGeoPdf(activity)
			4718 -> pickGeoTiff(activity)
			4716 -> pickMbtiles(activity)
			4711 -> openGdalPicker(activity)
			else -> requestFileImport(activity, requestCode, null)
		}
	}

	/**
	 * Handles the result of a file picker request, returns true if the request code is one of ours.
	 */
	fun onActivityResult(
		ctx: FragmentActivity,
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	): Boolean {
		// A cancelled or failed pick returns false even for these codes.
		if (resultCode != Activity.RESULT_OK) return false
		when (requestCode) {
			// 4714 starts the picker with 4712, so its result lands here too.
			4712 -> {
				importer.onActivityResult(ctx, requestCode, resultCode, data) { retData ->
					retData?.file?.let { launchImportActivity(ctx, it, requestCode) }
				}
				return true
			}

			4700,
			4717,
			4718,
			4716,
			4711,
			4715 -> {
				// The callback reuses requestCode, which chooses the screen and layer class in
				// launchImportActivity; a result without a file starts nothing.
				importer.onActivityResult(ctx, requestCode, resultCode, data) { retData ->
					retData?.file?.let { launchImportActivity(ctx, it, requestCode) }
				}
				return true
			}

			else -> return false
		}
	}

	/**
	 * Reopens the requested picker once the storage permission has been granted.
	 */
	fun onRequestPermissionsResult(act: FragmentActivity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		// Only the first grant result is checked, and a denial does nothing; unlisted codes such
		// as 4715 are retried through pickByRequestCode.
		if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
			when (requestCode) {
				4700 -> pickOzi(act)
				4712 -> pickMapsforge(act)
				4717 -> pickGeoPdf(act)
				4718 -> pickGeoTiff(act)
				4711 -> openGdalPicker(act)
				else -> pickByRequestCode(act, requestCode)
			}
		}
	}
}
