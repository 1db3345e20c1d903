// Stand-in for Minecraft 1.21.1's net.minecraft.Util (real: the millisecond clock over a settable nano source).
package net.minecraft;

import java.util.function.LongSupplier;

public final class Util {
    /** Nanosecond clock behind {@link #getMillis()}; the host may replace it to control time. */
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getMillis() {
        return timeSource.getAsLong() / 1_000_000L;
    }
}
