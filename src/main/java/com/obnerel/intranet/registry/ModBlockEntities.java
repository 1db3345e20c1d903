/*
 * Holds the deferred register for block-entity types under the intranet namespace; register must
 * be given the mod event bus for any type added here to be created.
 */
package com.obnerel.intranet.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The block-entity registry. */
public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "intranet");

    private ModBlockEntities() {
    }

    public static void register(IEventBus bus) {
        // Without this call the register's entries never resolve.
        BLOCK_ENTITIES.register(bus);
    }
}
