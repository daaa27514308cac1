package com.miberen.mapapp

import app.geo.AppLog
import app.geo.FileUtils
import app.geo.ShareUtils
import java.io.File
import java.io.IOException

/**
 * Copy the given backup file to the app's share dir and returns
 * a handle to it or `null` on error.
 */
class BackupFileCreator(private val file: File, private val activity: BackupActivity) {

    /**
     * An IOException is logged and reported as null, so callers check for null. Any other
     * exception propagates.
     */
    fun createBackupFile(): File? {
        return try {
            val shareDir = ShareUtils.getSharedDir(activity.applicationContext)
            FileUtils.copyFileToDirectory(file, shareDir)
        } catch (e: IOException) {
            AppLog.logErrorTag(e)
            null
        }
    }
}
