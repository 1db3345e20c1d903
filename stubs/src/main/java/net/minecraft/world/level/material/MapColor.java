// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.MapColor (constant only).
package net.minecraft.world.level.material;

/**
 * No colour value, unlike Minecraft.
 */
public final class MapColor {
    public static final MapColor COLOR_GRAY = new MapColor();

    private MapColor() {
    }
}
