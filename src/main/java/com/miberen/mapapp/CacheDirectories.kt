package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Collections
import app.geo.FileUtils

object CacheDirectories {

    /**
     * The label depends only on the external flag; isCurrent is set only on an exact match of the
     * absolute path with the configured path.
     */
    private fun createInfo(
        ctx: Context,
        dir: File,
        external: Boolean,
        runtimePermissionNeeded: Boolean,
        currentlySetCachePath: String?
    ): CacheDirInfo {

        val freeSpace = getFreeSpace(dir)
        val info = CacheDirInfo(
            dir,
            ctx.getString(if (external) R.string.external else R.string.internal),
            freeSpace,
            external,
            runtimePermissionNeeded
        )
        if (currentlySetCachePath != null && currentlySetCachePath == dir.absolutePath) {
            info.isCurrent = true
        }
        return info
    }

    /**
     * Get the free space in bytes.
     */
    @SuppressLint("NewApi")
    private fun getFreeSpace(dir: File): Long {
        // Bytes available to the app on that file system, not total free bytes.
        return StatFs(dir.absolutePath).availableBytes
    }

    /**
     * Get a [List] of [CacheDirInfo] plus some additional information about these storage locations.
     *
     * @param ctx [Context] to access the [Context.getExternalFilesDirs] method.
     * @param currentlySetCacheRootPath The absolute path to the directory where the app currently may store cache data.
     */
    fun listCacheDirs(ctx: Context, currentlySetCacheRootPath: String?): ArrayList<CacheDirInfo> {
        val appPackageName = ctx.packageName

        val list = ArrayList<CacheDirInfo>()

        // Index 0 is the primary shared storage; later entries are secondary volumes, and any
        // entry may be null when a volume is unavailable.
        val externalFiles = ContextCompat.getExternalFilesDirs(ctx, null)

        // start getting access to places below <external_storage_place>/android/data/<package>/files
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val baseExternalDir = Environment.getExternalStorageDirectory()
            if (baseExternalDir.exists()) { // check if we can write there
                if (FileUtils.canWriteToDirectory(baseExternalDir)) {
                    // base dir is the app folder below <external_storage_place>
                    val baseDirFile = File(baseExternalDir, "mapfiles")
                    if (baseDirFile.exists() && FileUtils.canWriteToDirectory(baseDirFile)) {
                        // A mapfiles folder on primary storage is labelled internal and flagged as
                        // needing a runtime write permission.
                        list.add(createInfo(ctx, baseDirFile, false, true, currentlySetCacheRootPath))
                    }
                }
            }

            // loop through the external files places provided by Android
            externalFiles.forEachIndexed { idx, f ->
                f?.let { file -> // sometimes there is a file object with value null in that list!
                    if (file.exists()) {
                        // we're going to try access the place that is above the place known to Android
                        val filesDirPath = file.absolutePath
                        // Example: "/storage/sd1/Android/data/<pkg>/files" gives rootPath
                        // "/storage/sd1/Android/data/", and two levels up "/storage/sd1". The
                        // first occurrence of the package name is used.
                        val packageIdx = filesDirPath.indexOf(appPackageName)
                        if (packageIdx != -1) { // check if we see a path matching a place /something/here/data/app/myapp/files
                            val rootPath = filesDirPath.substring(0, packageIdx)
                            val rootPathFile = File(rootPath) // <something>/here/data/
                            if (rootPathFile.exists()) {
                                //we go up until we reach the <something> place/directory
                                rootPathFile.parentFile?.parentFile?.let { accessable ->
                                    if (accessable.exists()) {
                                        // we found a place above the external data root place /app/package name/files
                                        if (FileUtils.canWriteToDirectory(accessable)) {
                                            // base dir is the app folder below <something>
                                            val baseDirFile = File(accessable, "mapfiles")
                                            // Only an existing, writable mapfiles folder is
                                            // offered; it is never created here. Any index other
                                            // than 0 counts as external.
                                            if (baseDirFile.exists() && FileUtils.canWriteToDirectory(baseDirFile)) {
                                                // yes, also add that path
                                                list.add(
                                                    createInfo(
                                                        ctx,
                                                        baseDirFile,
                                                        idx != 0,
                                                        false,
                                                        currentlySetCacheRootPath
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } // end getting access to places below <external_storage_place>/android/data/<package>/files

        // loop through the external files places provided by Android to get access to the app's root place
        externalFiles.forEachIndexed { idx, f ->
            f?.let { file ->
                if (file.exists() && FileUtils.canWriteToDirectory(file)) {
                    // App-specific directories need no runtime permission and are always marked
                    // primary.
                    val info = createInfo(
                            ctx,
                            file,
                            idx != 0,
                            false,
                            currentlySetCacheRootPath
                    )
                    info.isPrimary = true
                    list.add(info)
                }
            }
        }

        // The result is ordered only by free space, so primary entries need not come first.
        if (list.isNotEmpty()) {
            Collections.sort(list, FreeSpaceComparator())
        }

        return list
    }

    /**
     * Sort the file objects (storage locations) by free space, largest first.
     */
    private class FreeSpaceComparator : Comparator<CacheDirInfo> {
        override fun compare(o1: CacheDirInfo?, o2: CacheDirInfo?): Int {
            // Largest first: o2 is compared to o1, e.g. 5 GB sorts before 2 GB; a null entry
            // counts as 0 bytes.
            return (o2?.freeSpace ?: 0L).compareTo(o1?.freeSpace ?: 0L)
        }
    }

    /**
     * freeSpace is measured once when the entry is made and is not refreshed.
     */
    class CacheDirInfo(
            val file: File,
            val label: String,
            val freeSpace: Long,
            private val external: Boolean,
            val writeRuntimePermissionRequired: Boolean
    ) {
        var isPrimary = false
        var isCurrent = false
    }
}
