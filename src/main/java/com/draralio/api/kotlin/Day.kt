/*
 * Represents a calendar date as a day of month, a zero-based Calendar month and a year, with
 * ordering and one-day stepping. The init block computes dayOfWeek from a fresh Calendar, and the
 * Calendar constructor then replaces it with that Calendar's own value. next and prev work out the
 * neighbouring date by hand and build a new Day through the primary constructor, so each result
 * gets its dayOfWeek computed again.
 */
package com.draralio.api.kotlin

import com.draralio.api.CalendarUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

data class Day(var day: Int, var month: Int, var year: Int) : Comparable<Day> {
    /**
     * Holds a Calendar.DAY_OF_WEEK value, where SUNDAY is 1; it is set only during construction
     * and does not follow later changes to day, month or year.
     */
    var dayOfWeek: Int

    constructor(calendar: Calendar) : this(
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.YEAR)
    ) {
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Compares year, then month, then day, and returns only -1, 0 or 1; dayOfWeek plays no part.
     */
    override fun compareTo(other: Day): Int {
        if (this.year > other.year) {
            return 1
        }
        if (this.year < other.year) {
            return -1
        }

        if (this.month > other.month) {
            return 1
        }
        if (this.month < other.month) {
            return -1
        }

        if (this.day > other.day) {
            return 1
        }
        return if (this.day < other.day) {
            -1
        } else 0
    }

    fun countDayOfWeek(): Int {
        // getInstance starts at the current moment, but set replaces only the date fields, so the
        // week day depends on this Day alone.
        val cal = Calendar.getInstance()
        cal.set(year, month, day)
        return cal.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Takes a Day and increments by one. Handles month end and year end.
     *
     * @return Day
     */
    val next: Day
        get() {
            val cal = Calendar.getInstance()
            cal.set(this.year, this.month, this.day)
            // Reads the length of this Day's own month, for example 29 for February in a leap
            // year.
            val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

            var newDay = this.day + 1
            var newMonth = this.month
            var newYear = this.year

            // Example: Day(31, Calendar.DECEMBER, y) gives 32 > 31, so the day resets to 1 and
            // month 12 passes DECEMBER (11), wrapping to JANUARY with year y + 1.
            if (newDay > daysInMonth) {
                newDay = 1
                newMonth++
                if (newMonth > Calendar.DECEMBER) {
                    newMonth = Calendar.JANUARY
                    newYear++
                }

            }

            return Day(newDay, newMonth, newYear)
        }

    /**
     * Takes a Day and decrements by one. Handles month backwards and year
     * backwards.
     *
     * @return Day
     */
    val prev: Day
        get() {
            val cal = Calendar.getInstance()
            cal.set(this.year, this.month, this.day)
            // This day count, taken from CalendarUtils, is used only when stepping back across a
            // month boundary.
            val daysInPreviousMonth = CalendarUtils.getDaysInPreviousMonth(cal)

            var newDay = this.day - 1
            var newMonth = this.month
            var newYear = this.year

            // Example: Day(1, Calendar.JANUARY, y) gives day 0, so the month becomes -1 and wraps
            // to DECEMBER, the year becomes y - 1 and the day takes the count read above.
            if (newDay < 1) {
                newDay = daysInPreviousMonth
                newMonth--
                if (newMonth < Calendar.JANUARY) {
                    newMonth = Calendar.DECEMBER
                    newYear--
                }
            }

            return Day(newDay, newMonth, newYear)
        }


    val stringDayOfWeek: String
        get() {
            // Pattern "E" gives the short week-day name in the default locale.
            val f = SimpleDateFormat("E")
            val cal = Calendar.getInstance()
            cal.set(this.year, this.month, this.day)
            val output = Date(cal.timeInMillis)
            return f.format(output)
        }

    /**
     * Runs during every primary construction, so each Day starts with a computed dayOfWeek; the
     * secondary constructor's body runs after this block.
     */
    init {
        dayOfWeek = countDayOfWeek()
    }
}
