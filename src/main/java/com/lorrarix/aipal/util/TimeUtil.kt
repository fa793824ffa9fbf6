/*
 * Formats a Unix time given in seconds as a date string by replacing year, month and day
 * placeholders in a pattern, using the default calendar and time zone.
 */
package com.lorrarix.aipal.util

import java.util.Calendar

object TimeUtil {
    const val FORMAT_YEAR = "%YEAR%"
    const val FORMAT_MONTH = "%MONTH%"
    const val FORMAT_DAY = "%DAY%"

    @JvmStatic
    fun getTime(time: Long, format: String): String {
        val calendar = Calendar.getInstance()
        // time is given in seconds
        val timeInMillis = time * 1000
        calendar.timeInMillis = timeInMillis
        val year = calendar[Calendar.YEAR]
        // Calendar months are zero-based, so January becomes 1; values are not zero-padded.
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]
        return format.replace(FORMAT_YEAR, year.toString())
                .replace(FORMAT_MONTH, month.toString())
                .replace(FORMAT_DAY, day.toString())
    }

    @JvmStatic
    fun getTime(time: Long): String {
        // Zero or negative times give an empty string instead of a formatted epoch date.
        if (time <= 0) {
            return ""
        }
        return getTime(time, "$FORMAT_YEAR.$FORMAT_MONTH.$FORMAT_DAY")
    }
}
