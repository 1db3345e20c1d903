/*
 * Checks MonthGrid's layout: days returns 42 dates, six weeks of seven, starting on the given
 * first weekday on or before the 1st, so leading and trailing cells come from the neighbouring
 * months. weekdays gives the header order from that same start, and moonPhase maps a day count to
 * an index into MOON, an eight-step cycle beginning at full.
 */
package com.obnerel.intranet.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The month grid and moon as CalendarApp asks for them (week start from the locale). */
class MonthGridTest {
    @Test
    void gridStartsOnTheLocalesFirstWeekdayWithTheNeighboursDays() {
        // January 2026 starts on a Thursday.
        DayOfWeek us = WeekFields.of(Locale.US).getFirstDayOfWeek();
        DayOfWeek de = WeekFields.of(Locale.GERMANY).getFirstDayOfWeek();
        // With a Thursday 1st, a Sunday start backs up four days and a Monday start three; the
        // last cell, index 41, is 41 days after the first.
        List<LocalDate> sunday = MonthGrid.days(YearMonth.of(2026, 1), us);
        List<LocalDate> monday = MonthGrid.days(YearMonth.of(2026, 1), de);
        assertEquals(LocalDate.of(2025, 12, 28), sunday.get(0));
        assertEquals(LocalDate.of(2026, 2, 7), sunday.get(41));
        assertEquals(LocalDate.of(2025, 12, 29), monday.get(0));
        assertEquals(42, monday.size());
        assertEquals(List.of(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY), MonthGrid.weekdays(us));
        // For a Monday start, Sunday is the last of the seven headers.
        assertEquals(DayOfWeek.SUNDAY, MonthGrid.weekdays(de).get(6));
    }

    @Test
    void aMonthOnTheWeekStartHasNoLeadingDaysAndOneJustAfterItGoesBackSix() {
        // February 2026 starts on a Sunday.
        assertEquals(LocalDate.of(2026, 2, 1), MonthGrid.days(YearMonth.of(2026, 2), DayOfWeek.SUNDAY).get(0));
        assertEquals(LocalDate.of(2026, 1, 26), MonthGrid.days(YearMonth.of(2026, 2), DayOfWeek.MONDAY).get(0));
        // August 2026 (Saturday the 1st, 31 days) spreads over six Monday weeks and still ends inside.
        List<LocalDate> august = MonthGrid.days(YearMonth.of(2026, 8), DayOfWeek.MONDAY);
        // With a Monday start, a Saturday 1st sits at index 5 and the 31st at index 35, so the
        // month still fits inside the 42 cells.
        assertEquals(LocalDate.of(2026, 8, 1), august.get(5));
        assertEquals(LocalDate.of(2026, 8, 31), august.get(35));
    }

    @Test
    void moonRunsEightPhasesFromFullAndWrapsNegativeDays() {
        // Phase 0 is full and 4 is new, and the cycle repeats every 8 days.
        assertEquals("full", MonthGrid.MOON[MonthGrid.moonPhase(0)]);
        assertEquals("new", MonthGrid.MOON[MonthGrid.moonPhase(4)]);
        assertEquals("full", MonthGrid.MOON[MonthGrid.moonPhase(8)]);
        // Negative counts wrap instead of giving a negative index: -1 gives the phase just before
        // full.
        assertEquals("waxing_gibbous", MonthGrid.MOON[MonthGrid.moonPhase(-1)]);
        // A day count in the trillions still lands on the same phase as 3, so long values do not
        // break the cycle.
        assertEquals(MonthGrid.moonPhase(3), MonthGrid.moonPhase(8L * 1_000_000_000_000L + 3));
    }
}
