/*
 * Counts the days of the month before the given date's month, working on a clone so the caller's
 * Calendar stays unchanged.
 */
package com.draralio.api;

import java.util.Calendar;

public class CalendarUtils {

    public static int getDaysInPreviousMonth(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
