package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.obnerel.intranet.client.apps.FilesApp;
import com.obnerel.intranet.client.apps.WeatherNow;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * The Windows-style shell: a wallpaper, shortcut icons on the desktop, a bottom
 * taskbar with the Start/Search buttons and pinned apps, and a Start panel
 * listing the apps ({@link OsApps}), plus a windowing layer where apps run
 * ({@link OsApp}/{@link OsWindow}).
 */
public class DesktopScreen extends Screen implements OsContext {
    // === Shared look.
    private static final ResourceLocation WALLPAPER = OsShared.WALLPAPER;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFC8C8C8; // secondary text
    private static final int HOVER = 0x14FFFFFF;
    private static final int PRESSED = 0x22FFFFFF;
    static final int ACCENT = 0xFF4cc2ff; // focus ring, accents and links

    // === Geometry in design pixels, scaled to real pixels by Ui.px.
    private static final float TASKBAR = 48f, TB_SLOT = 40f, TB_ICON = 24f;
    private static final float CELL_W = 92f, CELL_H = 100f;
    private static final float MENU_W = 640f, MENU_H = 720f;
    private static final long DOUBLE_CLICK_MS = 400L;

    private final Device device;
    private Ui ui;

    // === Start menu.
    private boolean startOpen;
    private long startOpenedAt; // Util.getMillis() when it opened, to animate
    /** Selected desktop shortcut, by index into {@link OsApps#desktop()}, or -1. */
    private int selectedShortcut = -1;
    private long lastShortcutClick;

    /** Open windows in stacking order: the last one is on top. */
    private final List<OsWindow> windows = new ArrayList<>();
    private OsWindow focused;
    /** The window a mouse press started in, awaiting its release. */
    private OsWindow pressed;

    // Hit boxes are device pixels {x0, y0, x1, y1}, rebuilt every frame.
    private int[] startButton = new int[4];
    private int[] menuBox = new int[4];
    private int[] powerButton = new int[4];
    private final List<int[]> shortcutBoxes = new ArrayList<>();
    private final List<int[]> taskbarBoxes = new ArrayList<>();
    private final List<int[]> startAppBoxes = new ArrayList<>();

    /** Pinned apps per page in the Start panel; pages scroll with the wheel. */
    private static final int PINNED_COLS = 6, PINNED_ROWS = 3;
    private int startPage;
    private int[] pinnedBox = new int[4];
    private final OsShared.Tooltip tooltip = new OsShared.Tooltip();

    public DesktopScreen(BlockPos pos) {
        super(Component.translatable("intranet.os.name"));
        this.device = Device.computer(pos);
        // Start the messenger clients fresh for this computer.
        MessengerClient.resetAll(this.device);
    }

    /** The computer this desktop runs on. */
    @Override
    public Device device() {
        return device;
    }

    @Override
    protected void init() {
        if (ui == null) ui = new Ui(minecraft); // Screen.resize() keeps the instance
        OsShared.smoothTextures(minecraft);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Flush the current batch as its own layer ({@link OsShared#layer}). */
    private static void layer(GuiGraphics g) {
        OsShared.layer(g);
    }

    // === Starting apps. Opening an app that is already running re-focuses
    // the existing window instead of stacking a twin on top of it.

    /** Open the Start panel. */
    public void openStartMenu() {
        startOpen = true;
        startPage = 0;
        // Backdated so the opening animation is already finished.
        startOpenedAt = Util.getMillis() - 1000L;
    }

    @Override
    public OsApp open(String id) {
        startOpen = false;
        for (OsWindow w : windows)
            if (w.app.id().equals(id)) {
                w.minimized = false;
                focus(w);
                return w.app;
            }
        Function<OsContext, OsApp> factory = OsApps.program(id);
        if (factory == null) return null;
        OsWindow w = new OsWindow(factory.apply(this));
        // Place before adding, so the first frame already shows the window.
        if (ui != null && ui.sw > 0) w.place(ui, deskHeight(), windows.size());
        windows.add(w);
        focus(w);
        return w.app;
    }

    /** Maximize or restore an app's window. */
    public void setMaximized(OsApp app, boolean maximized) {
        OsWindow w = window(app);
        if (w != null) w.maximized = maximized;
    }

    @Override
    public void close(OsApp app) {
        OsWindow w = window(app);
        if (w == null) return;
        // The window leaves the list before its app's closed() runs.
        windows.remove(w);
        w.app.closed();
        if (focused == w) {
            focused = null;
            // Focus passes to the topmost window that is not minimized, or to none.
            for (int i = windows.size() - 1; i >= 0; i--)
                if (!windows.get(i).minimized) {
                    focused = windows.get(i);
                    break;
                }
        }
        // This drops the press so a later release cannot reach the closed window.
        if (pressed == w) pressed = null;
    }

    private OsWindow window(OsApp app) {
        for (OsWindow w : windows)
            if (w.app == app) return w;
        return null;
    }

    private void focus(OsWindow w) {
        // Moving the window to the end of the list puts it on top of the stacking order.
        windows.remove(w);
        windows.add(w);
        focused = w;
    }

    private void minimize(OsWindow w) {
        w.minimized = true;
        // Minimizing does not pass focus to another window.
        if (focused == w) focused = null;
    }

    @Override
    public void tick() {
        // Close when the player is gone or the computer is out of reach.
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || device.position(player) == null) {
            onClose();
            return;
        }
        // An app may open or close windows while ticking — work from a copy.
        for (OsWindow w : List.copyOf(windows)) w.app.tick();
        MessengerClient.tickAll();
    }

    @Override
    public void removed() {
        // Leaving the screen closes every app and drops all windows.
        for (OsWindow w : windows) w.app.closed();
        windows.clear();
        focused = null;
    }

    // === Geometry (Ui owns the scale; these are frame conveniences).

    private void measure() {
        ui.measure();
    }

    private int px(float design) {
        return ui.px(design);
    }

    /** Desktop height: the whole screen minus the taskbar. */
    private int deskHeight() {
        return ui.sh - ui.px(TASKBAR);
    }

    private boolean inside(int[] box) {
        return Ui.inside(box, ui.mx, ui.my);
    }

    /** The topmost non-minimized window under the cursor, else null. */
    private OsWindow windowAt(int x, int y) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            OsWindow w = windows.get(i);
            if (!w.minimized && Ui.inside(w.frame, x, y)) return w;
        }
        return null;
    }

    // === Rendering

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: the wallpaper covers the whole screen.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ui.g = g;
        measure();
        // The cursor in frame pixels, floored so every hit box agrees with
        // what's drawn for a frame.
        Window window = minecraft.getWindow();
        // Raw window coordinates are mapped to frame pixels. Math.max(1, ...) avoids dividing by
        // zero while the window reports a zero size. Example: a 1280-wide window with ui.sw 1920
        // maps x 640 to 960.
        ui.mx = (int) Math.floor(minecraft.mouseHandler.xpos() * ui.sw / Math.max(1, window.getScreenWidth()));
        ui.my = (int) Math.floor(minecraft.mouseHandler.ypos() * ui.sh / Math.max(1, window.getScreenHeight()));
        PoseStack pose = g.pose();
        pose.pushPose();
        // Undo the GUI scale so the rest of the frame draws in device pixels. With GUI scale 3,
        // inv is 0.333, and one unit becomes one real pixel.
        float inv = (float) (1.0 / window.getGuiScale());
        pose.scale(inv, inv, 1f);

        float[] wall = OsShared.wallpaperUv(ui.sw, ui.sh);
        Wallpapers.Wallpaper paper = Wallpapers.current();
        if (paper.picture()) {
            new Paint.Quads(g, WALLPAPER)
                    .quad(0, 0, ui.sw, ui.sh,
                            wall[0], wall[1], wall[0] + wall[2], wall[1] + wall[3],
                            paper.tint())
                    .draw();
        } else {
            g.fill(0, 0, ui.sw, ui.sh, paper.solid());
        }

        // Desktop hover effects only when the cursor is not over an open
        // window — otherwise the desktop behind would also highlight. The
        // Start panel counts too: no desktop hover under it.
        OsWindow under = startOpen ? null : windowAt(ui.mx, ui.my);
        drawShortcuts(under == null && !startOpen);

        // Windows in stacking order, each flushed as its own layer so a window
        // stays beneath the windows stacked over it.
        layer(g);
        String tip = null;
        int deskH = deskHeight();
        for (OsWindow w : windows) {
            if (w.minimized) continue;
            w.layout(ui, deskH);
            boolean here = w == under;
            // Only the topmost window under the cursor gets hover effects.
            int mx = ui.mx, my = ui.my;
            if (!here) {
                // The cursor is moved off-screen for windows that are not the hovered one, so they
                // show no hover. It is restored just below, before the next window or the taskbar
                // reads it.
                ui.mx = -1;
                ui.my = -1;
            }
            w.render(ui, w == focused, here);
            layer(g);
            if (here) tip = w.buttonTooltip(ui);
            ui.mx = mx;
            ui.my = my;
        }

        String barTip = drawTaskbar(wall);
        if (barTip != null) tip = barTip;
        if (startOpen) {
            drawStartMenu(wall);
            tip = null; // nothing beneath the menu gets a tooltip
        }
        tooltip.draw(ui, tip);

        // Flush before popping the frame's scale.
        g.flush();
        pose.popPose();
    }

    /** The acrylic backdrop: the wallpaper drawn into a rounded panel. */
    private void acrylic(float[] wall, int x0, int y0, int x1, int y1, float r) {
        Wallpapers.round(ui, true, x0, y0, x1, y1, r, wall[0], wall[1], wall[2] / ui.sw, wall[3] / ui.sh);
    }

    private void drawShortcuts(boolean mouseFree) {
        shortcutBoxes.clear();
        int cw = px(CELL_W), ch = px(CELL_H);
        int x = px(6), y = px(6), icon = px(44);
        List<OsApps.Shortcut> desktop = OsApps.desktop();
        for (int i = 0; i < desktop.size(); i++) {
            OsApps.Shortcut s = desktop.get(i);
            // Each cell is ch tall less a 4-pixel gap, so adjacent highlights stay apart.
            int[] box = {x, y + i * ch, x + cw, y + (i + 1) * ch - px(4)};
            shortcutBoxes.add(box);
            if (i == selectedShortcut) {
                ui.rect(box, px(3), 0x5599C8FF);
            } else if (mouseFree && inside(box)) {
                ui.rect(box, px(3), 0x26FFFFFF);
            }
            ui.icon(s.texture(), box[0] + (cw - icon) / 2f, box[1] + px(8), icon, WHITE);
            if (s.app() != null)
                OsShared.unreadBadge(ui, OsApps.unread(s.app()), box[0] + (cw + icon) / 2f + px(4), box[1] + px(10));
            String[] lines = ui.twoLines(s.name(), cw - px(4));
            for (int l = 0; l < lines.length; l++)
                ui.text(lines[l], box[0] + (cw - ui.textWidth(lines[l])) / 2f,
                        box[1] + px(58) + l * 10 * ui.p, WHITE, true, ui.p);
        }
    }

    /** Draws the taskbar; the returned string is the tooltip hovering a button asks for. */
    private String drawTaskbar(float[] wall) {
        int sw = ui.sw, sh = ui.sh, p = ui.p;
        int tb = px(TASKBAR);
        int y0 = sh - tb;
        acrylic(wall, 0, y0, sw, sh, 0);
        ui.g.fill(0, y0, sw, sh, 0xD81C1C1C); // a darker tint on the backdrop
        ui.g.fill(0, y0, sw, y0 + 1, 0x1FFFFFFF); // light rim at the top edge
        float cy = y0 + tb / 2f;
        String tip = null;
        taskbarBoxes.clear();

        int slot = px(TB_SLOT);
        List<OsApps.App> pinned = OsApps.taskbar();
        int n = 2 + pinned.size(); // Start and Search are part of the row too
        // The row of slots is centered. Example: 3 pinned apps gives n=5; at slot 40 on a 1920
        // screen, x = (1920-200)/2 = 860.
        int x = (sw - n * slot) / 2;
        int iconSize = px(TB_ICON);
        for (int i = 0; i < n; i++) {
            // The box is inset 2 pixels on each side and 4 pixels top and bottom, leaving gaps
            // between slots.
            int[] box = {x + i * slot + px(2), y0 + px(4), x + (i + 1) * slot - px(2), sh - px(4)};
            boolean hover = inside(box);
            OsApps.App app = i < 2 ? null : pinned.get(i - 2);
            OsWindow running = app == null ? null : windowOf(app.id());
            boolean active = running != null && running == focused && !running.minimized;
            // Start/Search have no app, so they get no running indicator.
            if (i == 0) startButton = box;

            if (app != null) {
                taskbarBoxes.add(box);
                if (hover) tip = app.name();
            }
            // Active apps share the held look of the open Start button.
            if ((i == 0 && startOpen) || active) ui.rect(box, px(4), hover ? 0x28FFFFFF : PRESSED);
            else if (hover) ui.rect(box, px(4), HOVER);
            float ix = x + i * slot + (slot - iconSize) / 2f, iy = cy - iconSize / 2f;
            if (i == 0) {
                ui.icon("logo", ix, iy, iconSize, WHITE);
            } else if (i == 1) {
                float s = iconSize * 0.8f; // the search icon is drawn a bit smaller
                ui.icon("search", x + slot + (slot - s) / 2f, cy - s / 2f, s, 0xFFE6E6E6);
            } else {
                ui.icon(app.texture(), ix, iy, iconSize, WHITE);
                OsShared.unreadBadge(ui, OsApps.unread(app.id()), ix + iconSize + px(3), iy + px(2));
            }
            if (running != null) { // running indicator under the slot
                int mw = active ? px(16) : px(6), mh = Math.max(2, px(3));
                // Adding mw % 2 to the right edge keeps odd widths whole. Example: mw 7 spans
                // -3..+4, which is 7 pixels. mh is at least 2 so the bar never vanishes.
                int mcx = (box[0] + box[2]) / 2;
                ui.rect(mcx - mw / 2, box[3] - mh - px(1),
                        mcx + mw / 2 + mw % 2, box[3] - px(1), mh / 2f, active ? ACCENT : 0xFF9A9A9A);
            }
        }

        // Weather at the left end.
        WeatherNow weather = WeatherNow.read(minecraft);
        if (weather != null) {
            int wx = px(12), wIcon = px(28);
            ui.icon("weather", wx, cy - wIcon / 2f, wIcon, WHITE);
            float tx = wx + wIcon + px(8);
            // The two lines sit just above and just below the taskbar's center line cy.
            ui.text(I18n.get("intranet.os.temperature", weather.temp()), tx, cy - 9 * p - px(1) + p, WHITE);
            ui.text(weather.skyName(), tx, cy + px(1) + p, GREY);
        }

        // System tray and clock, right aligned.
        int right = sw - px(12);
        int bell = px(16);
        int[] bellBox = {right - bell - px(12), y0 + px(4), right, sh - px(4)};
        if (inside(bellBox)) ui.rect(bellBox, px(4), HOVER);
        ui.icon("bell", right - bell - px(6), cy - bell / 2f, bell, 0xFFE6E6E6);
        // Tray items are laid out right to left; right moves past each one with a 2-pixel gap.
        right = bellBox[0] - px(2);
        String time = clock(), date = date();
        int cw = Math.max(ui.textWidth(time), ui.textWidth(date));
        int[] clockBox = {right - cw - px(16), y0 + px(4), right, sh - px(4)};
        if (inside(clockBox)) ui.rect(clockBox, px(4), HOVER);
        ui.text(time, right - px(8) - ui.textWidth(time), cy - 9 * p - px(1) + p, WHITE);
        ui.text(date, right - px(8) - ui.textWidth(date), cy + px(1) + p, WHITE);
        right = clockBox[0] - px(2);
        // Quick-settings stack: volume and network.
        int tray = px(16);
        int[] quick = {right - 2 * tray - px(24), y0 + px(4), right, sh - px(4)};
        if (inside(quick)) ui.rect(quick, px(4), HOVER);
        ui.icon("volume", right - px(8) - tray, cy - tray / 2f, tray, 0xFFE6E6E6);
        ui.icon("wifi", right - px(16) - 2 * tray, cy - tray / 2f, tray, 0xFFE6E6E6);
        right = quick[0] - px(2);
        // The chevron only shows a hover; it has no action.
        int[] chev = {right - tray - px(12), y0 + px(4), right, sh - px(4)};
        if (inside(chev)) ui.rect(chev, px(4), HOVER);
        ui.icon("chevron", right - px(6) - tray, cy - tray / 2f, tray, 0xFFE6E6E6);

        return tip;
    }

    private OsWindow windowOf(String id) {
        for (OsWindow w : windows) if (w.app.id().equals(id)) return w;
        return null;
    }

    private String clock() {
        return OsShared.clock(minecraft);
    }

    private String date() {
        return OsShared.date(minecraft, "intranet.os.date_format");
    }

    // === Start menu

    private void drawStartMenu(float[] wall) {
        int sw = ui.sw, sh = ui.sh;
        float d = ui.d;
        int p = ui.p;
        int tb = px(TASKBAR);

        // The panel fits the gap above the taskbar, never larger than its design size.
        float m = Math.min(d, (sh - tb - 24f * d) / MENU_H);
        int w = Math.round(MENU_W * m), h = Math.round(MENU_H * m);
        // The sheet rises into place, ease-out over 180 ms.
        float t = Math.min(1f, (Util.getMillis() - startOpenedAt) / 180f);
        // Cubic ease-out. At t=0.5, ease is 0.875, so the panel sits (1-0.875)*80d = 10d pixels
        // below its final spot.
        float ease = 1f - (1f - t) * (1f - t) * (1f - t);
        // The panel rests 12d above the taskbar and starts up to 80d lower while rising.
        int x0 = (sw - w) / 2, y1 = sh - tb - Math.round(12f * d) + Math.round((1f - ease) * 80f * d);
        int y0 = y1 - h, x1 = x0 + w;
        float r = 8f * m; // corner radius
        menuBox = new int[]{x0, y0, x1, y1};

        // Drop shadow and a faint rim.
        ui.shadow(x0, y0, x1, y1, r, Math.round(28f * m), Math.round(8f * m), 0.55f);
        ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, r + 1, 0x40767676);

        // The acrylic sheet and its dark tint.
        acrylic(wall, x0, y0, x1, y1, r);
        ui.rect(x0, y0, x1, y1, r, 0xE0242424);

        // Search box.
        int pad = Math.round(32f * m);
        int sy0 = y0 + Math.round(24f * m), sy1 = sy0 + Math.round(36f * m);
        ui.rect(x0 + pad, sy0, x1 - pad, sy1, (sy1 - sy0) / 2f, 0x30FFFFFF);
        // A 1-pixel inset over the lighter fill leaves a thin border around the search box.
        ui.rect(x0 + pad + 1, sy0 + 1, x1 - pad - 1, sy1 - 1, (sy1 - sy0) / 2f - 1, 0xFF1D1D1D);
        ui.rect(x0 + pad + Math.round(24f * m), sy1 - 2, x1 - pad - Math.round(24f * m), sy1, 1f, ACCENT);
        int si = Math.round(16f * m);
        float scy = (sy0 + sy1) / 2f;
        ui.icon("search", x0 + pad + Math.round(16f * m), scy - si / 2f, si, 0xFFB0B0B0);
        ui.text(ui.fit(I18n.get("intranet.os.search"), w - 2 * pad - Math.round(60f * m)), x0 + pad + Math.round(44f * m),
                ui.textTop(scy), 0xFF9A9A9A);

        // Header: "Pinned" and an "All apps" button.
        int hx = x0 + pad + Math.round(20f * m);
        float hy = y0 + Math.round(92f * m);
        ui.bold(I18n.get("intranet.os.pinned"), hx, ui.textTop(hy), WHITE, p);
        headerButton(I18n.get("intranet.os.all_apps"), x1 - pad - Math.round(20f * m), hy, m);

        // Pinned apps: paged grid. Scrolling over the grid flips pages; the
        // dots beside the grid show where you are.
        startAppBoxes.clear();
        int cols = PINNED_COLS, perPage = cols * PINNED_ROWS;
        List<OsApps.App> startApps = OsApps.start();
        // Ceiling division, with at least one page even when there are no apps. Example: 19 apps
        // at 18 per page gives 2 pages.
        int pages = Math.max(1, (startApps.size() + perPage - 1) / perPage);
        // Scrolling changes startPage without bounds, so it is clamped here each frame to
        // 0..pages-1.
        startPage = Math.max(0, Math.min(startPage, pages - 1));
        int first = startPage * perPage;
        // Integer division can leave up to cols-1 spare pixels at the right of the grid.
        int cellW = (w - 2 * pad) / cols, cellH = Math.round(84f * m);
        int gy = y0 + Math.round(116f * m);
        int icon = Math.round(32f * m);
        // Rows come from the total app count, capped at PINNED_ROWS. An empty list gives 0 rows,
        // so pinnedBox has no height and the wheel never flips pages.
        int shownRows = Math.min(PINNED_ROWS, (startApps.size() + cols - 1) / cols);
        pinnedBox = new int[]{x0, gy, x1, gy + shownRows * cellH};
        for (int i = 0; i < startApps.size(); i++) {
            OsApps.App app = startApps.get(i);
            int slot = i - first;
            if (slot < 0 || slot >= perPage) {
                // A placeholder for an app on another page keeps startAppBoxes index-aligned with
                // OsApps.start(), which mouseClicked relies on. Skipping it would launch the wrong
                // app.
                startAppBoxes.add(new int[4]);
                continue;
            }
            // slot % cols is the column and slot / cols is the row. Example: slot 7 with 6 columns
            // is column 1, row 1.
            int cx0 = x0 + pad + slot % cols * cellW, cy0 = gy + slot / cols * cellH;
            int[] box = {cx0 + 2, cy0 + 2, cx0 + cellW - 2, cy0 + cellH - 2};
            startAppBoxes.add(box);
            if (inside(box)) ui.rect(box, 4f * m, HOVER);
            ui.icon(app.texture(), cx0 + (cellW - icon) / 2f, cy0 + Math.round(14f * m), icon, WHITE);
            String name = ui.fit(app.name(), cellW - Math.round(8f * m));
            ui.text(name, cx0 + (cellW - ui.textWidth(name)) / 2f, cy0 + Math.round(56f * m), WHITE);
        }
        if (pages > 1) {
            int dot = Math.max(2, Math.round(5f * m)), gap = dot * 2;
            int dx = x1 - Math.round(14f * m);
            // The dots are centered on the grid. Their column height is pages*gap minus the last
            // gap's spare dot. Example: 2 pages, dot 5 gives 15.
            int dy = (pinnedBox[1] + pinnedBox[3]) / 2 - (pages * gap - dot) / 2;
            for (int k = 0; k < pages; k++) {
                int yy = dy + k * gap;
                ui.rect(dx - dot / 2, yy, dx - dot / 2 + dot, yy + dot, dot / 2f,
                        k == startPage ? WHITE : 0x66FFFFFF);
            }
        }

        // "Recommended": the recent entries.
        float ry = gy + shownRows * cellH + Math.round(24f * m);
        ui.bold(I18n.get("intranet.os.recommended"), hx, ui.textTop(ry), WHITE, p);
        headerButton(I18n.get("intranet.os.more"), x1 - pad - Math.round(20f * m), ry, m);

        int recW = (w - 2 * pad) / 2, recH = Math.round(56f * m);
        int recY = Math.round(ry + 22f * m);
        int bar = Math.round(64f * m);
        for (int i = 0; i < OsApps.RECENT.size(); i++) {
            // Entries fill two columns, left to right and then down.
            int rx0 = x0 + pad + i % 2 * recW, ry0 = recY + i / 2 * recH;
            // Stop before a recent entry would overlap the user/power bar plus an 8-unit margin.
            if (ry0 + recH > y1 - bar - Math.round(8f * m)) break;
            OsApps.Recent rec = OsApps.RECENT.get(i);
            int[] box = {rx0 + 2, ry0 + 2, rx0 + recW - 2, ry0 + recH - 2};
            if (inside(box)) ui.rect(box, 4f * m, HOVER);
            float rcy = ry0 + recH / 2f;
            ui.icon(rec.icon(), rx0 + Math.round(16f * m), rcy - icon / 2f, icon, WHITE);
            int tx = rx0 + Math.round(16f * m) + icon + Math.round(14f * m);
            int maxW = recW - (tx - rx0) - Math.round(8f * m);
            ui.text(ui.fit(rec.name(), maxW), tx, rcy - 9 * p - Math.round(1f * m) + p, WHITE);
            ui.text(ui.fit(I18n.get(rec.ageKey(), rec.age()), maxW),
                    tx, rcy + Math.round(2f * m) + p, GREY);
        }

        // User/power bar along the panel's rounded bottom.
        int by0 = y1 - bar;
        ui.rectBottom(x0, by0, x1, y1, r, 0x40000000);
        ui.g.fill(x0, by0, x1, by0 + 1, 0x1AFFFFFF);
        float bcy = (by0 + y1) / 2f;
        int avatar = Math.round(32f * m);
        int ax = x0 + Math.round(52f * m);
        int[] userBox = {ax - Math.round(12f * m), by0 + Math.round(12f * m),
                ax + avatar + Math.round(12f * m) + ui.textWidth(playerName()), y1 - Math.round(12f * m)};
        if (inside(userBox)) ui.rect(userBox, 4f * m, HOVER);
        ui.icon("user", ax, bcy - avatar / 2f, avatar, WHITE);
        ui.text(playerName(), ax + avatar + Math.round(12f * m), ui.textTop(bcy), WHITE);
        int pw = Math.round(40f * m);
        int pxr = x1 - Math.round(52f * m);
        powerButton = new int[]{pxr - pw, Math.round(bcy - pw / 2f), pxr, Math.round(bcy + pw / 2f)};
        if (inside(powerButton)) ui.rect(powerButton, 4f * m, HOVER);
        int pi = Math.round(18f * m);
        ui.icon("power", pxr - pw / 2f - pi / 2f, bcy - pi / 2f, pi, 0xFFE6E6E6);
    }

    /** A header button with a label and an arrow, right aligned at {@code right}. */
    private void headerButton(String label, int right, float cy, float m) {
        int arrow = Math.round(10f * m);
        int w = ui.textWidth(label) + arrow + Math.round(28f * m);
        int h = Math.round(24f * m);
        int[] box = {right - w, Math.round(cy - h / 2f), right, Math.round(cy + h / 2f)};
        ui.rect(box, 4f * m, 0x1AFFFFFF);
        ui.rect(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, 4f * m - 1,
                inside(box) ? 0x28FFFFFF : 0x10FFFFFF);
        ui.text(label, box[0] + Math.round(10f * m), ui.textTop(cy), WHITE);
        ui.icon("arrow", right - Math.round(10f * m) - arrow, cy - arrow / 2f, arrow, WHITE);
    }

    private String playerName() {
        // There is an empty name when no player is present.
        return minecraft.player != null ? minecraft.player.getGameProfile().getName() : "";
    }

    // === Input

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        ui.mouseFromGui(mouseX, mouseY);
    }

    /** The Start button's action — also what the Windows key does (toggle the menu). */
    private void toggleStart() {
        if (startOpen) {
            startOpen = false;
        } else {
            startOpen = true;
            startPage = 0;
            // The current time, so the rise animation plays.
            startOpenedAt = Util.getMillis();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        measure();
        ui.mouseFromGui(mouseX, mouseY);
        int mx = ui.mx, my = ui.my;
        // A new press forgets any earlier one. The press is only kept if it lands in a window.
        pressed = null;

        // The Start button toggles the menu.
        if (button == 0 && inside(startButton)) {
            toggleStart();
            return true;
        }

        if (startOpen) {
            if (button == 0) {
                if (inside(powerButton)) {
                    onClose(); // power off the desktop
                    return true;
                }
                for (int i = 0; i < startAppBoxes.size(); i++)
                    if (inside(startAppBoxes.get(i))) {
                        // Index i here matches OsApps.start() only because drawStartMenu adds a
                        // box for every app, including an empty placeholder for apps on other
                        // pages. The boxes come from the last frame drawn.
                        if (open(OsApps.start().get(i).id()) != null)
                            startOpen = false;
                        return true;
                    }
            }
            // The click is consumed whether or not it lands inside the panel, so nothing behind
            // the open menu reacts.
            if (!inside(menuBox)) startOpen = false;
            return true;
        }

        for (int i = 0; i < taskbarBoxes.size(); i++)
            if (inside(taskbarBoxes.get(i))) {
                // Only pinned app slots were added to taskbarBoxes, and Start and Search were not,
                // so index i matches OsApps.taskbar().get(i).
                if (button == 0) taskbarClicked(OsApps.taskbar().get(i));
                return true;
            }
        // Everything at or below deskHeight is taskbar, so a click there is consumed.
        if (my >= deskHeight()) return true; // clicking the empty taskbar does nothing

        OsWindow w = windowAt(mx, my);
        if (w != null) {
            // focus() reorders the list, so it is only called when the window is not already
            // focused and on top.
            if (w != focused || windows.get(windows.size() - 1) != w) focus(w);
            selectedShortcut = -1; // clicking a window deselects the desktop
            pressed = w;
            w.mouseClicked(ui, mx, my, button, deskHeight()); // buttons fire on release
            return true;
        }

        // Empty desktop: shortcut selection and double-click.
        focused = null;
        int hit = -1;
        for (int i = 0; i < shortcutBoxes.size(); i++)
            if (inside(shortcutBoxes.get(i))) hit = i;
        long now = Util.getMillis();
        // A double-click needs the same shortcut already selected, a left button, and less than
        // 400 ms since the last shortcut click.
        if (hit >= 0 && hit == selectedShortcut && now - lastShortcutClick < DOUBLE_CLICK_MS && button == 0) {
            String app = OsApps.desktop().get(hit).app();
            // A folder shortcut opens the Files window at that folder.
            if (app != null && app.startsWith("files#")) {
                if (open("files") instanceof FilesApp files)
                    files.folder(FilesApp.Folder.byKey(app.substring("files#".length())));
                selectedShortcut = -1;
            } else if (app != null) {
                open(app);
                selectedShortcut = -1;
            }
            // Resetting the time means a third quick click starts a new pair instead of counting
            // as another double-click.
            lastShortcutClick = 0;
            return true;
        }
        selectedShortcut = hit;
        lastShortcutClick = now;
        return true;
    }

    /** Clicking a taskbar app: launch it, restore it, minimize it when focused, else focus it. */
    private void taskbarClicked(OsApps.App app) {
        OsWindow w = windowOf(app.id());
        if (w == null) open(app.id());
        else if (w.minimized) {
            w.minimized = false;
            focus(w);
        } else if (w == focused) minimize(w);
        else focus(w);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        ui.mouseFromGui(mouseX, mouseY);
        OsWindow w = pressed;
        pressed = null;
        // The window may have closed between press and release, for example from an app's tick.
        if (w != null && windows.contains(w)) {
            switch (w.mouseReleased(ui, ui.mx, ui.my, button)) {
                case MINIMIZE -> minimize(w);
                case CLOSE -> close(w.app);
                default -> { }
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        ui.mouseFromGui(mouseX, mouseY);
        if (pressed != null && windows.contains(pressed))
            pressed.mouseDragged(ui, ui.mx, Math.min(ui.my, deskHeight() - 1));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        measure();
        ui.mouseFromGui(mouseX, mouseY);
        if (startOpen) {
            if (inside(pinnedBox) && scrollY != 0)
                startPage += scrollY < 0 ? 1 : -1; // wheel down -> next page
            return true;
        }
        OsWindow w = windowAt(ui.mx, ui.my);
        // Scroll is forwarded only over a window's content area, not its frame.
        if (w != null && Ui.inside(w.content, ui.mx, ui.my))
            w.app.mouseScrolled(ui, ui.mx, ui.my, scrollY);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Esc first closes the Start menu. Only when the menu is closed does it reach the focused
        // app and then the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && startOpen) {
            startOpen = false;
            return true;
        }
        // The Windows key toggles the menu the way the Start button does.
        if (keyCode == GLFW.GLFW_KEY_LEFT_SUPER || keyCode == GLFW.GLFW_KEY_RIGHT_SUPER) {
            toggleStart();
            return true;
        }
        // While the menu is open, keys never reach an app.
        if (!startOpen && focused != null && !focused.minimized)
            if (focused.app.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
            // The focused app had no use for Esc: it closes the desktop.
            return super.keyPressed(keyCode, scanCode, modifiers);
        // Every other key is consumed, even when the focused app ignored it.
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!startOpen && focused != null && !focused.minimized)
            return focused.app.charTyped(c, modifiers);
        // Typed characters are reported unhandled when the menu is open or no window is focused.
        return false;
    }
}
