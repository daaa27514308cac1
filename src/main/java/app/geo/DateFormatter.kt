/*
 * Formats and parses epoch-millisecond timestamps as text. Instances use the device's date and
 * time formats taken from the given Context, and share one mutable Date between calls, so calls on
 * one instance must not overlap across threads. The companion offers locale-default and
 * fixed-pattern forms that need no Context.
 */
package app.geo

import android.content.Context
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateFormatter(ctx: Context) {

    private val timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val dateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    /**
     * Reused by formatDate and formatTime, which each overwrite its time before formatting, so no
     * Date is allocated per call.
     */
    private val dateReuse = Date()

    fun formatDate(date: Long): String {
        dateReuse.time = date
        return dateFormat.format(dateReuse)
    }

    fun formatTime(date: Long): String {
        dateReuse.time = date
        return timeFormat.format(dateReuse)
    }

    fun parseDate(dateString: String): Long {
        // Throws ParseException when the text does not match the context's date format.
        return dateFormat.parse(dateString).time
    }

    companion object {
        /**
         * Medium date with short time, shared by format, formatCurrentDateTime and
         * formatDateTimeOf.
         */
        private val dateTimeFormat =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        /*
         * Forms callers use without a Context: the default locale's short date and time formats.
         */
        fun formatDate(date: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(date))

        fun formatTime(date: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(date))

        fun format(date: Long): String = formatDateTime(date)

        fun formatCurrentDateTime(): String = formatDateTime(System.currentTimeMillis())

        /** Now, as a timestamp that is safe in file and item names (yyyyMMdd-HHmm). */
        fun formatNow(): String = fileNameTimestamp()

        fun formatDateTime(date: Long): String {
            return formatDateTimeOf(Date(date))
        }

        fun formatDateTimeOf(date: Date): String {
            return dateTimeFormat.format(date)
        }

        fun nowTimestamp(): String {
            return formatTimestamp(System.currentTimeMillis())
        }

        fun formatTimestamp(ts: Long): String {
            // A new SimpleDateFormat on each call, using the default locale and time zone, a
            // 24-hour clock and seconds.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            return sdf.format(Date(ts))
        }

        fun fileNameTimestamp(): String {
            val twoPlaceFormat: NumberFormat = DecimalFormat("00")
            val now = Calendar.getInstance()
            // Calendar.MONTH counts from 0, so January becomes 1 and is padded to "01".
            val month = now[Calendar.MONTH] + 1
            // Joins the year with a two-digit month, day, hour and minute, so hour 9 and minute 5
            // end the text with "-0905".
            return now[Calendar.YEAR].toString() + twoPlaceFormat.format(month) +
                    twoPlaceFormat.format(now[Calendar.DAY_OF_MONTH]) +
                    "-" + twoPlaceFormat.format(now[Calendar.HOUR_OF_DAY]) + twoPlaceFormat.format(now[Calendar.MINUTE])
        }
    }
}
