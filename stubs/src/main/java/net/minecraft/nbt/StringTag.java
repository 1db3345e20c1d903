// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.util.Objects;

/**
 * toString gives StringTag[value=...], not Minecraft's quoted SNBT string.
 */
public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value, "Null string not allowed");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
