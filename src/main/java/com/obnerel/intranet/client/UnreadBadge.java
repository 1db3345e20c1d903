package com.obnerel.intranet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obnerel.intranet.client.os.Ui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The unread badge on the HUD: the server says whether the player has unread messages (each
 * {@link com.obnerel.intranet.network.UnreadPayload} carries the whole state), and while that is
 * so and no screen is open, a messenger tile with a red dot shows at the top left.
 */
public final class UnreadBadge {

    private static boolean unread;

    private UnreadBadge() {}

    /** Sets the state from the server; false again when leaving the world. */
    public static void set(boolean unread) {
        UnreadBadge.unread = unread;
    }

    /** Whether the badge is up. */
    public static boolean unread() {
        return unread;
    }

    /** The HUD layer: draws the badge in window pixels, with the OS's scale. */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!unread || mc.screen != null) return;
        Ui ui = new Ui(mc);
        ui.g = g;
        ui.measure();
        PoseStack pose = g.pose();
        pose.pushPose();
        // Undo the GUI scale so one unit is one window pixel, as in the OS screens.
        float inv = (float) (1.0 / mc.getWindow().getGuiScale());
        pose.scale(inv, inv, 1f);
        int s = ui.px(36), x0 = ui.px(12), y0 = ui.px(12);
        ui.rect(x0, y0, x0 + s, y0 + s, ui.px(8), 0xC01C1C1C);
        int is = ui.px(22);
        ui.icon("messenger", x0 + (s - is) / 2f, y0 + (s - is) / 2f, is, 0xFFFFFFFF);
        // The red dot overlaps the tile's top-right corner, with a dark halo like the OS badges.
        int d = ui.px(12), dx1 = x0 + s + ui.px(3), dy0 = y0 - ui.px(3);
        ui.rect(dx1 - d - 1, dy0 - 1, dx1 + 1, dy0 + d + 1, (d + 2) / 2f, 0xFF1C1C1C);
        ui.rect(dx1 - d, dy0, dx1, dy0 + d, d / 2f, 0xFFD13438);
        pose.popPose();
    }
}
