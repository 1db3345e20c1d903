/*
 * Registers the phone and the tablet as device items through one deferred register under the
 * intranet namespace. Each item is built with its Device kind and default item properties, and
 * register attaches the register to the mod event bus.
 */
package com.obnerel.intranet.registry;

import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.device.DeviceItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's items, registered through a deferred register on the mod bus.
 */
public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("intranet");

    /** The phone. */
    public static final DeferredItem<DeviceItem> PHONE = ITEMS.register("phone",
            () -> new DeviceItem(Device.Kind.PHONE, new Item.Properties()));

    /** The tablet. */
    public static final DeferredItem<DeviceItem> TABLET = ITEMS.register("tablet",
            () -> new DeviceItem(Device.Kind.TABLET, new Item.Properties()));

    private ModItems() {
    }

    public static void register(IEventBus bus) {
        // Without this call the phone and tablet suppliers never run, and their handles stay
        // unresolved.
        ITEMS.register(bus);
    }
}
