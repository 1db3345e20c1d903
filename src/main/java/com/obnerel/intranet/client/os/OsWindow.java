package com.obnerel.intranet.client.os;

import net.minecraft.Util;
import net.minecraft.client.resources.language.I18n;

/**
 * Window chrome: title bar, buttons and content area.
 *
 * <p>This class owns the framing (height, radius, shadow, caption buttons and
 * double-click-to-maximise) of an {@link OsApp}.
 *
 * <p>Coordinates handed in through {@code mouse*} are in the logical
 * screen-pixel space of {@link Ui}.
 */
public final class OsWindow {

    /** Close-button hover red. */
    static final int CLOSE_RED = 0xFFC42B1C;
    private static final float BUTTON_W = 46f;
    private static final long DOUBLE_CLICK_MS = 400L;

    final OsApp app;

    /** The window's natural frame; {@link #x} is {@code Integer.MIN_VALUE} until the window is placed. */
    int x = Integer.MIN_VALUE;
    int y;
    int w;
    int h;
    boolean maximized;
    boolean minimized;

    // Geometry resolved for the current frame, in screen pixels.
    int[] frame = {0, 0, 0, 0};
    int[] titleBar = {0, 0, 0, 0};
    int[] content = {0, 0, 0, 0};
    int[] minButton = {0, 0, 0, 0};
    int[] maxButton = {0, 0, 0, 0};
    int[] closeButton = {0, 0, 0, 0};

    private boolean dragging;
    private int dragDx;
    private int dragDy;
    private long lastTitleClick;
    private int pressedButton = -1;

    OsWindow(OsApp app) {
        this.app = app;
    }

    public OsApp app() {
        return app;
    }

    /** Picks an initial size, honouring {@link OsApp#preferredSize()} when set. */
    void place(Ui ui, int deskH, int index) {
        float[] pref = app.preferredSize();
        if (pref != null) {
            w = ui.px(pref[0]);
            // The preferred height is for content only, so the title bar height is added.
            h = ui.px(pref[1] + app.titleBarHeight());
        } else {
            w = Math.max(ui.px(640), Math.round(ui.sw * 0.62f));
            h = Math.max(ui.px(420), Math.round(deskH * 0.78f));
        }
        w = Math.min(w, ui.sw);
        h = Math.min(h, deskH);
        // Cascade successive windows so they do not sit exactly on top of each other.
        int cascade = ui.px(28) * (index % 5);
        x = (ui.sw - w) / 2 + cascade - ui.px(28);
        y = Math.max(0, (deskH - h) / 2 + cascade - ui.px(28));
    }

    /** Resolves the frame and all hit-rects for the current size/position. */
    void layout(Ui ui, int deskH) {
        if (x == Integer.MIN_VALUE) {
            place(ui, deskH, 0);
        }
        int fx0, fy0, fx1, fy1;
        // A maximised window fills the desk but leaves x, y, w and h untouched, so restore returns
        // to the natural frame.
        if (maximized) {
            fx0 = 0;
            fy0 = 0;
            fx1 = ui.sw;
            fy1 = deskH;
        } else {
            int th = ui.px(app.titleBarHeight());
            // Keep part of the window and the title bar reachable so a window can always be recovered.
            x = Math.max(-w + ui.px(120), Math.min(ui.sw - ui.px(120), x));
            // Keeps the whole title bar on the desk so it can still be grabbed.
            y = Math.max(0, Math.min(deskH - th, y));
            fx0 = x;
            fy0 = y;
            fx1 = x + w;
            fy1 = y + h;
        }
        frame = new int[] {fx0, fy0, fx1, fy1};

        int th = ui.px(app.titleBarHeight());
        titleBar = new int[] {fx0, fy0, fx1, fy0 + th};
        content = new int[] {fx0, fy0 + th, fx1, fy1};

        int bw = ui.px(BUTTON_W);
        closeButton = new int[] {fx1 - bw, fy0, fx1, fy0 + th};
        maxButton = new int[] {fx1 - 2 * bw, fy0, fx1 - bw, fy0 + th};
        minButton = new int[] {fx1 - 3 * bw, fy0, fx1 - 2 * bw, fy0 + th};
    }

    private float radius(Ui ui) {
        return maximized || app.squareCorners() ? 0 : ui.px(8);
    }

    /**
     * Draws the window: shadow, frame, chrome, caption and app content.
     *
     * @param focused whether this is the top (focused) window
     */
    void render(Ui ui, boolean focused, boolean mouseHere) {
        int fx0 = frame[0];
        int fy0 = frame[1];
        int fx1 = frame[2];
        int fy1 = frame[3];
        float r = radius(ui);
        int chrome = app.titleBarColor(focused);

        if (!maximized) {
            ui.shadow(fx0, fy0, fx1, fy1, r, ui.px(focused ? 26 : 16), ui.px(focused ? 8 : 4),
                    focused ? 0.50f : 0.30f);
            ui.rect(fx0 - 1, fy0 - 1, fx1 + 1, fy1 + 1, r + 1, app.frameColor(focused));
        }

        // Paint the chrome over the whole frame; the content is painted on top,
        // so the title bar keeps the frame's rounded top corners.
        ui.rect(fx0, fy0, fx1, fy1, r, chrome);

        int rc = (int) Math.ceil(r);
        // The app background stops rc short of the bottom; that strip is drawn with rounded
        // corners so the chrome's corners stay visible.
        ui.g.fill(content[0], content[1], content[2], content[3] - rc, app.background());
        if (rc > 0) {
            // The bottom strip is drawn with rounded bottom corners.
            ui.rectBottom(content[0], content[3] - rc, content[2], content[3], r, app.background());
        }
        // The app is clipped to the same shortened area so it cannot paint over the rounded bottom
        // corners.
        ui.clip(content[0], content[1], content[2], content[3] - rc);
        app.render(ui, content[0], content[1], content[2], content[3] - rc, focused);
        ui.unclip();

        float cy = (titleBar[1] + titleBar[3]) / 2f;
        // Caption text stops short of the buttons so long titles cannot run under them.
        ui.clip(titleBar[0], titleBar[1], minButton[0], titleBar[3]);
        if (!app.renderTitleBar(ui, titleBar[0], titleBar[1], minButton[0], titleBar[3], focused)) {
            int icon = ui.px(16);
            int tx = titleBar[0] + ui.px(12);
            ui.icon(app.icon(), tx, cy - icon / 2f, icon, 0xFFFFFFFF);
            ui.text(ui.fit(app.title(), minButton[0] - tx - icon - ui.px(20)), tx + icon + ui.px(10),
                    ui.textTop(cy), focused ? 0xFFFFFFFF : 0xFF9A9A9A);
        }
        ui.unclip();

        drawButtons(ui, focused, mouseHere, r);
    }

    private void drawButtons(Ui ui, boolean focused, boolean mouseHere, float r) {
        int glyph = focused ? 0xFFFFFFFF : 0xFF9A9A9A;
        // The glyph strokes are at least one pixel thick at any scale.
        int line = Math.max(1, Math.round(ui.d));
        int s = ui.px(10); // glyph size

        // Minimise
        boolean hMin = mouseHere && ui.hover(minButton);
        if (hMin) {
            ui.g.fill(minButton[0], minButton[1], minButton[2], minButton[3],
                    pressedButton == 0 ? 0x0BFFFFFF : 0x14FFFFFF);
        }
        int mcx = (minButton[0] + minButton[2]) / 2;
        int mcy = (minButton[1] + minButton[3]) / 2;
        ui.g.fill(mcx - s / 2, mcy, mcx + s / 2, mcy + line, glyph);

        // Maximise / restore
        boolean hMax = mouseHere && ui.hover(maxButton);
        if (hMax) {
            ui.g.fill(maxButton[0], maxButton[1], maxButton[2], maxButton[3],
                    pressedButton == 1 ? 0x0BFFFFFF : 0x14FFFFFF);
        }
        int xcx = (maxButton[0] + maxButton[2]) / 2;
        int xcy = (maxButton[1] + maxButton[3]) / 2;
        if (maximized) {
            // The restore glyph is a smaller square with a second square's top and right edges
            // offset by o behind it.
            int o = Math.max(2, ui.px(2));
            int bx = xcx - s / 2;
            int by = xcy - s / 2 + o;
            square(ui, bx, by, s - o, line, glyph);
            ui.g.fill(bx + o, by - o, bx + s, by - o + line, glyph);
            ui.g.fill(bx + s - line, by - o, bx + s, by - o + s - o, glyph);
        } else {
            square(ui, xcx - s / 2, xcy - s / 2, s, line, glyph);
        }

        // Close
        boolean hClose = mouseHere && ui.hover(closeButton);
        if (hClose) {
            // Paint the red right to the window's own rounded corner.
            ui.clip(closeButton[0], closeButton[1], closeButton[2], closeButton[3]);
            // The rect extends 20 px left and down so its other rounded corners fall outside the
            // clip. Only the top-right corner shows, and it matches the frame radius.
            ui.rect(closeButton[0] - ui.px(20), closeButton[1], closeButton[2],
                    closeButton[3] + ui.px(20), r,
                    pressedButton == 2 ? 0xFF9B2318 : CLOSE_RED);
            ui.unclip();
        }
        int ci = ui.px(16);
        ui.icon("close", (closeButton[0] + closeButton[2] - ci) / 2f,
                (closeButton[1] + closeButton[3] - ci) / 2f, ci, hClose ? 0xFFFFFFFF : glyph);
    }

    private static void square(Ui ui, int x, int y, int s, int line, int argb) {
        ui.g.fill(x, y, x + s, y + line, argb);
        ui.g.fill(x, y + s - line, x + s, y + s, argb);
        ui.g.fill(x, y, x + line, y + s, argb);
        ui.g.fill(x + s - line, y, x + s, y + s, argb);
    }

    /** Tooltip for the window chrome, or the app's own tooltip when not hovering a caption button. */
    String buttonTooltip(Ui ui) {
        // Caption buttons take priority over the app's tooltip.
        if (ui.hover(minButton)) {
            return I18n.get("intranet.window.minimize");
        }
        if (ui.hover(maxButton)) {
            return I18n.get(maximized ? "intranet.window.restore" : "intranet.window.maximize");
        }
        if (ui.hover(closeButton)) {
            return I18n.get("intranet.window.close");
        }
        return app.tooltip(ui);
    }

    enum Click { NONE, TAKEN, MINIMIZE, CLOSE }

    Click mouseClicked(Ui ui, int mx, int my, int button, int deskH) {
        if (!Ui.inside(frame, mx, my)) {
            return Click.NONE;
        }
        // Caption buttons are tested before the title bar because they lie inside it. Only the
        // left button arms them; other buttons fall through to the title bar handling.
        if (button == 0 && Ui.inside(minButton, mx, my)) {
            pressedButton = 0;
            return Click.TAKEN;
        }
        if (button == 0 && Ui.inside(maxButton, mx, my)) {
            pressedButton = 1;
            return Click.TAKEN;
        }
        if (button == 0 && Ui.inside(closeButton, mx, my)) {
            pressedButton = 2;
            return Click.TAKEN;
        }
        if (Ui.inside(titleBar, mx, my)) {
            if (app.titleBarClicked(ui, mx, my, button)) {
                return Click.TAKEN;
            }
            if (button == 0) {
                long now = Util.getMillis();
                if (now - lastTitleClick < DOUBLE_CLICK_MS) {
                    // Reset so a third quick click starts a new pair instead of toggling back.
                    lastTitleClick = 0;
                    toggleMaximized();
                    return Click.TAKEN;
                }
                lastTitleClick = now;
                dragging = true;
                dragDx = mx - frame[0];
                dragDy = my - frame[1];
            }
            return Click.TAKEN;
        }
        // Any press inside the frame is consumed; NONE is returned only outside it.
        app.mouseClicked(ui, mx, my, button);
        return Click.TAKEN;
    }

    Click mouseReleased(Ui ui, int mx, int my, int button) {
        dragging = false;
        // Read and cleared before the checks, so an action fires only when the release lands on
        // the same button that was pressed. Otherwise the release goes to the app.
        int pressed = pressedButton;
        pressedButton = -1;
        if (pressed == 0 && Ui.inside(minButton, mx, my)) {
            return Click.MINIMIZE;
        }
        if (pressed == 1 && Ui.inside(maxButton, mx, my)) {
            toggleMaximized();
            return Click.TAKEN;
        }
        if (pressed == 2 && Ui.inside(closeButton, mx, my)) {
            return Click.CLOSE;
        }
        app.mouseReleased(ui, mx, my, button);
        return Click.NONE;
    }

    boolean mouseDragged(Ui ui, int mx, int my) {
        if (!dragging) {
            app.mouseDragged(ui, mx, my);
            return false;
        }
        if (maximized) {
            // Dragging a maximised window un-maximises it under the cursor.
            float rel = (float) (mx - frame[0]) / Math.max(1, frame[2] - frame[0]);
            maximized = false;
            // dragDy is kept, because a maximised frame starts at y 0 and the cursor's vertical
            // offset into the title bar is unchanged.
            dragDx = Math.round(rel * w);
        }
        x = mx - dragDx;
        y = my - dragDy;
        return true;
    }

    void toggleMaximized() {
        maximized = !maximized;
        // Clears the drag begun by the first click of a double-click, so the toggle is not
        // followed by a move.
        dragging = false;
    }

    boolean dragging() {
        return dragging;
    }
}
