// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory (real: add() merges, then fills).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    /** Addresses the off hand in the slot numbering, after the 36 main slots and 4 armour slots. */
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    /** The selected hotbar slot, 0..8. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    /**
     * Moves the stack in, taking from the given stack: first onto stacks of the same item with room
     * (the selected slot, the off hand, then the main slots in order), then into empty main slots.
     * True when any of it went in; a partial add leaves the rest in the stack.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int start = stack.getCount();
        int before;
        // Unlike Minecraft, a damaged stack is not sent straight to a free slot, and a player with
        // infinite materials keeps the leftover rather than having it cleared.
        do {
            before = stack.getCount();
            addOnce(stack);
        } while (!stack.isEmpty() && stack.getCount() < before);
        // Minecraft returns true only when the last pass moved something, so there a partial add
        // ends false.
        return stack.getCount() < start;
    }

    private void addOnce(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot < 0) {
            slot = getFreeSlot();
        }
        if (slot < 0) {
            return;
        }
        ItemStack there = slot == SLOT_OFFHAND ? offhand.get(0) : items.get(slot);
        if (there.isEmpty()) {
            there = stack.copyWithCount(0);
            items.set(slot, there);
        }
        int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - there.getCount());
        there.grow(moved);
        stack.shrink(moved);
    }

    /** The first slot holding the same item with room left, in add's order; -1 if none. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRoomFor(getSelected(), stack)) {
            return selected;
        }
        if (hasRoomFor(offhand.get(0), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRoomFor(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    /** The first empty main slot, -1 if none. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasRoomFor(ItemStack there, ItemStack stack) {
        return !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)
                && there.getMaxStackSize() > 1 && there.getCount() < there.getMaxStackSize();
    }
}
