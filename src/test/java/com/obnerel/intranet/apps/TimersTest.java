/*
 * Checks Timers' stopwatch, countdown and time format, passing each current time in as
 * milliseconds so no test depends on a real clock. The timers keep only start marks and
 * accumulated totals between calls, so every result follows from the sequence of times given.
 */
package com.obnerel.intranet.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Stopwatch and countdown as ClockApp and ClockState drive them, with injected millis. */
class TimersTest {
    @Test
    void stopwatchCarriesTimeOverRunsAndSplitsEachLapFromThePrevious() {
        Timers.Stopwatch sw = new Timers.Stopwatch();
        // Running from 1000, the laps at 3000 and 3500 have splits of 2000 and 500, and the lap at
        // 6000 counts from 3500: split 2500, total 5000.
        sw.start(1_000);
        sw.lap(3_000);
        sw.lap(3_500);
        sw.start(3_600); // already running: the start mark stays
        sw.lap(6_000);
        // Splits are what ClockApp marks fastest (500) and slowest (2500).
        assertEquals(List.of(new Timers.Stopwatch.Lap(3, 2_500, 5_000), new Timers.Stopwatch.Lap(2, 500, 2_500),
                new Timers.Stopwatch.Lap(1, 2_000, 2_000)), sw.laps());
        // Toggling at 7000 stops the stopwatch with 6000 elapsed; a lap taken while stopped is not
        // recorded, and elapsed no longer grows.
        sw.toggle(7_000);
        assertFalse(sw.running());
        sw.lap(8_000);
        assertEquals(3, sw.laps().size());
        assertEquals(6_000, sw.elapsed(99_000));
        // Restarting at 10000 counts on from there: 6000 + 500 at 10500.
        sw.toggle(10_000);
        assertEquals(6_500, sw.elapsed(10_500));
        assertEquals(6_000, sw.elapsed(9_000)); // a clock going back adds nothing
    }

    @Test
    void lapsKeepTheNewestNinetyNineWithoutReusingNumbersUntilReset() {
        Timers.Stopwatch sw = new Timers.Stopwatch();
        sw.start(0);
        // 100 laps at 10 ms steps leave MAX_LAPS, newest first, and dropping lap 1 does not
        // renumber the rest.
        for (int i = 1; i <= 100; i++) sw.lap(i * 10L);
        List<Timers.Stopwatch.Lap> laps = sw.laps();
        assertEquals(Timers.Stopwatch.MAX_LAPS, laps.size());
        assertEquals(100, laps.get(0).number());
        assertEquals(2, laps.get(98).number());
        // reset clears laps, elapsed time and lap numbers, so the next lap is 1 again, with split
        // and total both 400.
        sw.reset();
        assertTrue(sw.laps().isEmpty());
        assertEquals(0, sw.elapsed(5_000));
        sw.start(5_000);
        sw.lap(5_400);
        assertEquals(new Timers.Stopwatch.Lap(1, 400, 400), sw.laps().get(0));
    }

    @Test
    void countdownIsDoneOnceAtZeroAndThenRestartsFromItsPreset() {
        Timers.Countdown cd = new Timers.Countdown();
        cd.set(10_000);
        cd.start(0);
        // At 9999 one millisecond remains, so update is false; progress is the share used, 2500 of
        // 10000.
        assertFalse(cd.update(9_999));
        assertEquals(7_500, cd.left(2_500));
        assertEquals(0.25f, cd.progress(2_500));
        cd.set(1); // ignored while running
        assertEquals(10_000, cd.duration());
        // update returns true once, on reaching zero; later calls return false while done stays
        // set.
        assertTrue(cd.update(10_000));
        assertFalse(cd.update(10_001));
        assertTrue(cd.done());
        assertEquals(0, cd.left(10_001));
        // Toggling a finished countdown restarts it from the full 10000 preset.
        cd.toggle(20_000);
        assertFalse(cd.done());
        assertEquals(10_000, cd.left(20_000));
        // Paused after 4000 ms of running, 6000 stays left whatever time is asked.
        cd.pause(24_000);
        assertEquals(6_000, cd.left(99_000));
        cd.reset();
        assertEquals(10_000, cd.left(99_000));
    }

    @Test
    void presetsClampToZeroAndTenHoursAndAnEmptyOneNeverRuns() {
        Timers.Countdown cd = new Timers.Countdown();
        // Presets clamp to the range 0 to MAX; a zero preset reports progress 1 and will not
        // start, so update stays false.
        cd.set(Timers.Countdown.MAX + 1);
        assertEquals(Timers.Countdown.MAX, cd.duration());
        cd.set(-5);
        assertEquals(0, cd.duration());
        assertEquals(1f, cd.progress(0));
        cd.start(0);
        assertFalse(cd.running());
        assertFalse(cd.update(1));
    }

    @Test
    void addGrowsTheTimeLeftMidRunAndThePresetOtherwise() {
        Timers.Countdown cd = new Timers.Countdown();
        cd.set(60_000);
        cd.add(30_000, 0); // untouched: the preset grows
        assertEquals(90_000, cd.duration());
        cd.start(0);
        // At 10000 ms into a 90000 run, 80000 is left, and taking 89500 would overshoot, so 1000
        // remains.
        cd.add(-89_500, 10_000); // never below one second while running
        assertEquals(1_000, cd.left(10_000));
        // Adding past the limit caps the time left at MAX and raises the duration with it.
        cd.add(Timers.Countdown.MAX, 10_000);
        assertEquals(Timers.Countdown.MAX, cd.left(10_000));
        assertEquals(Timers.Countdown.MAX, cd.duration());
        // Pausing at 20000, 10000 ms after the time left reached MAX, leaves MAX-10000; adding
        // 5000 gives MAX-5000, and a huge subtraction stops at 1000.
        cd.pause(20_000);
        cd.add(5_000, 20_000); // paused mid-run: the time left grows
        assertEquals(Timers.Countdown.MAX - 5_000, cd.left(0));
        cd.add(-Timers.Countdown.MAX, 20_000);
        assertEquals(1_000, cd.left(0));
        assertTrue(cd.progress(0) >= 0f && cd.progress(0) <= 1f);
    }

    @Test
    void formatShowsHoursOnlyWhenThereAreAnyAndTruncatesHundredths() {
        // 3725340 ms is 1 h 2 min 5.34 s; hours show only when nonzero, hundredths are cut rather
        // than rounded (3599999 gives 59:59.99), and negative input shows as zero.
        assertEquals("1:02:05", Timers.format(3_725_340, false));
        assertEquals("1:02:05.34", Timers.format(3_725_340, true));
        assertEquals("59:59.99", Timers.format(3_599_999, true));
        assertEquals("00:00.00", Timers.format(-5, true));
    }
}
