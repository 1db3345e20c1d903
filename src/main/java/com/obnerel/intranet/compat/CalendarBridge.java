package com.obnerel.intranet.compat;

import com.obnerel.intranet.Intranet;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** The only compile reference to Tycoon Calendar. Optional: without the
 * mod the taskbar shows its own date instead, that is what
 * {@code today} returning {@code null} means. */
public final class CalendarBridge {

    private static final String MOD = "tycooncalendar";
    /** One broken compat call means one log line, not one per frame. */
    private static volatile boolean broken;

    private CalendarBridge() {
    }

    /** Tycoon Calendar's in-world date, {@code null} when the
     * mod is missing or unusable. */
    public static LocalDate today(Level level) {
        // The ModList check comes first so the Api class, and with it CalendarAPI, is never loaded
        // without the mod.
        if (broken || level == null || !ModList.get().isLoaded(MOD)) {
            return null;
        }
        try {
            return Api.today(level);
        } catch (Throwable t) {
            broken = true; // stays off after the first failure
            Intranet.LOGGER.warn("Intranet: Tycoon Calendar not usable, taskbar shows its own date", t);
            return null;
        }
    }

    /** Calendar API types only ever load here; {@code today} checks
     * {@code ModList} before touching this class. */
    private static final class Api {
        static LocalDate today(Level level) {
            return CalendarAPI.today(level);
        }
    }
}
