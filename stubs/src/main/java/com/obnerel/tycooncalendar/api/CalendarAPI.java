// Stand-in for the Tycoon Calendar mod's com.obnerel.tycooncalendar.api.CalendarAPI (start date + the level's days).
package com.obnerel.tycooncalendar.api;

import java.time.LocalDate;

import net.minecraft.world.level.Level;

public final class CalendarAPI {
    private CalendarAPI() {
    }

    /** The system property tycooncalendar.start (ISO date, default 2026-01-01) plus a day per 24000 ticks. */
    public static LocalDate today(Level level) {
        LocalDate start = LocalDate.parse(System.getProperty("tycooncalendar.start", "2026-01-01"));
        return start.plusDays(Math.floorDiv(level.getDayTime(), 24000L));
    }
}
