// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting (only the formats the mod uses).
package net.minecraft;

public enum ChatFormatting {
    BOLD, UNDERLINE
}
