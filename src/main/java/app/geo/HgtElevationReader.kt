/*
 * Reads elevations from .hgt tiles of signed 2-byte samples and blends the four samples around a
 * point. elevationAt builds the tile name with tileName, gets a RandomAccessFile from openHgtFile,
 * and reads cells with readElevation. openHgtFile keeps one tile open across calls and swaps it
 * only when the name changes, so close must be called to release it.
 */
package app.geo

import app.track.GeoPoint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.floor

class HgtElevationReader {

	private var currentName: String? = null
	private var currentFile: RandomAccessFile? = null

	/**
	 * Takes the fractional part measured from floor, times 1200, so both 12.5 and -12.5 give 0.5 ×
	 * 1200 = 600.
	 */
	private fun latSeconds(lat: Double): Double {
		return (lat - floor(lat)) * 1200
	}

	private fun lonSeconds(lon: Double): Double {
		return (lon - floor(lon)) * 1200
	}

	private fun openHgtFile(fileName: String, hgtDir: File): RandomAccessFile? {
		// The same tile as the last call reuses the open file; otherwise the old one is closed and
		// the state cleared first, so a missing file throws IOException with nothing cached.
		if (currentName != null && currentName == fileName) return currentFile

		currentFile?.close()
		currentFile = null
		currentName = null

		val file = File(hgtDir, fileName)
		if (!file.exists()) throw IOException("File ${file.absolutePath} does not exist!")

		currentName = fileName
		currentFile = RandomAccessFile(file, "r")

		return currentFile
	}

	private fun readElevation(raf: RandomAccessFile, col: Int, row: Int): Int {
		// Rows count back from the end of a 1201-wide grid of 2-byte values: row 600, col 300
		// seeks (1200-600)×1201×2 + 300×2 = 1441800, and readShort reads big-endian.
		raf.seek(((10*120 - row) * (10*120 + 1) * 2 + col * 2).toLong())
		return raf.readShort().toInt()
	}

	fun close() {
		currentFile?.let {
			try {
				it.close()
			} catch (e: IOException) {
				AppLog.logError(e)
			}
			currentFile = null
			currentName = null
		}
	}

	/**
	 * Convert lat/lon (degrees) to .hgt file name.
	 */
	fun tileName(lat: Double, lon: Double, fExt: String?): String {
		// Uses floor before abs, so -12.5 becomes 13, giving "S13". lat 47.3, lon 8.5 gives
		// "N47E008". A value of exactly 0 gets "N" or "E".
		val latInt = abs(floor(lat).toInt())
		val lonInt = abs(floor(lon).toInt())
		val nf: NumberFormat = NumberFormat.getInstance()
		return StringBuilder().apply {
			append(if (lat >= 0) "N" else "S")
			nf.minimumIntegerDigits = 2
			append(nf.format(latInt.toLong()))
			append(if (lon >= 0) "E" else "W")
			nf.minimumIntegerDigits = 3
			append(nf.format(lonInt.toLong()))
			if (fExt != null) append(fExt)
		}.toString()
	}

	fun elevationAt(hgtDir: File, lat: Double, lon: Double): Double {
		val tileName = tileName(lat, lon, ".hgt")

		val hgtFile = openHgtFile(tileName, hgtDir)!!
		val latSec = latSeconds(lat)
		val lonSec = lonSeconds(lon)

		val colmin = floor(lonSec).toInt()
		val rowmin = floor(latSec).toInt()
		val ll = readElevation(hgtFile, colmin, rowmin).toDouble()
		val lh = readElevation(hgtFile, colmin + 1, rowmin).toDouble()
		val hl = readElevation(hgtFile, colmin, rowmin + 1).toDouble()
		val hh = readElevation(hgtFile, colmin + 1, rowmin + 1).toDouble()

		// Bilinear blend: lonSec 300.25 weights col 300 by 0.75 and col 301 by 0.25, and latSec
		// weights the two rows the same way.
		return (ll * (colmin + 1 - lonSec) + lh * (lonSec - colmin)) * (rowmin + 1 - latSec) +
				(hl * (colmin + 1 - lonSec) + hh * (lonSec - colmin)) * (latSec - rowmin)
	}

	fun elevationAtPoint(hgtDir: File, gp: GeoPoint): Double {
		return elevationAt(hgtDir, gp.latitude, gp.longitude)
	}

	companion object {
	}
}
