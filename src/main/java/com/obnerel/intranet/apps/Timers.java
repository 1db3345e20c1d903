package com.obnerel.intranet.apps;

import java.util.ArrayList;
import java.util.List;

/**
 * Timers, pure math.
 *
 * <p>Stopwatch (laps) and countdown (preset length, done flag). Ticks are injected millis; the
 * lap list is capped.
 */
public final class Timers {
    private Timers() {}

    /** h:mm:ss or mm:ss (with hundredths on request); negative time clamps to zero. */
    public static String format(long ms, boolean hundredths) {
        // Hours are uncapped, and minutes wrap at 60 only when hours show. 3_725_340 gives
        // "1:02:05", or "1:02:05.34" with hundredths, which truncate rather than round.
        long t = Math.max(0L, ms);
        long h = t / 3_600_000L;
        long m = (t / 60_000L) % 60L;
        long s = (t / 1_000L) % 60L;
        String out = h > 0 ? "%d:%02d:%02d".formatted(h, m, s) : "%02d:%02d".formatted(m, s);
        return hundredths ? out + ".%02d".formatted((t / 10L) % 100L) : out;
    }

    /** A stopwatch: start/stop, lap (capped), reset. Numbers every lap for the list. */
    public static final class Stopwatch {
        public static final int MAX_LAPS = 99;
        public record Lap(int number, long time, long total) {}

        private long startedAt, stored;
        private boolean running;
        private final List<Lap> laps = new ArrayList<>();
        private int lapCount;

        public boolean running() {
            return running;
        }

        /** Total elapsed at {@code now}. */
        public long elapsed(long now) {
            // stored carries time over from earlier runs. A clock that goes backwards adds zero
            // rather than a negative span.
            return stored + (running ? Math.max(0L, now - startedAt) : 0L);
        }

        public void start(long now) {
            // Starting a watch that is already running keeps its original start mark.
            if (!running) {
                running = true;
                startedAt = now;
            }
        }

        public void stop(long now) {
            if (running) {
                stored = elapsed(now);
                running = false;
            }
        }

        public void toggle(long now) {
            if (running) stop(now);
            else start(now);
        }

        /** Record a lap split (needs a running watch); oldest drop past the cap. */
        public void lap(long now) {
            if (!running) return;
            long total = elapsed(now);
            // laps is newest first, so index 0 is the previous lap and the split is the time since
            // it.
            long before = laps.isEmpty() ? 0L : laps.get(0).total();
            // lapCount keeps counting past the cap, so after 100 laps the list holds numbers 2 to
            // 100 and no number is reused.
            laps.add(0, new Lap(++lapCount, total - before, total));
            if (laps.size() > MAX_LAPS) laps.remove(laps.size() - 1);
        }

        public void reset() {
            running = false;
            stored = 0L;
            laps.clear();
            lapCount = 0;
        }

        /** Newest lap first. */
        public List<Lap> laps() {
            return List.copyOf(laps);
        }
    }

    /** A countdown: preset length, start/pause/reset, a done flag, stop-at-zero. */
    public static final class Countdown {
        public static final long MAX = 36_000_000L;   // 10 hours

        /**
         * left is initialised from duration, so duration must stay declared first.
         */
        private long duration = 300_000L;    // default 5 minutes
        private long left = duration;
        private long endsAt;
        private boolean running, done;

        public long duration() {
            return duration;
        }

        public boolean running() {
            return running;
        }

        public boolean done() {
            return done;
        }

        /**
         * While running, endsAt decides and left is stale. left is read only while paused.
         */
        public long left(long now) {
            return running ? Math.max(0L, endsAt - now) : left;
        }

        /** 0..1 elapsed fraction. */
        public float progress(long now) {
            // A zero preset counts as finished instead of dividing by zero. 75_000 left of 300_000
            // gives 0.75.
            return duration <= 0L ? 1f : 1f - (float) left(now) / duration;
        }

        /** Set the preset length (paused, full). */
        public void set(long ms) {
            if (running) return;
            duration = Math.max(0L, Math.min(MAX, ms));
            left = duration;
            done = false;
        }

        /** Add time: while running or paused mid-run, to the time left; otherwise to the preset. */
        public void add(long ms, long now) {
            if (running) {
                // An add never leaves under one second while running. duration grows along with
                // it, so progress stays within 0..1.
                long l = Math.max(1000L, Math.min(MAX, left(now) + ms));
                endsAt = now + l;
                duration = Math.max(duration, l);
            } else if (!done && left > 0L && left < duration) {
                left = Math.max(1000L, Math.min(MAX, left + ms));
                duration = Math.max(duration, left);
            } else {
                set(duration + ms);
            }
        }

        public void start(long now) {
            if (running) return;
            // A finished or emptied countdown restarts from the full preset.
            if (done || left <= 0L) {
                left = duration;
                done = false;
            }
            if (left <= 0L) return;           // 00:00 presets do nothing
            running = true;
            endsAt = now + left;
        }

        public void pause(long now) {
            if (running) {
                left = left(now);
                running = false;
            }
        }

        public void toggle(long now) {
            if (running) pause(now);
            else start(now);
        }

        public void reset() {
            running = false;
            left = duration;
            done = false;
        }

        /** True exactly on the tick the countdown hits zero. */
        public boolean update(long now) {
            // This must be polled. It clears running, so it returns true only once per run.
            if (running && now >= endsAt) {
                running = false;
                left = 0L;
                done = true;
                return true;
            }
            return false;
        }
    }
}
