// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.WorldData (the level name only).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
