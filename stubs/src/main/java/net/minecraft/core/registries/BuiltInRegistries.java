// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries (real: defaulted item/block).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("air", Registries.BLOCK);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("air", Registries.ITEM);

    static {
        // Registers the vanilla blocks, and through them the items (a plain read: Blocks may be
        // the class whose initialisation brought us here).
        Object bootstrap = Blocks.AIR;
    }

    private BuiltInRegistries() {
    }
}
