// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.LayeredDraw: layers rendered in the order added.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

/**
 * Each layer gets a fresh pose, but no 200-unit z step follows it as in Minecraft.
 */
public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics g, DeltaTracker delta) {
        for (Layer layer : layers) {
            g.pose().pushPose();
            layer.render(g, delta);
            g.pose().popPose();
        }
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker delta);
    }
}
