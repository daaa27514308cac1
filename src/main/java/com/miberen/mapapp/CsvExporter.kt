/*
 * Writes an elevation data set to a semicolon-separated UTF-8 CSV file in the given directory,
 * replacing any existing file of that name, and returns that file.
 */
package com.miberen.mapapp

import app.track.ElevationDataSet
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

fun exportCsv(elevationDataSet: ElevationDataSet, outDir: File, fName: String): File {
    val fh = File(outDir, fName)
    PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(fh), Charsets.UTF_8), 8192)).use { output ->
        output.write("Distance;Altitude\n")
        // A null point list leaves only the header line in the file.
        elevationDataSet.points?.forEach { output.println("${it.distance};${it.altitude}") }
    }
    return fh
}
