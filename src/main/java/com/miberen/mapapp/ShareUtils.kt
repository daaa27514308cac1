package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.MimeTypes
import app.geo.getMessageOrDefault
import app.track.BrowseItem
import java.util.Locale

object ShareUtils {
    val instance get() = this

    /**
     * FileUtils.getExtension yields the extension without the dot, which is why one extra
     * character is cut. Example: "track.txt" with GPX gives "track.gpx", "track.gpx" stays as is,
     * and "track" gives "track.gpx".
     */
    fun ensureExtension(fileName: String, format: ExportFormat): String {
        val ext = FileUtils.getExtension(fileName)
        val formatExt = getExtension(format)
        return if (ext == null) {
            "${fileName}$formatExt"
        } else if (!formatExt.contains(ext)) {
            "${fileName.substring(0, fileName.length - ext.length - 1)}$formatExt"
        } else {
            fileName
        }
    }

    /**
     * Build an URL to share a geo-point to google maps.
     *
     * @param loc the geo-point/location.
     * @return the shareable url to google maps.
     */
    fun buildMapsUrl(loc: Location) =
        "https://maps.google.com/maps?q=${GeoMath.formatCoords(loc.latitude)},${GeoMath.formatCoords(loc.longitude)}"

    /**
     * Build a name based on the item count.
     * If there's only one item, the name of this item determines the name.
     * If there's more than one item, the name format is "item-count_item-type-plural_local-date-time".
     */
    fun buildCountLabel(singular: String, plural: String, items: List<BrowseItem>): String {
        // An empty list also lands in the else branch and yields "0_<plural>_<now>".
        val n = when (items.size) {
            1 -> items[0].name
            else -> "${items.size}_${plural}_${DateFormatter.fileNameTimestamp()}"
        }

        // A single item with a blank name falls back to "<singular>_<now>". That fallback skips
        // toFileName.
        return if (n.isBlank()) "${singular}_${DateFormatter.fileNameTimestamp()}" else FileUtils.sanitizeFileName(n)
    }

    fun buildItemsFileName(format: ExportFormat, singular: String, plural: String, items: List<BrowseItem>): String {
        val ext = getExtension(format)
        // Checked first, so buildCountLabel never sees an empty list here.
        if (items.isEmpty())
            return "Empty$ext"
        val n = buildCountLabel(singular, plural, items)
        // Substring match, so a label already holding the extension gets none appended. Example: 3
        // items, plural "tracks", GPX gives "3_tracks_<now>.gpx".
        return if (n.contains(ext)) n else "$n$ext"
    }

    /**
     * Get the file name extension for the given [[ExportFormat]].
     *
     * @param format the format as [[ExportFormat]].
     * @return the extension including the dot.
     */
    fun getExtension(format: ExportFormat): String {
        return when (format) {
            ExportFormat.GPX -> ".gpx"
            ExportFormat.KML -> ".kml"
            ExportFormat.KMZ -> ".kmz"
            ExportFormat.TEXT -> ".txt"
            ExportFormat.CSV -> ".csv"
            ExportFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
            ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
            ExportFormat.JSON -> ".json"
            ExportFormat.PDF -> ".pdf"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Get the [[ExportFormat]] from a given file.
     * In case the passed URI is not a content:// URI, the extension of the URI's last path segment is used to determine the format.
     * Otherwise the display name is queried and used to determine the format.
     *
     * @param ctx the context.
     * @param uri the URI.
     * @return The format as defined in [[ExportFormat]].
     */
    fun getFormatFromUri(ctx: Context, uri: Uri?): ExportFormat? {
        if (uri == null) return null

        try {
            val name = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                // A null projection asks the provider for all columns.
                val queryProjection: Array<String>? = null

                ctx.contentResolver.query(uri, queryProjection, null, null, null)?.use { cursor ->
                    return@use if (cursor.moveToFirst()) {
                        // Providers may omit DISPLAY_NAME. Then the name is null and no format is
                        // matched.
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it != -1) cursor.getString(it) else null }
                    } else {
                        null
                    }
                }
            } else {
                uri.lastPathSegment
            }

            // Only these five extensions are recognized, case-insensitively. Every other format,
            // including ones getExtension can produce, returns null.
            when (FileUtils.getExtension(name)?.lowercase(Locale.ROOT)) {
                "gpx" -> return ExportFormat.GPX
                "kml" -> return ExportFormat.KML
                "kmz" -> return ExportFormat.KMZ
                "csv" -> return ExportFormat.CSV
                "atlwpz" -> return ExportFormat.MIBEREN_WAYPOINT
                else -> {
                    // do nothing
                }
            }
        } catch (e: Exception) {
            // Any exception from the query or the name parsing is logged and the result is null.
            AppLog.e(e)
        }

        return null
    }

    /**
     * Get the [[ExportFormat]] name for the given format.
     *
     * @param ctx the context for localized strings.
     * @param format the export format as [[ExportFormat]].
     * @return the name as string.
     */
    fun getFormatName(ctx: Context, format: ExportFormat): String {
        return when (format) {
            ExportFormat.GPX -> "GPX"
            ExportFormat.KML -> "KML"
            ExportFormat.KMZ -> "KMZ"
            // Only TEXT has a localized name. The others are fixed labels.
            ExportFormat.TEXT -> ctx.getString(R.string.text)
            ExportFormat.CSV -> "CSV"
            ExportFormat.JSON -> "JSON"
            ExportFormat.MIBEREN_SYNC_JSON -> "MIBEREN Sync JSON"
            ExportFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
            ExportFormat.PDF -> "PDF"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Test if a file can be opened by the OS.
     *
     * @param ctx the context.
     * @param uri the URI.
     * @return true if the OS can open the file, false if not.
     */
    fun canOpenFile(ctx: Context, uri: Uri): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return false

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "file/*")
        return intent.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    /**
     * Check if a file is supported for sharing.
     *
     * @param ctx the context.
     * @param fPath the path to the file.
     * @return `true` it the file can be shared with other installed apps, `false` otherwise.
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        // Without a known MIME type for the path's extension the file counts as not shareable.
        val mimeType = MimeTypes.getMimeTypeForExtension(fPath) ?: return false
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        return intent.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    /**
     * Parse the coordinates and the query name (if there's any) from a geo-URI.
     *
     * @param dataString the URI.
     * @return a Location with the parsed coordinates or null if the URI can't be parsed.
     */
    fun parseGeoUri(dataString: String?): Location? {
        // At least one character must follow "geo:".
        if (dataString != null && dataString.startsWith("geo:") && dataString.trim().length >= 5) {
            val data = dataString.substring(4)
            val queryPart = data.indexOf("?")
            // Example: "geo:47.1,11.4?q=Home" gives coords "47.1" and "11.4?q=Home". The '?' is
            // then cut from the second one.
            val coords = Regex(",").split(data, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (coords.size < 2) return null
            val lat = coords[0]
            val lon = if (queryPart == -1) coords[1] else coords[1].substringBefore('?')

            @Suppress("LocalVariableName") val lat_d = lat.toDouble()
            @Suppress("LocalVariableName") val lon_d = lon.toDouble()
            var qname: String? = null
            if (queryPart != -1) {
                val query = data.substring(queryPart + 1)
                val qp = query.indexOf("q=")
                if (qp != -1)
                    // Everything after "q=" is taken as is, without URL-decoding, including any
                    // later parameters.
                    qname = query.substring(qp + 2)
            }
            val loc = Location("geo")
            loc.latitude = lat_d
            loc.longitude = lon_d
            // The "qname" extra is only set for a non-blank query name.
            if (qname != null && qname.isNotBlank()) {
                loc.extras = Bundle()
                loc.extras?.putString("qname", qname)
            }

            return loc
        }
        return null
    }

    /**
     * Handle the opening of an URI pointing to a file.
     *
     * @param ctx the context as [[Context]].
     * @param uri the URI.
     */
    fun openFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "file/*")
        // NEW_TASK lets this start from a non-Activity context. The read grant lets the viewer
        // open the URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
            AppLog.e(e)
        }
    }

    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"

        ctx.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Handle the sharing of an URI pointing to a file.
     *
     * @param ctx the context as [[Context]].
     * @param uri the URI of the file.
     * @param chooserTitle the chooser title.
     */
    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        shareFileWithText(ctx, uri, chooserTitle, null, null, MimeTypes.getMimeTypeForUri(ctx, uri))
    }

    /**
     * Handle the sharing of an URI pointing to a file.
     *
     * @param ctx the context as [[Context]].
     * @param uri the URI of the file.
     * @param chooserTitle the optional chooser title.
     * @param subject a string representing the subject (e.g. to be used in a mail subject)
     * @param text additional text to share
     * @param mimeType the mime type of the file.
     */
    fun shareFileWithText(ctx: Context, uri: Uri, chooserTitle: String?, subject: String?, text: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = mimeType
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            text?.let { putExtra(Intent.EXTRA_TEXT, text) }
            // Sets data and type together, since setting one alone through the setter clears the
            // other.
            setDataAndType(uri, mimeType)
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        try {
            // A null chooserTitle gives the system default title. The grant is repeated on the
            // chooser intent so the read permission reaches the app picked from it.
            ctx.startActivity(Intent.createChooser(intent, chooserTitle).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.getMessageOrDefault(), Toast.LENGTH_SHORT).show()
            AppLog.e(e)
        }
    }

    /**
     * A set of supported formats.
     */
    enum class ExportFormat {
        /**
         * TCX has no branch in getExtension or getFormatName, so both throw
         * IllegalArgumentException for it, and getFormatFromUri never returns it.
         */
        GPX, KML, KMZ, TCX, TEXT, CSV, JSON, MIBEREN_SYNC_JSON, MIBEREN_WAYPOINT, PDF
    }
}
