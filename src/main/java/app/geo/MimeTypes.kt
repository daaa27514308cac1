package app.geo

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import java.io.File
import java.util.Locale

/**
 * Utility to get mime types from file names etc.
 */
object MimeTypes {

    fun getMimeTypeForUri(ctx: Context, uri: Uri): String? {
        return getMimeTypeForExtension(FileUtils.getDisplayNameExtension(ctx, uri))
    }

    fun getMimeTypeForFile(file: File): String? {
        return getMimeTypeForExtension(FileUtils.getFileExtension(file))
    }

    /**
     * Guess the mime type by extension.
     *
     * @param fileExtension The file extension for which to guess the mime type,
     *                      e.g. ".txt" or "png".
     * @return The matching mime type as [String] or "text/plain"; `null` if no extension is given.
     */
    fun getMimeTypeForExtension(fileExtension: String?): String? {
        if (fileExtension == null) {
            return null
        }
        // Locale.ROOT keeps lowercasing independent of the device language, for example Turkish
        // dotless i. The leading dot is stripped because the lookup expects a bare extension.
        var ext = fileExtension.lowercase(Locale.ROOT)
        if (ext.startsWith(".")) {
            ext = ext.substring(1)
        }
        // Unknown extensions fall back to text/plain, so null is returned only for null input.
        return lookupMimeType(ext) ?: "text/plain"
    }

    /**
     * Get the mime type based on the file extension, e.g. "txt", "png".
     *
     * @param fileExtension The file extension.
     * @return The mime type (e.g. "text/plain") as [String] or `null`.
     */
    fun lookupMimeType(fileExtension: String?): String? {
        // The platform map is consulted first, and the table below only fills its gaps. No
        // lowercasing happens here, so callers must pass lowercase extensions.
        var extMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        if (extMime == null && fileExtension != null) {
            extMime = when (fileExtension) {
                "jpg", "jpeg" -> "image/jpeg"
                "txt", "csv" -> "text/plain"
                "xml" -> "application/xml"
                "gpx" -> "application/gpx+xml"
                "zip" -> "application/zip"
                "kml" -> "application/vnd.google-earth.kml+xml"
                "kmz" -> "application/vnd.google-earth.kmz"
                "pdf" -> "application/pdf"
                else -> null
            }
        }
        return extMime
    }

    /**
     * @param fExts    The file names or extensions to check.
     * @return The mime types found for the given file extensions, or `null` if none was found.
     */
    fun getMimeTypesForExtensions(fExts: Array<String>): Array<String>? {
        var hasExts = false
        val mts = kotlin.collections.ArrayList<String>()
        for (f in fExts) {
            // Names without a known type are skipped, so the result may be shorter than fExts. The
            // result is null only when nothing matched.
            lookupMimeType(FileUtils.getExtension(f))?.also {
                hasExts = true
                mts.add(it)
            }
        }
        return if (hasExts) mts.toTypedArray() else null
    }
}
