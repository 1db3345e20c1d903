/*
 * Checks WeatherModel's forecast functions as pure functions of a seed and the current conditions.
 * The same inputs must give the same hours, days and wind, and a forecast started later must line
 * up with one started earlier. Every draw must stay inside its bounds over a thousand seeds, and a
 * wet sky must carry into the next hours and into today. The current-sky, temperature, humidity
 * and feels-like helpers must give fixed results. The tests share nothing but the SEED constant.
 */
package com.obnerel.intranet.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.obnerel.intranet.apps.WeatherModel.Day;
import com.obnerel.intranet.apps.WeatherModel.Hour;
import com.obnerel.intranet.apps.WeatherModel.Sky;

import org.junit.jupiter.api.Test;

/** The forecast as WeatherApp asks for it: 8 hours and 5 days from the seed WeatherNow builds. */
class WeatherModelTest {
    /**
     * Combines the hash codes of a biome id and a dimension id; the 31L makes the product a long,
     * so it cannot wrap at int range before the second hash is added.
     */
    private static final long SEED = "minecraft:plains".hashCode() * 31L + "minecraft:overworld".hashCode();

    @Test
    void theSameSeedForecastsTheSameAndAnHourOrDayKeepsItsDrawAsTheStartMoves() {
        // Two calls with identical arguments must return equal lists, so the model draws from its
        // arguments alone.
        assertEquals(WeatherModel.hours(SEED, 20, true, false, Sky.SUNNY, 10, 3, 8),
                WeatherModel.hours(SEED, 20, true, false, Sky.SUNNY, 10, 3, 8));
        // From 22:00 on day 3, and from 00:00 on day 4: the shared hours, 01:00 to 06:00, are the same.
        List<Hour> from22 = WeatherModel.hours(SEED, 20, true, false, Sky.CLEAR, 22, 3, 8);
        // The temperature passed in is the 22:00 reading, so the 00:00 start moves it by daily(0)
        // minus daily(22) to describe the same underlying day.
        List<Hour> from0 = WeatherModel.hours(SEED, 20 + WeatherModel.daily(0) - WeatherModel.daily(22),
                true, false, Sky.CLEAR, 0, 4, 6);
        // The first entry is the hour after the start, so from22 runs 23:00 to 06:00; dropping two
        // entries leaves 01:00 to 06:00, the six hours from0 holds.
        assertEquals(from22.subList(2, 8), from0);
        List<Day> days = WeatherModel.days(SEED, 20, true, false, Sky.SUNNY, 3, 5);
        Day tomorrow = days.get(1);
        // Tomorrow seen from day 3 must equal today seen from day 4 in every field but the first,
        // which counts days from the start: 1 there, 0 here.
        assertEquals(new Day(0, tomorrow.low(), tomorrow.high(), tomorrow.sky(), tomorrow.rain()),
                WeatherModel.days(SEED, 20, true, false, Sky.SUNNY, 4, 5).get(0));
        // The wind draw holds over the day: 09:00 and 11:00 of day 3 give the same speed.
        assertEquals(WeatherModel.wind(SEED, 3, 9, Sky.CLOUDY), WeatherModel.wind(SEED, 3, 11, Sky.CLOUDY));
        Set<List<Day>> forecasts = new HashSet<>();
        for (long seed = 0; seed < 20; seed++) forecasts.add(WeatherModel.days(seed, 20, true, false, Sky.SUNNY, 3, 5));
        // The HashSet drops equal forecasts, so more than ten survivors out of twenty seeds means
        // the seed really steers the draw.
        assertTrue(forecasts.size() > 10, "seeds barely change the forecast");
    }

    @Test
    void drawsStayInTheirPromisedBoundsOverManySeeds() {
        Set<Sky> seen = new HashSet<>();
        for (long seed = -500; seed < 500; seed++) {
            // Multiplying the counter spreads the thousand seeds far apart, negatives included,
            // rather than testing close neighbours.
            long s = seed * 0x5DEECE66DL;
            for (Hour h : WeatherModel.hours(s, 20, true, false, Sky.CLEAR, 0, seed, 24)) {
                seen.add(h.sky());
                assertTrue(h.rain() >= 0 && h.rain() <= 99);
                // Rain chance sits on its sky's side of a gap: wet skies at 60 or more, dry skies
                // under 40, and nothing in between.
                assertTrue(h.sky().wet() ? h.rain() >= 60 : h.rain() < 40, h.toString());
                // SUNNY may only appear in daytime hours and CLEAR only at night, as
                // WeatherModel.day decides for the hour.
                assertTrue(WeatherModel.day(h.hour()) ? h.sky() != Sky.CLEAR : h.sky() != Sky.SUNNY, h.toString());
            }
            for (Day d : WeatherModel.days(s, 20, true, false, Sky.CLEAR, seed, 5)) {
                // With a current 20 the day's range stays within 12 to 25, low strictly below
                // high, and a whole day never reads CLEAR.
                assertTrue(d.low() < d.high() && d.low() >= 12 && d.high() <= 25, d.toString());
                assertTrue(d.sky() != Sky.CLEAR, d.toString());
            }
            // With the first boolean false, every hour is dry and its rain chance is exactly 0.
            for (Hour h : WeatherModel.hours(s, 20, false, false, Sky.SUNNY, 0, seed, 24))
                assertTrue(!h.sky().wet() && h.rain() == 0, h.toString());
            // The only cold run here: at -5 a wet day may only be SNOW, and these skies also count
            // toward every Sky being seen.
            for (Day d : WeatherModel.days(s, -5, true, true, Sky.SUNNY, seed, 5)) {
                seen.add(d.sky());
                assertTrue(!d.sky().wet() || d.sky() == Sky.SNOW, d.toString());
            }
            int wind = WeatherModel.wind(s, seed, 12, Sky.CLOUDY);
            int storm = WeatherModel.wind(s, seed, 12, Sky.THUNDER);
            // THUNDER adds exactly 20 to the same day's wind, whose own range is 3 to 27.
            assertTrue(wind >= 3 && wind <= 27 && storm == wind + 20);
            int dir = WeatherModel.windDirection(s, seed);
            assertTrue(dir >= 0 && dir <= 7);
        }
        // Hours and cold days together must have produced every Sky value at least once.
        assertEquals(Set.of(Sky.values()), seen);
    }

    @Test
    void aWetSkyHoldsForTwoHoursAndTodayAndItsTemperatureIsUndone() {
        // 16 wet at 14:00 undoes to a dry 20 minus the +3 of 14:00: 17 before each hour's own offset.
        List<Hour> hours = WeatherModel.hours(SEED, 16, true, false, Sky.RAIN, 14, 7, 3);
        // The first entry is 15:00, still RAIN, its temperature the undone 17 moved by 15:00's own
        // daily offset and a further 4 down.
        assertEquals(new Hour(15, 17 + WeatherModel.daily(15) - 4, Sky.RAIN, hours.get(0).rain()), hours.get(0));
        assertTrue(hours.get(0).rain() >= 60);
        for (long seed = 0; seed < 20; seed++)
            assertEquals(Sky.RAIN, WeatherModel.hours(seed, 16, true, false, Sky.RAIN, 14, 7, 2).get(1).sky());
        Day today = WeatherModel.days(SEED, 16, true, false, Sky.THUNDER, 7, 1).get(0);
        assertEquals(Sky.THUNDER, today.sky());
        // Today keeps the current THUNDER, and its range must reach down to 14 and up to 19, both
        // from the undone 17.
        assertTrue(today.low() <= 20 - 3 - 3 && today.high() >= 20 + 2 - 3, today.toString());
    }

    @Test
    void currentSkyTemperatureHumidityAndFeelsLikeFollowTheirRules() {
        assertEquals(Sky.SUNNY, WeatherModel.now(true, true, false, false, true));
        assertEquals(Sky.CLEAR, WeatherModel.now(false, false, true, false, false));
        assertEquals(Sky.SNOW, WeatherModel.now(true, true, true, true, false));
        assertEquals(Sky.THUNDER, WeatherModel.now(true, true, true, false, true));
        assertEquals(Sky.RAIN, WeatherModel.now(true, false, true, false, true));
        // The true flag takes 4 off the 20 that 0.8 gives, the same 16 the wet-sky test starts
        // from.
        assertEquals(20, WeatherModel.temperature(0.8f, false));
        assertEquals(16, WeatherModel.temperature(0.8f, true));
        assertEquals(List.of(3, -3, 0, 0), List.of(WeatherModel.daily(14), WeatherModel.daily(2),
                WeatherModel.daily(8), WeatherModel.daily(20)));
        // Daytime covers 06:00 and 18:00 but not 05:00, and the SUNSET hour itself already counts
        // as night.
        assertEquals(List.of(false, true, true, false), List.of(WeatherModel.day(5), WeatherModel.day(6),
                WeatherModel.day(18), WeatherModel.day(WeatherModel.SUNSET)));
        // At 0.5 a dry sky gives 55 and rain 80; the 1 with SNOW and the -1 with CLOUDY give the
        // highest and lowest readings tested, 100 and 20.
        assertEquals(55, WeatherModel.humidity(0.5f, Sky.CLEAR));
        assertEquals(80, WeatherModel.humidity(0.5f, Sky.RAIN));
        assertEquals(100, WeatherModel.humidity(1f, Sky.SNOW));
        assertEquals(20, WeatherModel.humidity(-1f, Sky.CLOUDY));
        // The extra arguments 40 and 90 leave 20 unchanged, so only the cold case (5 to 2) and the
        // hot case (30 to 33) are adjusted.
        assertEquals(2, WeatherModel.feelsLike(5, 24, 90));
        assertEquals(33, WeatherModel.feelsLike(30, 40, 85));
        assertEquals(20, WeatherModel.feelsLike(20, 40, 90));
    }
}
