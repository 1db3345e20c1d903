// Stand-in for Minecraft 1.21.1's net.minecraft.core.NonNullList (fixed-size list that refuses null).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) {
        this.items = items;
    }

    /**
     * A withSize list keeps no fill value here, so clear() throws UnsupportedOperationException,
     * unlike Minecraft, where clear() refills every slot with fill.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>(items);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int index, E value) {
        E old = (E) items[index];
        items[index] = Objects.requireNonNull(value);
        return old;
    }

    @Override
    public int size() {
        return items.length;
    }
}
