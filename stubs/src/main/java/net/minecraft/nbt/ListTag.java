// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ListTag (ordered; all elements of one tag type).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    /** The type id of the elements, {@link #TAG_END} while empty. */
    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    /** A tag of another type may only replace the sole element. */
    private void check(Tag tag, boolean replacing) {
        // A tag of another type may replace the sole element here, whereas Minecraft's set throws
        // on any type mismatch once the list holds an element.
        if (list.size() > (replacing ? 1 : 0) && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId()
                    + " to list of " + getElementType());
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag, false);
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        check(tag, true);
        return list.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) {
            copy.list.add(t.copy());
        }
        return copy;
    }
}
