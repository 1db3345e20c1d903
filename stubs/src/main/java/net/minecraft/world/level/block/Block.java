// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block (one state; description id from registry).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    /**
     * One state per block here; Minecraft's blocks can have many states, one chosen as default.
     */
    private final BlockState defaultState = new BlockState(this);
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** "block.ns.path" from the registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            descriptionId = Item.descriptionId("block", BuiltInRegistries.BLOCK.getKey(this));
        }
        return descriptionId;
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
