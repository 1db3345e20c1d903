// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks (air and the blocks behind Items).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block AMETHYST_BLOCK = register("amethyst_block");
    public static final Block PISTON = register("piston");
    public static final Block BLAST_FURNACE = register("blast_furnace");
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector");

    static {
        // Registers the items last, once every block above exists (a plain read: Items may be the
        // class whose initialisation brought us here).
        Object bootstrap = Items.AIR;
    }

    private Blocks() {
    }

    private static Block register(String name) {
        // Every block gets empty properties here, unlike Minecraft, where each has its own
        // strength, sound and map colour.
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name),
                new Block(BlockBehaviour.Properties.of()));
    }
}
