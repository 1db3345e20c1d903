package com.obnerel.intranet.client.os;

import net.minecraft.resources.ResourceLocation;

/**
 * An OS application window inside the desktop shell. Apps are immediate-mode: each frame
 * {@link #render} draws the window body, and input is delivered through the callbacks below.
 * Native apps implement this directly; {@link com.obnerel.intranet.client.web.AppWindow} wraps
 * a {@link com.obnerel.intranet.api.IntranetApp} in the same shape.
 */
public interface OsApp {
    /** Width of the mobile nav-button area at each side of the top bar, device pixels. */
    float NAV_SIDE = 84.0F;

    /** Stable window id — the start-menu and desktop launch routes name apps by it. */
    String id();

    /** Title shown on the window's title bar. */
    String title();

    /** The window's title-bar glyph. */
    ResourceLocation icon();

    /** Preferred window size, device pixels. */
    default float[] preferredSize() {
        // A null size leaves the choice to the shell, so callers must handle null before reading
        // the two values.
        return null; // null -> the shell picks its default
    }

    /** Device-pixel height of the title bar. */
    default float titleBarHeight() {
        // Uses the same device-pixel units as preferredSize; override this together with
        // renderTitleBar when a custom bar needs more height.
        return 32f;
    }

    /**
     * Draw a custom title bar into the given rect. Return {@code true} to own the whole bar;
     * {@code false} (the default) keeps the shell's chrome.
     */
    default boolean renderTitleBar(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        return false;
    }

    /** A press on the title bar; return {@code true} when the app handled it. */
    default boolean titleBarClicked(Ui ui, int x, int y, int button) {
        return false;
    }

    /** Square this window's corners — for full-bleed apps whose own border sits flush with the window edge. */
    default boolean squareCorners() {
        return false;
    }

    /** Title-bar fill, per focus. */
    default int titleBarColor(boolean focused) {
        // The focused fill equals background(), so the focused bar merges with the body. The
        // unfocused fill is slightly lighter.
        return focused ? 0xFF202020 : 0xFF2B2B2B;
    }

    /** Window outline, per focus. */
    default int frameColor(boolean focused) {
        // Only the alpha differs: 0x66 when focused, 0x40 when not. A focused window's outline is
        // therefore more opaque.
        return focused ? 0x66767676 : 0x40767676;
    }

    /** Window body fill. */
    default int background() {
        return 0xFF202020;
    }

    // ---- Mobile launcher presentation -------------------------------------

    /** The mobile title shown above the app when it is in the foreground; the default is {@link #title}. */
    default String mobileTitle() {
        // Override this when the mobile bar needs a shorter label than the desktop title.
        return title();
    }

    /** Draw a custom mobile title bar; return {@code true} to own the whole bar. */
    default boolean renderMobileTitle(Ui ui, int x0, int y0, int x1, int y1, int fg) {
        return false;
    }

    // ---- Mobile chrome extensions -----------------------------------------

    /** Mobile chrome-button fill; the default is {@link #background}. */
    default int navColor() {
        // Tracks background() so the chrome buttons blend into the body unless an app overrides
        // one of the two.
        return background();
    }

    /** Draw extra mobile nav buttons into the given rect. */
    default void renderNavButtons(Ui ui, int x0, int y0, int x1, int y1, int fg) {}

    /** A press on the nav buttons, after the built-in buttons missed. */
    default boolean navClicked(Ui ui, int x, int y, int button) {
        return false;
    }

    /** Paint the area beneath the body; the default fills it with {@link #background}. */
    default void renderBelow(Ui ui, int x0, int y0, int x1, int y1) {
        // Reads background() on every call, so an app that changes its body fill changes this area
        // too.
        ui.g.fill(x0, y0, x1, y1, background());
    }

    /** Draw the window body. */
    void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused);

    /** Tooltip text for the control under the cursor (null for none). */
    default String tooltip(Ui ui) {
        return null;
    }

    // ---- Input ----

    default boolean mouseClicked(Ui ui, int x, int y, int button) {
        // False means the press was not consumed by the app.
        return false;
    }

    /**
     * Returns nothing, so an app cannot claim a release the way it claims a press.
     */
    default void mouseReleased(Ui ui, int x, int y, int button) {}

    default void mouseDragged(Ui ui, int x, int y) {}

    default void mouseScrolled(Ui ui, int x, int y, double delta) {}

    default boolean keyPressed(int key, int scan, int mods) {
        // False lets the key go on to the shell.
        return false;
    }

    default boolean charTyped(char c, int mods) {
        return false;
    }

    /** Game tick — clocks, animations. */
    default void tick() {}

    /** Window closing: release anything the app holds. */
    default void closed() {}
}
