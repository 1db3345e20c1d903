// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (mod bus): adds layers to
// the HUD's LayeredDraw. Posted by the host hook Minecraft.registerGuiLayers(IEventBus modBus).
package net.neoforged.neoforge.client.event;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final LayeredDraw target;
    private final Set<ResourceLocation> ids = new HashSet<>();

    public RegisterGuiLayersEvent(LayeredDraw target) {
        this.target = target;
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (!ids.add(id)) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        // Appended straight to the target, so the last one registered draws on top; NeoForge also
        // offers below and relative placement.
        target.add(layer);
    }
}
