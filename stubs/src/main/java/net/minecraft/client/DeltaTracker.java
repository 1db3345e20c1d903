// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker (the frame timing handed to GUI layers).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignoreFrozen -> 0f;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
