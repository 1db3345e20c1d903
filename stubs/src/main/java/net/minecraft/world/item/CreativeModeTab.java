// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.CreativeModeTab (type only).
package net.minecraft.world.item;

/**
 * Empty, unlike Minecraft's tabs.
 */
public class CreativeModeTab {
}
