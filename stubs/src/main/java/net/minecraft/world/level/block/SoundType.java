// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.SoundType (constant only).
package net.minecraft.world.level.block;

/**
 * No sounds, volume or pitch, unlike Minecraft.
 */
public class SoundType {
    public static final SoundType METAL = new SoundType();

    private SoundType() {
    }
}
