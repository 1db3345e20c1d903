package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.Timers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The timers, as client state that outlives the clock window. Nothing here serialises.
 *
 * <p>A finished timer rings a few times, unless it is silenced first; pausing, adjusting or
 * dismissing the timer silences it.
 */
public final class ClockState {

    /**
     * Static, so both timers keep running while the window is closed.
     */
    public static final Timers.Stopwatch STOPWATCH = new Timers.Stopwatch();
    public static final Timers.Countdown TIMER = new Timers.Countdown();

    private static final int RINGS = 5;
    private static int ringsLeft;
    private static long nextRing;

    private ClockState() {}

    /** Called every client tick; rings the timer and surfaces the expiry message in-game. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // On the tick the countdown reports finishing, the bell sequence restarts. nextRing = now
        // makes the first bell sound on this same tick.
        if (TIMER.update(now)) {
            ringsLeft = RINGS;
            nextRing = now;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) // the overlay message only when in a world
                mc.gui.setOverlayMessage(Component.translatable("intranet.clock.timer.overlay"), false);
        }
        // Bells sound 900 ms apart, so five of them span about 3.6 s after the first. The gap is
        // counted from the tick that played the bell.
        if (ringsLeft > 0 && now >= nextRing) {
            ringsLeft--;
            nextRing = now + 900;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL, 1.2f));
        }
    }

    /** The timer has finished and is still ringing. */
    public static boolean ringing() { return ringsLeft > 0; }

    /**
     * Only stops the bells that are left and leaves the timers as they are.
     */
    public static void silence() { ringsLeft = 0; }

    /** Drop every timer and go quiet. */
    public static void reset() {
        STOPWATCH.reset();
        TIMER.reset();
        silence();
    }
}
