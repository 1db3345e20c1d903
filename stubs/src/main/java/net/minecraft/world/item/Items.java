// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items (air and the vanilla items in use, registered).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Minecraft registers air as an AirItem, not a BlockItem.
     */
    public static final Item AIR = block(Blocks.AIR);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item AMETHYST_BLOCK = block(Blocks.AMETHYST_BLOCK);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item BLAST_FURNACE = block(Blocks.BLAST_FURNACE);
    public static final Item DAYLIGHT_DETECTOR = block(Blocks.DAYLIGHT_DETECTOR);

    private Items() {
    }

    private static Item block(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
    }
}
