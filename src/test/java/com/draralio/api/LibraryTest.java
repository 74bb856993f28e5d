/*
 * Checks, without Robolectric, the Day calendar value and the time window of Filter. Months are
 * zero-based as in java.util.Calendar, so Day(31, 0, 2023) is 31 January 2023.
 */
package com.draralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draralio.api.kotlin.Day;

import java.util.Calendar;

import org.junit.Test;

/** J24 parts that need no Android: Day and Filter.setTime. */
public class LibraryTest {

    @Test
    public void dayStepsAcrossMonthYearAndLeapFebruaryAndCompares() {
        // Stepping past a month's last day rolls into the next month or year; 2024 is a leap year,
        // so 28 February goes to the 29th, while in 2023 it goes to 1 March.
        assertEquals(new Day(1, 1, 2023), new Day(31, 0, 2023).getNext());
        assertEquals(new Day(1, 0, 2024), new Day(31, 11, 2023).getNext());
        assertEquals(new Day(29, 1, 2024), new Day(28, 1, 2024).getNext());
        assertEquals(new Day(1, 2, 2023), new Day(28, 1, 2023).getNext());
        assertEquals(new Day(29, 1, 2024), new Day(1, 2, 2024).getPrev());
        assertEquals(new Day(28, 1, 2023), new Day(1, 2, 2023).getPrev());
        assertEquals(new Day(31, 11, 2023), new Day(1, 0, 2024).getPrev());
        assertEquals(new Day(14, 5, 2024), new Day(15, 5, 2024).getPrev());
        // getDayOfWeek returns Calendar constants; 1 January 2024 was a Monday.
        assertEquals(Calendar.MONDAY, new Day(1, 0, 2024).getDayOfWeek());
        assertEquals(Calendar.THURSDAY, new Day(29, 1, 2024).getDayOfWeek());
        Day d = new Day(15, 5, 2024);
        // compareTo is chronological: a later year wins even with an earlier month, and a later
        // month wins even with an earlier day.
        assertTrue(d.compareTo(new Day(1, 0, 2025)) < 0);
        assertTrue(d.compareTo(new Day(30, 4, 2024)) > 0);
        assertTrue(d.compareTo(new Day(16, 5, 2024)) < 0);
        assertEquals(0, d.compareTo(new Day(15, 5, 2024)));
    }

    @Test
    public void filterSetTimeGivesTodayLastWeekOrNoLimit() {
        // Today's local midnight; index 0 must give this instant, within a second.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Filter.setTime(0);
        long today = Filter.getTime();
        assertTrue(today - c.getTimeInMillis() >= 0 && today - c.getTimeInMillis() < 1000);
        Filter.setTime(1);
        long week = Filter.getTime();
        // Index 1 starts six days (6 × 86,400,000 ms) before today's midnight, so the window spans
        // seven days including today; the 999 ms delta absorbs clock movement between the reads.
        assertEquals(today - 6 * 86400000L, week, 999);
        // Index 7 is kept and returned by getTimeIndex, but the time keeps the last-week value set
        // before.
        Filter.setTime(7);
        assertEquals(7, Filter.getTimeIndex());
        assertEquals(week, Filter.getTime());
        // Index 2 gives -1, which the test name calls no limit.
        Filter.setTime(2);
        assertEquals(-1, Filter.getTime());
    }
}
