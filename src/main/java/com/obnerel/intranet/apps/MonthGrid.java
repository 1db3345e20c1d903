package com.obnerel.intranet.apps;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared layout math for month grids: 6 rows of 7 days, rows from the chosen
 * week-start day.
 */
public final class MonthGrid {
    public static final int WEEKS = 6;

    /**
     * The eight moon phases, starting at the full moon; indexed by
     * {@link #moonPhase(long)}.
     */
    public static final String[] MOON = {
            "full", "waning_gibbous", "last_quarter", "waning_crescent",
            "new", "waxing_crescent", "first_quarter", "waxing_gibbous"};

    /** All days of the month as a full grid; leading/trailing days belong to the neighbors. */
    public static List<LocalDate> days(YearMonth month, DayOfWeek firstDay) {
        LocalDate first = month.atDay(1);
        // floorMod keeps the offset in 0..6: a month starting on a Wednesday, in a grid starting
        // on Monday, goes back 2 days.
        int back = Math.floorMod(first.getDayOfWeek().getValue() - firstDay.getValue(), 7);
        LocalDate start = first.minusDays(back);
        List<LocalDate> out = new ArrayList<>(WEEKS * 7);
        // Always 42 days, so even a month spread over six weeks fits.
        for (int i = 0; i < WEEKS * 7; i++) out.add(start.plusDays(i));
        return out;
    }

    /** The seven weekday headers, starting with the week's first day. */
    public static List<DayOfWeek> weekdays(DayOfWeek firstDay) {
        List<DayOfWeek> out = new ArrayList<>(7);
        // DayOfWeek.plus wraps around, so a grid starting on Sunday continues with Monday.
        for (int i = 0; i < 7; i++) out.add(firstDay.plus(i));
        return out;
    }

    /**
     * The moon phase of a day as an index into {@link #MOON}: day 0 is a full
     * moon and the cycle repeats every eight days.
     */
    public static int moonPhase(long day) {
        // floorMod also maps negative days into 0..7: day -1 gives 7, "waxing_gibbous".
        return (int) Math.floorMod(day, 8L);
    }

    private MonthGrid() {}
}
