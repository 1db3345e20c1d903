package com.obnerel.intranet.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Weather, pure math: the forecast derived deterministically from world state and time, so the
 * same conditions always forecast the same.
 *
 * <p>The only inputs are values the app already has — downfall, rain/snow capability, sky, and
 * the current temperature — plus clock numbers passed in. Draws come from a SplitMix64-mixed hash
 * of (seed, slot): nothing is stored. Hourly temperatures follow a fixed cosine keyed to the hour;
 * rain chance is a fixed function of the drawn sky and roll.
 */
public final class WeatherModel {
    private WeatherModel() {}

    /** Sky states; {@link #key} names the icon. */
    public enum Sky {
        SUNNY, CLEAR, CLOUDY, RAIN, SNOW, THUNDER;
        public String key() { return name().toLowerCase(Locale.ROOT); }
        public boolean wet() { return this == RAIN || this == SNOW || this == THUNDER; }
    }

    /**
     * day() uses SUNSET as its end, but its start is 6 rather than SUNRISE.
     */
    public static final int SUNRISE = 5, SUNSET = 19;

    /** One forecast hour: temperature, sky, rain chance in percent. */
    public record Hour(int hour, int temp, Sky sky, int rain) {}

    /** One forecast day. Offset 0 is today; temperatures are today's-temperature-relative. */
    public record Day(int offset, int low, int high, Sky sky, int rain) {}

    /** Today's temperature from the world's float temperature, times 20 plus 4. Wet weather knocks four degrees off. */
    public static int temperature(float baseTemperature, boolean wet) {
        // 0.8 gives round(16 + 4) = 20, or 16 when wet.
        return Math.round(baseTemperature * 20f + 4f) - (wet ? 4 : 0);
    }

    /** Daylit hour (06:00 up to 19:00) — sunny vs clear skies. */
    public static boolean day(int hour) { return hour >= 6 && hour < SUNSET; }

    /**
     * Right now's sky: rain only where it can rain, falling as snow in snowy places and as
     * thunder when thundering; otherwise sunny by day, clear by night.
     */
    public static Sky now(boolean raining, boolean thundering, boolean canRain, boolean snow, boolean day) {
        // Snow takes precedence over thunder, and nothing wet is reported where canRain is false.
        if (canRain && raining) {
            if (snow) return Sky.SNOW;
            return thundering ? Sky.THUNDER : Sky.RAIN;
        }
        return day ? Sky.SUNNY : Sky.CLEAR;
    }

    /** Ambient hour curve: three degrees cosine, +3 at 14:00, -3 at 02:00. */
    public static int daily(int hour) {
        // 14:00 gives 3, 02:00 gives -3, and 08:00 and 20:00 give 0.
        return (int) Math.round(3 * Math.cos(((hour - 14) / 24.0) * 2 * Math.PI));
    }

    /**
     * Next {@code count} hours after {@code hour}. Temperature = current (rain-adjusted) + ambient;
     * the next two hours hold the current sky when it is wet and are drawn otherwise.
     */
    public static List<Hour> hours(long seed, int temp, boolean canRain, boolean snow,
                                   Sky now, int hour, long day, int count) {
        // This undoes the wet penalty and the current hour's ambient offset so each forecast hour
        // can add its own. 16 wet at 14:00 gives 20 - 3 = 17.
        int base = (now.wet() ? temp + 4 : temp) - daily(hour);
        List<Hour> out = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            int h = (hour + i) % 24;
            // The slot is an absolute hour count, so a given hour gets the same draw whichever
            // hour the forecast starts from. Day 10, hour 23, i = 2 gives 11 * 24 + 1 = 265.
            int r = roll(seed, (day + (hour + i) / 24) * 24 + h);
            Sky sky = now.wet() && i <= 2 ? now : pick(r, canRain, snow, day(h));
            out.add(new Hour(h, base + daily(h) - (sky.wet() ? 4 : 0), sky, chance(sky, r, canRain)));
        }
        return out;
    }

    /**
     * Next {@code count} days (0 = today). Today keeps the current sky when it is wet. Lows and
     * highs are a small seeded spread around the dry temperature, wet days cooler.
     */
    public static List<Day> days(long seed, int temp, boolean canRain, boolean snow,
                                 Sky now, long day, int count) {
        int base = now.wet() ? temp + 4 : temp;
        List<Day> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Day slots are spaced apart from hour slots, and a calendar day keeps its roll as the
            // start day moves.
            int r = roll(seed, (day + i) * 1000003 + 7);
            Sky sky = (i == 0 && now.wet()) ? now : pick(r, canRain, snow, true);
            int wetness = sky.wet() ? 3 : 0;
            // High always exceeds low. A dry day with base 20 and r = 45 gives low 17 and high 23.
            int low = base - 3 - (r % 3) - wetness;
            int high = base + 2 + (r % 4) - wetness;
            out.add(new Day(i, low, high, sky, chance(sky, r, canRain)));
        }
        return out;
    }

    private static Sky pick(int r, boolean canRain, boolean snow, boolean day) {
        // From the 0..99 roll, thunder takes 0..3 and rain 4..15 (snow takes all of 0..15 in snowy
        // places). Cloudy runs up to 41, and clear or sunny is above that. Forecast snow never
        // thunders.
        if (canRain && r < 16) return snow ? Sky.SNOW : (r < 4 ? Sky.THUNDER : Sky.RAIN);
        if (r < 42) return Sky.CLOUDY;
        return day ? Sky.SUNNY : Sky.CLEAR;
    }

    /** Rain-chance percent: zero where it cannot rain, high for wet skies, low otherwise. */
    private static int chance(Sky sky, int r, boolean canRain) {
        if (!canRain) return 0;
        // Reusing the sky's roll ties the chance to the sky: wet 60..99, cloudy 10..39, otherwise
        // 0..9.
        if (sky.wet()) return 60 + (r % 40);
        if (sky == Sky.CLOUDY) return 10 + (r % 30);
        return r % 10;
    }

    /** Wind speed for a day, stable per three-hour block; thunder adds gusts. */
    public static int wind(long seed, long day, int hour, Sky sky) {
        // Values run 3..27, or 23..47 with thunder. hour / 3 gives eight blocks, and the day
        // factor of 31 keeps blocks of different days apart.
        return 3 + roll(seed, day * 31 + hour / 3) % 25 + (sky == Sky.THUNDER ? 20 : 0);
    }

    /** Wind-direction sector 0..7 — stable per day. */
    public static int windDirection(long seed, long day) {
        return roll(seed, day * 17 + 3) % 8;
    }

    /** Relative humidity percent: 20 to 90 with downfall; wet skies add 25, capped at 100. */
    public static int humidity(float downfall, Sky sky) {
        // Downfall is clamped to 0..1 first. 0.5 gives 55, or 80 when wet; downfall 1 when wet
        // would give 115 and is capped at 100.
        int h = Math.round(Math.max(0f, Math.min(1f, downfall)) * 70f) + 20;
        return Math.min(100, h + (sky.wet() ? 25 : 0));
    }

    /** "Feels like" temperature: cold hits harder with wind, heat with humidity. */
    public static int feelsLike(int temp, int wind, int humidity) {
        // Integer division applies: 5 degrees with wind 24 feels like 2, and 30 degrees at 85
        // percent humidity feels like 33.
        if (temp <= 10) return temp - wind / 8;
        if (temp >= 26) return temp + Math.max(0, humidity - 40) / 15;
        return temp;
    }

    /** Deterministic 0..99 draw from the (seed, slot) pair via a SplitMix64-style mix. */
    static int roll(long seed, long slot) {
        long z = seed * 0x9E3779B97F4A7C15L + slot * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // floorMod keeps the draw in 0..99 even when the mixed long is negative.
        return (int) Math.floorMod(z, 100L);
    }
}
