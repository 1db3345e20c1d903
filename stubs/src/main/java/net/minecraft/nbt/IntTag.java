// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

/**
 * toString gives IntTag[value=5], not Minecraft's 5.
 */
public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public int getAsInt() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
