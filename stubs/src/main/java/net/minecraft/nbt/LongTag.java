// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

/**
 * toString gives LongTag[value=5], not Minecraft's 5L.
 */
public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public long getAsLong() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
