package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.Calculator;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * The calculator: a display with the running expression over the number (or the error), a
 * keypad, and the history of finished calculations beside it, or behind a toggle when narrow.
 * All arithmetic lives in {@link Calculator}; one per window, forgotten when it closes.
 */
public final class CalculatorApp implements OsApp {

    public static final String ID = "calculator";
    /**
     * The keypad, four to a row, as the action each key sends: E is CE, C clears all, B is
     * backspace, N negates; the rest are typed. The last key, "=", spans the bottom row.
     */
    private static final String KEYS = "%ECB789/456*123-N0.+=";

    private final Calculator calc = new Calculator();
    /** Narrow layout only: the history shows in place of the keypad. */
    private boolean showHistory;

    private final int[][] keyBoxes = new int[KEYS.length()][4];
    private int[] themeBox = new int[4], historyBox = new int[4], clearBox = new int[4];
    private int[] historyArea = new int[4];
    private final List<int[]> rowBoxes = new ArrayList<>();
    private final List<String> rowResults = new ArrayList<>();
    private int historyScroll;

    public CalculatorApp(OsContext os) {}

    @Override public String id() { return ID; }
    @Override public String title() { return I18n.get("intranet.app.calculator"); }
    @Override public ResourceLocation icon() { return OsApps.iconTexture(ID); }
    @Override public float[] preferredSize() { return new float[] {640, 540}; }
    @Override public int background() { return AppKit.side(AppKit.theme()); }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        ui.g.fill(x0, y0, x1, y1, AppKit.side(t));
        // Fresh boxes every frame, so controls not drawn this frame catch no clicks.
        for (int i = 0; i < keyBoxes.length; i++) keyBoxes[i] = new int[4];
        historyBox = new int[4];
        clearBox = new int[4];
        historyArea = new int[4];
        rowBoxes.clear();
        rowResults.clear();

        boolean narrow = AppKit.narrow(ui, x1 - x0);
        int headH = ui.px(48);
        float hcy = y0 + headH / 2f;
        int bs = ui.px(34);
        themeBox = new int[] {x1 - ui.px(10) - bs, Math.round(hcy - bs / 2f),
                x1 - ui.px(10), Math.round(hcy + bs / 2f)};
        AppKit.themeButton(ui, t, themeBox);

        // Wide: the history panel takes about 38 % at the right, between px(220) and px(300).
        int panelW = narrow ? 0 : Math.max(ui.px(220), Math.min(ui.px(300), Math.round((x1 - x0) * 0.38f)));
        int cx1 = x1 - panelW;
        String history = I18n.get("intranet.calculator.history");
        if (narrow) {
            int segH = ui.px(32);
            historyBox = new int[] {x0 + ui.px(12), Math.round(hcy - segH / 2f),
                    x0 + ui.px(12) + ui.textWidth(history) + ui.px(28), Math.round(hcy + segH / 2f)};
            AppKit.segment(ui, t, historyBox, history, showHistory);
        } else {
            AppKit.title(ui, ui.fitBold(history, themeBox[0] - cx1 - ui.px(16), ui.p + 1),
                    cx1 + ui.px(8), hcy, t.text());
        }

        int pad = ui.px(12);
        int top = y0 + headH;
        // The display takes a quarter of the height below the header, between px(90) and px(140).
        int displayH = Math.max(ui.px(90), Math.min(ui.px(140), (y1 - top) / 4));
        display(ui, t, x0 + pad, top, cx1 - pad, top + displayH);
        int below = top + displayH + ui.px(10);
        if (!narrow) {
            keypad(ui, t, x0 + pad, below, cx1 - pad, y1 - pad);
            history(ui, t, cx1 + ui.px(4), top, x1 - pad, y1 - pad);
        } else if (showHistory) {
            history(ui, t, x0 + pad, below, x1 - pad, y1 - pad);
        } else {
            keypad(ui, t, x0 + pad, below, x1 - pad, y1 - pad);
        }
    }

    /** The running expression, right-aligned above the number, or the error in its place. */
    private void display(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, ui.px(8) + 1, t.line());
        ui.rect(x0, y0, x1, y1, ui.px(8), t.card());
        int pad = ui.px(14), w = x1 - x0 - 2 * pad;
        ui.clip(x0, y0, x1, y1);
        String expr = ui.fit(calc.expression(), w);
        ui.text(expr, x1 - pad - ui.textWidth(expr), y0 + pad, t.muted());

        Calculator.Error error = calc.error();
        String big = error == null ? calc.entry()
                : I18n.get("intranet.calculator.error." + error.name().toLowerCase(Locale.ROOT));
        // The number is as large as fits the width and the room under the expression, up to 4x
        // the text scale; an error message up to 2x.
        int room = y1 - pad - (y0 + pad + 11 * ui.p);
        int scale = Math.max(ui.p, Math.min(Math.round(ui.p * (error == null ? 4f : 2f)), room / 8));
        while (scale > ui.p && ui.boldWidth(big, scale) > w) scale--;
        big = ui.fitBold(big, w, scale);
        ui.bold(big, x1 - pad - ui.boldWidth(big, scale), y1 - pad - 8 * scale,
                error == null ? t.text() : t.noticeAccent("error"), scale);
        ui.unclip();
    }

    /** Six rows of four keys; "=" fills the last row. Keys without effect in an error are disabled. */
    private void keypad(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        int gap = ui.px(6);
        float kw = (x1 - x0 - 3 * gap) / 4f;
        float kh = (y1 - y0 - 5 * gap) / 6f;
        boolean error = calc.error() != null;
        for (int i = 0; i < KEYS.length(); i++) {
            char k = KEYS.charAt(i);
            float kx = x0 + (i % 4) * (kw + gap);
            float ky = y0 + (i / 4) * (kh + gap);
            int[] box = {Math.round(kx), Math.round(ky), k == '=' ? x1 : Math.round(kx + kw), Math.round(ky + kh)};
            // Digits, the point, "=", CE, C and backspace all leave the error; the others are ignored.
            boolean on = !error || "0123456789.=ECB".indexOf(k) >= 0;
            keyBoxes[i] = AppKit.button(ui, t, box, label(k), k == '=', on);
        }
    }

    private static String label(char k) {
        return switch (k) {
            case 'E' -> "CE";
            case 'C' -> "C";
            case 'B' -> "\u232b";
            case 'N' -> "\u00b1";
            case '+', '-', '*', '/' -> Calculator.symbol(k);
            default -> String.valueOf(k);
        };
    }

    /** Finished calculations, newest first; a click takes the result back into the display. */
    private void history(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        List<Calculator.Entry> entries = calc.history();
        if (entries.isEmpty()) {
            AppKit.paragraph(ui, I18n.get("intranet.calculator.history.empty"), x0 + ui.px(8), y0 + ui.px(8),
                    x1 - x0 - ui.px(16), t.muted());
            historyScroll = 0;
            return;
        }
        String clear = I18n.get("intranet.calculator.history.clear");
        int footH = ui.px(34);
        clearBox = new int[] {x1 - ui.textWidth(clear) - ui.px(20), y1 - footH, x1, y1};
        AppKit.flat(ui, t, clearBox, clear, t.muted(), ui.p);

        historyArea = new int[] {x0, y0, x1, y1 - footH - ui.px(4)};
        int rowH = ui.px(58), view = historyArea[3] - historyArea[1], total = entries.size() * rowH;
        historyScroll = Math.max(0, Math.min(historyScroll, total - view));
        int lineH = 11 * ui.p, w = x1 - x0 - ui.px(28);
        ui.clip(historyArea[0], historyArea[1], historyArea[2], historyArea[3]);
        for (int i = 0; i < entries.size(); i++) {
            int ry = y0 + i * rowH - historyScroll;
            if (ry + rowH < historyArea[1] || ry > historyArea[3]) continue;
            int[] box = {x0, ry, x1 - ui.px(8), ry + rowH};
            rowBoxes.add(box);
            rowResults.add(entries.get(i).result());
            if (ui.hover(box)) ui.rect(box, ui.px(6), AppKit.hoverRow(t));
            int right = box[2] - ui.px(10);
            int ty = ry + (rowH - lineH - 8 * (ui.p + 1) - ui.px(4)) / 2;
            String expr = ui.fit(entries.get(i).expression(), w);
            ui.text(expr, right - ui.textWidth(expr), ty, t.muted());
            String result = ui.fitBold(entries.get(i).result(), w, ui.p + 1);
            ui.bold(result, right - ui.boldWidth(result, ui.p + 1), ty + lineH + ui.px(4), t.text(), ui.p + 1);
        }
        ui.unclip();
        AppKit.scrollbar(ui, t, x1 - ui.px(3), historyArea[1], historyArea[3], view, total, historyScroll);
    }

    @Override
    public String tooltip(Ui ui) {
        if (ui.hover(themeBox)) return I18n.get(AppKit.theme().dark()
                ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
        return null;
    }

    /** One keypad key. */
    private void press(char k) {
        switch (k) {
            case 'E' -> calc.clearEntry();
            case 'C' -> calc.clear();
            case 'B' -> calc.backspace();
            case 'N' -> calc.negate();
            default -> calc.type(k);
        }
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        if (button != 0) return false;
        if (Ui.inside(themeBox, x, y)) { SiteThemes.toggle(""); return true; }
        if (Ui.inside(historyBox, x, y)) { showHistory = !showHistory; return true; }
        if (Ui.inside(clearBox, x, y)) { calc.clearHistory(); return true; }
        for (int i = 0; i < keyBoxes.length; i++)
            if (Ui.inside(keyBoxes[i], x, y)) { press(KEYS.charAt(i)); return true; }
        // Rows scrolled out of the list are clipped, so only clicks inside it count.
        if (Ui.inside(historyArea, x, y))
            for (int i = 0; i < rowBoxes.size(); i++)
                if (Ui.inside(rowBoxes.get(i), x, y)) {
                    calc.use(rowResults.get(i));
                    showHistory = false;
                    return true;
                }
        return false;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        if (Ui.inside(historyArea, x, y))
            historyScroll = Math.max(0, historyScroll - (int) Math.round(amount * ui.px(58)));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_C) {
            if (calc.error() == null) Minecraft.getInstance().keyboardHandler.setClipboard(calc.entry());
            return true;
        }
        if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_V) {
            calc.use(Minecraft.getInstance().keyboardHandler.getClipboard().trim());
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> calc.equals();
            case GLFW.GLFW_KEY_BACKSPACE -> calc.backspace();
            case GLFW.GLFW_KEY_DELETE -> calc.clearEntry();
            // Escape clears first; once clear, it is left to the shell (close or go home).
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (calc.isClear()) return false;
                calc.clear();
            }
            default -> { return false; }
        }
        return true;
    }

    /** Digits, the point and the operators as typed, including x, : and , aliases. */
    @Override
    public boolean charTyped(char c, int modifiers) {
        return calc.type(c);
    }
}
