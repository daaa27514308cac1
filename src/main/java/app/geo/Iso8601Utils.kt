package app.geo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class Iso8601Utils {
    companion object {

        /**
         * ISO-8601 compatible time with the UTC pattern.
         */
        val UTC_FORMAT: SimpleDateFormat

        private val FRACTION_PATTERN: Pattern

        init {
            // The pattern's 'Z' is literal text, not an offset, so the zone is set to UTC
            // explicitly. Locale.US keeps the digits ASCII on any device. This one instance is
            // shared by formatting and parsing.
            UTC_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            UTC_FORMAT.timeZone = TimeZone.getTimeZone("UTC")

            FRACTION_PATTERN = Pattern.compile("\\.[0-9]+[zZ]{1}")
        }

        /**
         * Formats a time value as UTC timestamp
         *
         * @param ts The timestamp in millis.
         * @return The formatted timestamp to UTC pattern 'yyyy-MM-dd'T'HH:mm:ss'Z''.
         */
        fun formatUtc(ts: Long): String {
            return UTC_FORMAT.format(Date(ts))
        }

        /**
         * Parses a time or datetime value from a ISO-8601 compatible string
         */
        @Throws(ParseException::class)
        fun parseIso8601(iso8601: String): Date {
            var input = iso8601

            // Drop fractional seconds before the trailing 'Z', the UTC format cannot parse them.
            if (iso8601.indexOf('.') != -1) {
                val matcher = FRACTION_PATTERN.matcher(iso8601)
                if (matcher.find()) {
                    val s = iso8601.substring(0, matcher.start())
                    // end() - 1 keeps the trailing zone letter, so "12:30:05.123Z" becomes
                    // "12:30:05Z".
                    val e = iso8601.substring(matcher.end() - 1)
                    input = s + e
                }
            }
            return UTC_FORMAT.parse(input)
        }
    }

    private val gmtZone = TimeZone.getTimeZone("GMT")

    /**
     * Parses a UTC timestamp and calculates a [Long] value which holds time since epoche in millis
     */
    fun parseUtcTime(utc: String): Long? {
        // Expects at least "hhmmss". Non-digit characters make toInt throw NumberFormatException.
        if (utc.length < 6) return null

        val c = Calendar.getInstance(gmtZone)
        val hh = utc.substring(0, 2)
        val mm = utc.substring(2, 4)
        val ss = utc.substring(4, 6)

        // The date comes from the current GMT day. Milliseconds are cleared after Calendar.set.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hh.toInt(), mm.toInt(), ss.toInt())
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
