// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: the HUD is only its registered layers; overlay
// messages are recorded. Host hooks: layers() -> the LayeredDraw the HUD renders; overlayMessages() -> every
// setOverlayMessage text, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.network.chat.Component;

/**
 * Each setOverlayMessage only records its text and ignores animateColor, where Minecraft shows the
 * message above the hotbar.
 */
public class Gui {
    private final LayeredDraw layers = new LayeredDraw();
    private final List<Component> overlayMessages = new ArrayList<>();

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessages.add(message);
    }

    public void render(GuiGraphics g, DeltaTracker delta) {
        layers.render(g, delta);
    }

    public LayeredDraw layers() {
        return layers;
    }

    public List<Component> overlayMessages() {
        return overlayMessages;
    }
}
