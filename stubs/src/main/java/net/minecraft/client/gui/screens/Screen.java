// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.Screen: the lifecycle of host-api §8.19, no widgets.
// Host hook: setModifiers(boolean control, boolean shift, boolean alt) sets what hasControlDown/hasShiftDown/hasAltDown answer.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * hasControlDown, hasShiftDown and hasAltDown return static flags that only setModifiers changes,
 * where Minecraft polls the window's keyboard. The screen keeps no widgets, so render draws only
 * the empty background, every mouse and character handler returns false, and keyPressed handles
 * Escape alone, without Minecraft's Tab focus navigation.
 */
public abstract class Screen {
    private static boolean control;
    private static boolean shift;
    private static boolean alt;

    protected final Component title;
    @Nullable
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: takes the client and the GUI size, then runs init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderMenuBackground(g);
    }

    /** Draws nothing here (MC tiles the menu background texture). */
    protected void renderMenuBackground(GuiGraphics g) {}

    public void mouseMoved(double mouseX, double mouseY) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape (GLFW 256) closes the screen when shouldCloseOnEsc(). */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return false;
    }

    public static boolean hasControlDown() {
        return control;
    }

    public static boolean hasShiftDown() {
        return shift;
    }

    public static boolean hasAltDown() {
        return alt;
    }

    public static void setModifiers(boolean control, boolean shift, boolean alt) {
        Screen.control = control;
        Screen.shift = shift;
        Screen.alt = alt;
    }
}
