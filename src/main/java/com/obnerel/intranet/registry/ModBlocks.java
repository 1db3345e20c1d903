/*
 * Declares the computer block and its matching block item in two deferred registers under the
 * intranet namespace, then attaches both registers to the mod event bus. Each supplier runs only
 * when its registry event fires, so COMPUTER and COMPUTER_ITEM are handles until then.
 */
package com.obnerel.intranet.registry;

import com.obnerel.intranet.block.ComputerBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's blocks and block items, registered through deferred registers on the mod bus.
 */
public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("intranet");
    public static final DeferredRegister.Items BLOCK_ITEMS = DeferredRegister.createItems("intranet");

    /** The computer block. */
    public static final DeferredBlock<ComputerBlock> COMPUTER = BLOCKS.register("computer",
            () -> new ComputerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    // Not a full occluding cube, so neighbouring faces still render.
                    .noOcclusion()
                    // A faint light.
                    .lightLevel(state -> 4)
                    .sound(SoundType.METAL)));

    /**
     * Must stay below COMPUTER: static fields initialise in textual order, so if this line came
     * first, blockWithItem would be handed a null block.
     */
    public static final DeferredItem<BlockItem> COMPUTER_ITEM =
            blockWithItem("computer", COMPUTER);

    private ModBlocks() {
    }

    public static DeferredItem<BlockItem> blockWithItem(String name,
            DeferredBlock<? extends Block> block) {
        // The item is registered under the name it is given, so passing the block's own name keeps
        // the item and block ids equal.
        return BLOCK_ITEMS.registerSimpleBlockItem(name, block);
    }

    public static void register(IEventBus bus) {
        // Blocks and items live in separate registers; each needs the bus, or its entries are
        // never created.
        BLOCKS.register(bus);
        BLOCK_ITEMS.register(bus);
    }
}
