// Stand-in for Minecraft 1.21.1's net.minecraft.util.profiling.ProfilerFiller (type only).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that records nothing (MC's InactiveProfiler). */
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
