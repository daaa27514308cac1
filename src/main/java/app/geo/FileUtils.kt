/*
 * Resolves Android content and document Uris to display names, sizes, extensions and local paths
 * through ContentResolver queries, and handles local file work: cleaning file names, walking,
 * counting, copying, zipping and deleting trees, creating parent directories, and reading free
 * space and block size through StatFs. Most query helpers log failures through AppLog and return
 * null. Tree operations recurse depth-first, and walkFiles drives a CancelableCallback. The only
 * mutable state is deletedCount, which every clearDirectory call on this object shares:
 * clearDirectory resets it and deleteTree increments it.
 */
package app.geo

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {

    data class FileInfo(val name: String, val size: Long)

    /**
     * Reads DISPLAY_NAME and SIZE from the first row only. The result is null when the query gives
     * no cursor or no rows, when a column is missing, or on any exception. The outer catch also
     * covers exceptions thrown by the query call itself.
     */
    fun getFileInfo(context: Context, uri: Uri): FileInfo? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                try {
                    val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    FileInfo(
                        name = cursor.getString(nameIndex),
                        size = cursor.getLong(sizeIndex)
                    )
                } catch (e: Exception) {
                    AppLog.logError(e)
                    null
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    /**
     * A null or blank provider name falls back to the Uri's last path segment. Exceptions thrown
     * by the query call are not caught here, so they reach the caller.
     */
    fun getDisplayName(context: Context, uri: Uri): String? {
        val name = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use {
            if (!it.moveToFirst()) return@use null
            try {
                it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            } catch (e: Exception) {
                AppLog.logError(e)
                null
            }
        }

        return if (!name.isNullOrBlank()) name else fileNameFromUri(uri)
    }

    /**
     * Only the text up to and including the first '/' is cut away, so a last segment of "a/b/c"
     * gives "b/c". A segment that is blank, or blank after the cut, gives null.
     */
    private fun fileNameFromUri(uri: Uri): String? {
        val pathSegment = uri.lastPathSegment
        if (pathSegment.isNullOrBlank()) return null

        var result = uri.lastPathSegment ?: return null
        val cut = result.indexOf('/')
        if (cut != -1) result = result.substring(cut + 1)
        return if (result.isNotBlank()) result else null
    }

    /**
     * Splits on both separator kinds, so "dir\sub/file.txt" gives "file.txt". An empty string, or
     * a path ending in a separator, gives "".
     */
    fun getLastPathComponent(fileName: String): String {
        return fileName.split("/", "\\").last()
    }

    private val DIRECTORY_FILTER =
        FileFilter { it.isDirectory }

    private val REGULAR_FILE_FILTER =
        FileFilter { !it.isDirectory }

    fun listDirectories(startDir: File): Array<File> =
        startDir.listFiles(DIRECTORY_FILTER) ?: emptyArray()

    /**
     * isSafeFileName and sanitizeFileName both use this set, so changing it changes both what
     * counts as valid and what gets stripped.
     */
    private val INVALID_FILE_NAME_CHARS = charArrayOf(
        '/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'
    )

    /**
     * Document Uris are routed by provider authority, content Uris are looked up through their
     * _data column, file Uris return their path, and anything else gives null. The scheme must be
     * non-null for a non-document Uri.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Splitting "primary:Download/x.gpx" gives "primary" and "Download/x.gpx", so the
                // result is the external storage root plus "/Download/x.gpx". Ids for any volume
                // other than primary fall through and give null.
                val split = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // The downloads document id must be numeric, because toLong throws on any other
                // text.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), id.toLong()
                )
                return queryDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                // An id such as "image:42" selects the images table, which is then queried with
                // _id=42. Types other than image, video and audio give null.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                val contentUri = when (type) {
                    "image" ->
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                    "video" ->
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                    "audio" ->
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

                    else ->
                        null
                }

                return contentUri?.let {
                    queryDataColumn(
                        context,
                        it,
                        "_id=?",
                        arrayOf(split[1])
                    )
                }
            }
        } else if ("content".equals(uri.scheme!!, ignoreCase = true)) {
            return queryDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    private fun isSafeFileName(fileName: String): Boolean =
        INVALID_FILE_NAME_CHARS.none {
            fileName.contains(it)
        }

    fun toFileName(name: String): String = sanitizeFileName(name)

    /**
     * Invalid characters are removed rather than replaced, so "a/b:c.txt" becomes "abc.txt". A
     * name made only of invalid characters becomes "". A name that is already valid comes back
     * unchanged.
     */
    fun sanitizeFileName(fileName: String): String {
        if (isSafeFileName(fileName)) return fileName
        var newFileName = fileName
        for (c in INVALID_FILE_NAME_CHARS) {
            newFileName = newFileName.replace(c.toString(), "")
        }
        return newFileName
    }

    /**
     * Write access is confirmed by actually creating a temp file with the .writetest prefix in dir
     * and then deleting it. An IOException during creation gives false.
     */
    fun canWriteToDirectory(dir: File): Boolean {
        if (!dir.canWrite()) return false
        try {
            val testFile = File.createTempFile(".writetest", null, dir)
            if (testFile.exists()) testFile.delete()
            return true
        } catch (e: IOException) {
            AppLog.logError(e)
            return false
        }
    }

    /**
     * Walks the tree depth-first and delivers only entries that are not directories; directories
     * are entered but never delivered. A null file, a non-directory or an unreadable listing
     * delivers nothing. Cancellation is checked before each entry, so every level of the recursion
     * stops early.
     */
    fun walkFiles(file: File?, callback: CancelableCallback<File>) {
        if (file == null) return
        if (!file.isDirectory) return

        val subfiles = file.listFiles() ?: return

        for (f in subfiles) {
            if (callback.isCancelled) break
            if (f.isDirectory && !callback.isCancelled) walkFiles(f, callback)
            else callback.deliver(f)
        }
    }

    /**
     * The entry name is the file name, placed under dir when dir is given. Only the input stream
     * is closed here, so the caller must finish and close zOut.
     */
    @Throws(FileNotFoundException::class)
    fun addFileToZip(
        zOut: ZipOutputStream,
        file: File,
        dir: String? = null,
        level: Int = 8
    ) {
        FileInputStream(file).use { fInput ->
            val path = if (dir == null) file.name else dir + "/" + file.name
            val entry = ZipEntry(path)
            zOut.putNextEntry(entry)
            fInput.copyTo(zOut)
            zOut.closeEntry()
        }
    }

    /**
     * This always adds one whole block, even when the size is an exact multiple. With 4096-byte
     * blocks, a size of 5000 gives 8192, 8192 gives 12288, and 0 gives 4096. A block size of zero
     * throws ArithmeticException.
     */
    fun roundUpToBlockSize(sizeBytes: Long, blockSizeBytes: Long): Long =
        ((sizeBytes / blockSizeBytes).toInt() + 1).toLong() * blockSizeBytes

    /**
     * Closes both streams, including the caller's input, and overwrites destFile.
     */
    @Throws(IOException::class)
    fun copyStreamToFile(inStream: InputStream, destFile: File) {
        inStream.use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * copyChannel closes the FileOutputStream created here.
     */
    fun copyFile(src: File, dest: File) {
        FileInputStream(src).use { copyChannel(it, FileOutputStream(dest)) }
    }

    /**
     * Copies with one transferTo call from position 0 for the source's size. The finally block
     * closes both channels and both streams whether the copy succeeds or fails.
     */
    fun copyChannel(src: FileInputStream, dest: FileOutputStream) {
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = src.channel
            outChannel = dest.channel
            if (inChannel != null) inChannel.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inChannel?.close()
            outChannel?.close()
            src.close()
            dest.close()
        }
    }

    /**
     * Overwrites any file of the same name that already exists in destDir.
     */
    fun copyFileToDirectory(src: File, destDir: File): File {
        if (!destDir.isDirectory || !destDir.exists())
            throw IllegalArgumentException("destDir must be a directory and exist")
        val destFile = File(destDir, src.name)
        copyFile(src, destFile)
        return destFile
    }

    /**
     * The last path segment is treated as a file name, so only its parents are created:
     * "a/b/c.txt" creates a and a/b. Trailing empty segments are dropped first, so "a/b/" creates
     * only a. The return value counts only directories newly made here; on an exception the count
     * reached so far is returned.
     */
    fun createDirectories(root: File, fPath: String, createNoMediaFile: Boolean): Int {
        val subdirs = fPath.split("/").dropLastWhile { it.isEmpty() }
        var nCreated = 0
        val accum = StringBuilder()
        try {
            for (i in 0 until subdirs.size - 1) {
                accum.append(subdirs[i])
                val dir = File(root, accum.toString())

                // mkdir creates a single level, which works because earlier iterations have
                // already created each parent. Directories that already exist get no .nomedia
                // file.
                if (!dir.exists() && dir.mkdir()) {
                    nCreated++

                    // Suppress MediaScanner
                    if (createNoMediaFile)
                        try {
                            val nomedia = File(dir, ".nomedia")
                            if (!nomedia.exists()) nomedia.createNewFile()
                        } catch (e: IOException) {
                            AppLog.logError(e)
                        }
                }
                accum.append("/")
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return nCreated
    }

    /**
     * Deletes a directory after its contents. A plain-file argument is left alone, delete results
     * are ignored, and an unreadable listing returns before the directory itself is deleted.
     */
    fun deleteRecursively(file: File?) {
        if (file != null && file.isDirectory) {
            val files = file.listFiles() ?: return
            for (f in files)
                if (f.isDirectory) deleteRecursively(f)
                else f.delete()
            file.delete()
        }
    }

    private var deletedCount = 0

    /**
     * Deletes the directory itself as well as its contents. With no Cancellable, deletion runs
     * without progress; otherwise files are counted first so that onProgress can report a done
     * count against a known total.
     */
    fun clearDirectory(file: File?, c: Cancellable?) {
        if (file != null && file.isDirectory) {
            if (c == null) {
                deleteRecursively(file)
                return
            }
            val total = countFiles(file)
            deletedCount = 0
            deleteTree(file, c, total)
        }
    }

    /**
     * Cancellation is checked only when a directory is entered, so a cancel takes effect at the
     * next subdirectory. Progress is reported once per regular file. After a cancel, the deletes
     * of the ancestor directories still run but cannot remove directories that are not empty.
     */
    private fun deleteTree(file: File, c: Cancellable, total: Int) {
        if (c.isCancelled()) return
        for (f in file.listFiles() ?: emptyArray()) {
            if (f.isDirectory) deleteTree(f, c, total)
            else {
                f.delete()
                c.onProgress(++deletedCount, total)
            }
        }
        file.delete()
    }

    /**
     * Counts the regular files that walkFiles delivers.
     */
    private class FileCounter : CancelableCallback.FileCallback() {
        private var count = 0
        fun getCount(): Int {
            return count
        }

        override fun deliver(t: File) {
            count++
        }
    }

    private fun countFiles(dir: File?): Int {
        if (dir == null) return 0
        return if (!dir.isDirectory) 0 else {
            val counter = FileCounter()
            walkFiles(dir, counter)
            counter.getCount()
        }
    }

    /**
     * A null directory gives 0. An IllegalArgumentException from StatFs is not caught here.
     */
    fun getAvailableBytesAt(dir: File?): Long {
        if (dir == null) return 0
        return getAvailableBytes2(dir.absolutePath)
    }

    private fun getAvailableBytes2(path: String): Long {
        return StatFs(path).availableBytes
    }

    /**
     * @param cacheRoot
     * The directory whose *device's file system* block size to determine;
     * otherwise, use a default value
     *
     * @return
     * The file system's block size, or a default value
     *
     * @throws IllegalArgumentException
     * If cacheRoot is null
     */
    fun getBlockSize(cacheRoot: File?): Long {
        if (cacheRoot == null)
            throw IllegalArgumentException("Cache root must not be null")

        try {
            val stat = StatFs(cacheRoot.absolutePath)

            return stat.blockSizeLong.toInt().toLong()
        } catch (e: IllegalArgumentException) {
            // When StatFs fails, the 8 KiB (8192-byte) default below is returned.
            AppLog.logError(e)
        }

        // Default block size
        return 8 * 1024
    }

    /**
     * Every entry that is not a directory is included. An unreadable listing gives an empty array.
     */
    fun listRegularFiles(startDir: File): Array<File> =
        startDir.listFiles(REGULAR_FILE_FILTER) ?: emptyArray()

    /**
     * Creates only the missing parent directories, never the file itself.
     */
    fun getFileCreatingParents(fRoot: File, fName: String, createNoMediaFile: Boolean): File {
        val f = File(fRoot, fName)
        val p = f.parentFile
        if (p != null && !p.exists())
            createDirectories(fRoot, fName, createNoMediaFile)
        return f
    }

    /**
     * Returns the _data string from the first row. It gives null when there is no cursor, no row
     * or no such column. The return inside use still closes the cursor, because use is inline and
     * closes it in a finally block.
     */
    private fun queryDataColumn(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                try {
                    val index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    return cursor.getString(index)
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }
        return null
    }

    fun getDisplayNameExtension(context: Context, uri: Uri): String? {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use {
            if (it.moveToFirst())
                return getExtension(
                    it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                )
        }
        return getExtension(uri.path)
    }

    fun getFileExtension(file: File): String? = getExtension(file.name)

    /**
     * Splits at the last dot: "a.tar.gz" gives "gz", "name." gives "",
     * ".hidden" gives "hidden", and a name with no dot gives null.
     */
    fun getExtension(fPath: String?): String? {
        if (fPath == null) return null
        val i = fPath.lastIndexOf('.')
        return when (i) {
            -1 ->
                null

            fPath.length - 1 ->
                ""

            else ->
                fPath.substring(i + 1)
        }
    }

    /**
     * Everything up to and including "/raw:" is dropped, so "/document/raw:/storage/x.gpx" becomes
     * "/storage/x.gpx". The result is non-null only when that file exists, and the Uri path must
     * be non-null.
     */
    fun getFileFromUri(uri: Uri?): File? {
        if (uri == null) return null

        var fPath = uri.path!!
        val distinguished = "/raw:"
        val signatureOffset = fPath.indexOf(distinguished)
        if (signatureOffset != -1) fPath =
            fPath.substring(signatureOffset + distinguished.length)

        val f = File(fPath)
        return if (f.exists()) f else null
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean =
        "com.android.externalstorage.documents" == uri.authority

    private fun isDownloadsDocument(uri: Uri): Boolean =
        "com.android.providers.downloads.documents" == uri.authority

    private fun isMediaDocument(uri: Uri): Boolean =
        "com.android.providers.media.documents" == uri.authority
}
