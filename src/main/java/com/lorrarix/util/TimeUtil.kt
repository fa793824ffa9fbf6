/*
 * Formats second-based timestamps as year, month and day text, and turns date strings or date
 * parts into millisecond times and weekday indexes. All of this uses Calendar and SimpleDateFormat
 * in the device's default time zone.
 */
package com.lorrarix.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object TimeUtil {
    const val FORMAT_YEAR = "%YEAR%"
    const val FORMAT_MONTH = "%MONTH%"
    const val FORMAT_DAY = "%DAY%"

    @JvmStatic
    fun getTime(time: Long, format: String): String? {
        val ca = Calendar.getInstance()
        // The input is in seconds; multiplying by 1000 gives the milliseconds Calendar expects.
        ca.timeInMillis = time * 1000
        val year = ca.get(Calendar.YEAR)
        // Calendar.MONTH runs from 0 to 11, so 1 is added. Parts are not zero-padded, so month 3
        // appears as 3, not 03.
        val month = ca.get(Calendar.MONTH) + 1
        val day = ca.get(Calendar.DAY_OF_MONTH)
        val str = format.replace(FORMAT_YEAR, year.toString())
                .replace(FORMAT_MONTH, month.toString())
                .replace(FORMAT_DAY, day.toString())
        return str
    }


    /**
     * @param time 秒
     */
    @JvmStatic
    fun getTime(time: Long): String? {
        // Zero or negative seconds give an empty string instead of formatted text.
        if (time <= 0) return ""
        return getTime(time, "$FORMAT_YEAR.$FORMAT_MONTH.$FORMAT_DAY")
    }

    /**
     * @return long time 毫秒
     */
    @Throws(ParseException::class)
    @JvmStatic
    fun getMillis(time: String, format: String): Long {
        // Parsing uses the default locale and time zone, and throws ParseException when the text
        // does not match format.
        return SimpleDateFormat(format).parse(time).time
    }

    @JvmStatic
    fun getDayOfWeek(year: String, month: String, day: String): Int{
        // Each part must be a decimal integer string, or toInt throws NumberFormatException.
        return getDayOfWeek(year.toInt(), month.toInt(), day.toInt())
    }

    /**
     * @param year 20xx
     * @param month 1-12
     * @param day 1-31
     * @return orderValue to set
     */
    @JvmStatic
    fun getDayOfWeek(year: Int, month: Int, day: Int): Int {
        val date = Calendar.getInstance()
        // Only year, month and day are set, so the time of day stays at the current time.
        // Calendar's lenient mode rolls overflow forward, so month 13 becomes January of the next
        // year.
        date[year, month - 1] = day
        val weekday = date.get(Calendar.DAY_OF_WEEK)
        // Maps Calendar's Sunday-first constants to a Monday-based index from 0 to 6. The -1
        // branch cannot be reached, because DAY_OF_WEEK is always 1 to 7.
        return when (weekday) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> -1
        }
    }

}
