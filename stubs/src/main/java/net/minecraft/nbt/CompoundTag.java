// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag (real: MC's defaults for missing or mistyped keys).
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    /**
     * A null value is stored here as it is, unlike Minecraft, which throws
     * IllegalArgumentException for it.
     */
    public @Nullable Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    /** Stored as an int array of 4, most significant bits first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** 0 when missing or not a number. */
    public int getInt(String key) {
        return switch (tags.get(key)) {
            case IntTag t -> t.value();
            case LongTag t -> (int) t.value();
            case null, default -> 0;
        };
    }

    /** 0 when missing or not a number. */
    public long getLong(String key) {
        return switch (tags.get(key)) {
            case IntTag t -> t.value();
            case LongTag t -> t.value();
            case null, default -> 0L;
        };
    }

    /** "" when missing or not a string. */
    public String getString(String key) {
        return tags.get(key) instanceof StringTag t ? t.value() : "";
    }

    /** An empty array when missing or of another type. */
    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) {
            throw new IllegalArgumentException("Could not read UUID. Expected int-array length of 4, got " + a.length + ".");
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /**
     * The stored list itself (not a copy); a new empty list when the key is missing, is not a list, or
     * holds elements of another type.
     */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // This prints the backing HashMap's key=value form, not the SNBT text that Minecraft's
        // toString gives.
        return tags.toString();
    }
}
