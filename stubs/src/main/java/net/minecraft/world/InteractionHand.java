// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionHand (main hand first).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
