// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack (real: emptiness, counts, hover name, JSON).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** No data components: two stacks of the same item always have the same components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /**
     * MC's shape: {"id": "ns:path", "count": n}, count 1..99 and 1 when missing; the empty stack is {}.
     * An unknown or air id, or a bad count, is an error; an object without "id" reads as empty.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<T, T> map = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                map.put(ops.createString("id"), ops.createString(id));
                // Minecraft leaves out a count of 1 when writing, while this always writes it.
                map.put(ops.createString("count"), ops.createInt(stack.getCount()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<T> idValue = ops.get(input, "id");
            if (idValue.result().isEmpty()) {
                // Minecraft's optional codec reads only an empty object as the empty stack and
                // gives an error for an object that has fields but no id; here any object without
                // "id" is empty.
                return DataResult.success(EMPTY);
            }
            String raw = idValue.result().flatMap(v -> ops.getStringValue(v).result()).orElse("");
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return DataResult.error(() -> "Unknown registry key in item: " + raw);
            }
            if (BuiltInRegistries.ITEM.get(id) == Items.AIR) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            int count = 1;
            DataResult<T> countValue = ops.get(input, "count");
            if (countValue.result().isPresent()) {
                Number n = countValue.result().flatMap(v -> ops.getNumberValue(v).result()).orElse(null);
                if (n == null || n.intValue() < 1 || n.intValue() > 99) {
                    return DataResult.error(() -> "Count not in 1..99: " + n);
                }
                count = n.intValue();
            }
            return DataResult.success(new ItemStack(BuiltInRegistries.ITEM.get(id), count));
        }
    };

    private final Item item;
    private int count;

    private ItemStack(Void unused) {
        this.item = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    /** True for EMPTY, for air and for a count of 0 or less. */
    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /** A translatable component of the item's description id. */
    public Component getHoverName() {
        return Component.translatable(getItem().getDescriptionId());
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** Same item; with no components that is all. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
