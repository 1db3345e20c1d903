// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: sizes and GUI scale are plain settable values.
// Defaults: 1920x1080 at GUI scale 4 (MC's automatic scale for that size). Host hooks: setSize(int, int) sets the
// framebuffer and window size; setScreenSize(int, int) the window size alone (as on a HiDPI display); setGuiScale(double)
// (real member). Call Minecraft.resizeDisplay() after changing them.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1920;
    private int height = 1080;
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private double guiScale = 4;

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Window width in screen coordinates (the unit of cursor positions). */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /** The framebuffer width divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() {
        // Computed on each call here, so setSize counts at once; Minecraft caches it when
        // setGuiScale runs.
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public void setSize(int width, int height) {
        this.width = this.screenWidth = width;
        this.height = this.screenHeight = height;
    }

    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }
}
