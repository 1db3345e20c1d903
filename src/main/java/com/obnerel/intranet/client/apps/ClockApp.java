/*
 * Draws a three-tab clock window (game and real time side by side, a stopwatch with laps, and a
 * countdown with adjust and preset buttons) and turns mouse and key input into calls on the shared
 * stopwatch and countdown held in ClockState. Each render call first clears and then rebuilds the
 * hit boxes stored in fields, and mouseClicked tests clicks against them, so a click only lands on
 * controls from the most recently drawn frame. The app keeps no timer state of its own, only the
 * current tab and the lap list's scroll offset. Before a call that changes the countdown, input
 * handlers call ClockState.silence so that a bell still ringing from a finished timer stops.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.Timers;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * Three tabs: the in-game clock next to real time (with the calendar line when that mod is
 * loaded), a stopwatch with laps, and a countdown with presets. Everything is read at draw time.
 */
public final class ClockApp implements OsApp {

    public static final String ID = "clock";
    /**
     * Tab indices: they index TABS and tabBoxes, and keyPressed derives them as key minus
     * GLFW_KEY_1, so their order must match TABS.
     */
    public static final int CLOCK = 0, STOPWATCH = 1, TIMER = 2;
    private static final String[] TABS = {"clock", "stopwatch", "timer"};
    /**
     * mouseClicked maps presetBoxes.get(i) to PRESETS[i], which works because timer adds the boxes
     * in flat order, row by row.
     */
    private static final int[] PRESETS = {1, 3, 5, 10, 15, 30}; // minutes
    /**
     * Each pair is a button label and a signed millisecond delta kept as a string; mouseClicked
     * runs the second part through Long.parseLong, so it must stay a plain integer, and
     * adjustBoxes index i matches row i here.
     */
    private static final String[][] ADJUST = {{"\u22121:00", "-60000"}, {"\u22120:10", "-10000"},
            {"+0:10", "10000"}, {"+1:00", "60000"}};

    private int tab = CLOCK;
    /**
     * Rebuilt on every render; before the first frame every box is all zeros.
     */
    private final int[][] tabBoxes = new int[TABS.length][4];
    private int[] themeBox = new int[4];
    private int[] startBox = new int[4], lapBox = new int[4], resetBox = new int[4], okBox = new int[4];
    private final List<int[]> presetBoxes = new ArrayList<>(), adjustBoxes = new ArrayList<>();
    private int[] lapArea = new int[4];
    /**
     * lapScroll is the lap list's pixel offset from the top, and lapTotal is the full height of
     * all lap rows, 0 when there are none.
     */
    private int lapScroll, lapTotal;

    public ClockApp(OsContext os) {}

    @Override public String id() { return ID; }
    @Override public String title() { return I18n.get("intranet.app.clock"); }
    @Override public ResourceLocation icon() { return OsApps.iconTexture("clock"); }
    @Override public float[] preferredSize() { return new float[] {720, 500}; }
    /** The theme's side colour, the same one the content is filled with. */
    @Override public int background() { return AppKit.side(AppKit.theme()); }

    /** Jump to a tab from outside. */
    public void tab(int tab) { this.tab = Math.max(0, Math.min(TABS.length - 1, tab)); }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        ui.g.fill(x0, y0, x1, y1, AppKit.side(t));
        // Only the active tab's drawing refills these boxes, so clearing them here keeps a box
        // from an earlier frame or another tab from catching clicks; okBox, for example, is only
        // set while the timer is done.
        startBox = new int[4]; lapBox = new int[4]; resetBox = new int[4]; okBox = new int[4];
        lapArea = new int[4];
        presetBoxes.clear(); adjustBoxes.clear();

        int headH = ui.px(52);
        float hcy = y0 + headH / 2f;
        int bs = ui.px(36);
        // A square button of side bs, set 10 px in from the right edge and centred on the header's
        // middle line.
        themeBox = new int[] {x1 - ui.px(10) - bs, Math.round(hcy - bs / 2f),
                x1 - ui.px(10), Math.round(hcy + bs / 2f)};
        AppKit.themeButton(ui, t, themeBox);
        int x = x0 + ui.px(10), segH = ui.px(34);
        // The tabs share whatever width is left of the theme button, minus an 8 px gap.
        int avail = themeBox[0] - ui.px(8) - x;
        for (int i = 0; i < TABS.length; i++) {
            String label = I18n.get("intranet.clock.tab." + TABS[i]);
            // A tab is its label plus 28 px, at least 84 px, and never wider than a third of
            // avail; with px as identity, avail 600 and a 50 px label give min(200, max(84, 78)) =
            // 84.
            int w = Math.min(avail / TABS.length, Math.max(ui.px(84), ui.textWidth(label) + ui.px(28)));
            tabBoxes[i] = new int[] {x, Math.round(hcy - segH / 2f), x + w, Math.round(hcy + segH / 2f)};
            AppKit.segment(ui, t, tabBoxes[i], label, i == tab);
            x += w + ui.px(4);
        }

        int top = y0 + headH;
        // The default branch covers CLOCK and any other value.
        switch (tab) {
            case STOPWATCH -> stopwatch(ui, t, x0, top, x1, y1);
            case TIMER -> timer(ui, t, x0, top, x1, y1);
            default -> clocks(ui, t, x0, top, x1, y1);
        }
    }

    // ── clock ───────────────────────────────────────────────────────────────────────────────────

    private static void card(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, ui.px(8) + 1, t.line());
        ui.rect(x0, y0, x1, y1, ui.px(8), t.card());
    }

    /** The largest scale up to {@code max}, but not below {@code ui.p}, at which {@code s} fits {@code w}. */
    private static int bigScale(Ui ui, String s, int w, float max) {
        // Starts at ui.p times max, rounded, and steps down one unit at a time until the bold text
        // fits w or the scale reaches ui.p; with ui.p 2 and max 4.5 it tries 9, then 8, and so on.
        int scale = Math.max(ui.p, Math.round(ui.p * max));
        while (scale > ui.p && ui.boldWidth(s, scale) > w) scale--;
        return scale;
    }

    private void clocks(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        Minecraft mc = Minecraft.getInstance();
        int pad = ui.px(12);
        // Narrow windows stack the two cards top and bottom; wider ones put them side by side,
        // split at the middle.
        boolean narrow = AppKit.narrow(ui, x1 - x0);
        int[] a, b;
        if (narrow) {
            int mid = y0 + (y1 - y0) / 2;
            a = new int[] {x0 + pad, y0 + ui.px(4), x1 - pad, mid - pad / 2};
            b = new int[] {x0 + pad, mid + pad / 2, x1 - pad, y1 - pad};
        } else {
            int mid = (x0 + x1) / 2;
            a = new int[] {x0 + pad, y0 + ui.px(4), mid - pad / 2, y1 - pad};
            b = new int[] {mid + pad / 2, y0 + ui.px(4), x1 - pad, y1 - pad};
        }

        // ticks is also the card's day fraction, ticks / 24000, and through daytime it picks the
        // period label.
        long ticks = AppKit.dayTicks(mc);
        List<String> gameLines = new ArrayList<>();
        gameLines.add(I18n.get("intranet.clock.day", AppKit.gameDay(mc)) + "  \u00b7  "
                + I18n.get("intranet.clock.daytime." + daytime(ticks)));
        gameLines.add(AppKit.format(AppKit.gameDate(mc), "intranet.clock.date"));
        if (AppKit.calendarMod(mc)) gameLines.add(I18n.get("intranet.clock.calendar"));
        clockCard(ui, t, a, I18n.get("intranet.clock.game"), AppKit.gameClock(mc), gameLines,
                ticks / 24000f);

        LocalTime now = LocalTime.now();
        LocalDate today = LocalDate.now();
        List<String> realLines = new ArrayList<>();
        realLines.add(AppKit.format(today, "intranet.clock.date"));
        realLines.add(ZoneId.systemDefault().getId());
        // The real day fraction is seconds since midnight over 86400, so 18:00:00 gives 64800 /
        // 86400 = 0.75.
        clockCard(ui, t, b, I18n.get("intranet.clock.real"),
                String.format("%02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond()),
                realLines, now.toSecondOfDay() / 86400f);
    }

    private static String daytime(long ticks) {
        // Each 1000 ticks is one hour bucket: 6500 gives 6 (morning), 13000 gives 13 (day), 19000
        // gives 19 (evening), and 22000 or anything below 6000 gives night.
        long h = ticks / 1000;
        return h >= 6 && h < 12 ? "morning" : h >= 12 && h < 18 ? "day"
                : h >= 18 && h < 21 ? "evening" : "night";
    }

    private static void clockCard(Ui ui, PageTheme t, int[] c, String label, String time,
                                  List<String> lines, float dayPart) {
        card(ui, t, c[0], c[1], c[2], c[3]);
        int pad = ui.px(16), w = c[2] - c[0] - 2 * pad, lineH = 11 * ui.p;
        int scale = bigScale(ui, time, w, 4.5f);
        // Height of the whole stack (label, gap, big time 8 * scale tall, gap, the info lines, gap
        // and the bar), measured so the stack can be centred vertically.
        int h = lineH + ui.px(6) + 8 * scale + ui.px(12) + lines.size() * lineH + ui.px(14) + ui.px(6);
        // The stack is centred in the card but never starts less than pad from its top; if it is
        // taller than the card, the clip set below cuts off the bottom.
        int y = c[1] + Math.max(pad, (c[3] - c[1] - h) / 2);

        ui.clip(c[0], c[1], c[2], c[3]);
        ui.text(ui.fit(label, w), c[0] + pad, y, t.muted());
        y += lineH + ui.px(6);
        ui.bold(time, (c[0] + c[2] - ui.boldWidth(time, scale)) / 2f, y, t.text(), scale);
        y += 8 * scale + ui.px(12);
        for (String s : lines) {
            String f = ui.fit(s, w);
            ui.text(f, (c[0] + c[2] - ui.textWidth(f)) / 2f, y, t.muted());
            y += lineH;
        }

        // where we are in the day — a slot with the sun or moon gliding along it
        y += ui.px(14);
        int bx0 = c[0] + pad, bx1 = c[2] - pad;
        ui.rect(bx0, y, bx1, y + ui.px(6), ui.px(3), t.dark() ? 0xFF3A3A3A : 0xFFE0E0E0);
        // dayPart is clamped to 0..1, so fx always stays on the bar.
        int fx = bx0 + Math.round((bx1 - bx0) * Math.max(0, Math.min(1, dayPart)));
        // The fill is at least 6 px wide, so it still shows just after midnight, when fx sits at
        // bx0.
        ui.rect(bx0, y, Math.max(bx0 + ui.px(6), fx), y + ui.px(6), ui.px(3), t.primary());
        int s = ui.px(16);
        // The sun shows from a quarter to three quarters of the day; exactly 0.75 already shows
        // the moon.
        boolean sun = dayPart >= 0.25f && dayPart < 0.75f;
        // The icon is centred on fx and raised 14 px above the bar's middle line.
        ui.icon(sun ? "sun" : "moon", fx - s / 2f, y + ui.px(3) - s / 2f - ui.px(14), s, t.muted());
        ui.unclip();
    }

    // ── stopwatch ───────────────────────────────────────────────────────────────────────────────

    private void stopwatch(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        long now = System.currentTimeMillis();
        Timers.Stopwatch sw = ClockState.STOPWATCH;
        int pad = ui.px(12);
        boolean narrow = AppKit.narrow(ui, x1 - x0);
        // When narrow, the card takes at least 150 px or 45% of the area's height, whichever is
        // more; otherwise it is a fixed 190 px.
        int cardBottom = narrow ? y0 + Math.max(ui.px(150), (y1 - y0) * 9 / 20) : y0 + ui.px(190);
        card(ui, t, x0 + pad, y0 + ui.px(4), x1 - pad, cardBottom);

        String time = Timers.format(sw.elapsed(now), true);
        int scale = bigScale(ui, time, x1 - x0 - 2 * pad - ui.px(32), 5f);
        int bh = ui.px(36);
        // Centres the time plus the button row (8 * scale, a 16 px gap and bh) inside the card,
        // below its 4 px top inset.
        int ty = y0 + ui.px(4) + (cardBottom - y0 - ui.px(4) - 8 * scale - ui.px(16) - bh) / 2;
        ui.bold(time, (x0 + x1 - ui.boldWidth(time, scale)) / 2f, ty, t.text(), scale);

        int by = ty + 8 * scale + ui.px(16);
        // Stop while running, Resume when paused with time on the clock, Start when elapsed time
        // is zero.
        String start = I18n.get(sw.running() ? "intranet.clock.stop"
                : sw.elapsed(now) > 0 ? "intranet.clock.resume" : "intranet.clock.start");
        int bw = Math.max(ui.px(96), Math.max(ui.textWidth(start),
                ui.textWidth(I18n.get("intranet.clock.reset"))) + ui.px(24));
        int gap = ui.px(8);
        // Left edge of three equal buttons and two gaps, centred across the window.
        int bx = (x0 + x1 - 3 * bw - 2 * gap) / 2;
        startBox = AppKit.button(ui, t, new int[] {bx, by, bx + bw, by + bh}, start, true, true);
        // The lap button's last flag follows sw.running(), and the reset button's follows whether
        // any time has elapsed.
        lapBox = AppKit.button(ui, t, new int[] {bx + bw + gap, by, bx + 2 * bw + gap, by + bh},
                I18n.get("intranet.clock.lap.button"), false, sw.running());
        resetBox = AppKit.button(ui, t, new int[] {bx + 2 * (bw + gap), by, bx + 3 * bw + 2 * gap, by + bh},
                I18n.get("intranet.clock.reset"), false, sw.elapsed(now) > 0);

        List<Timers.Stopwatch.Lap> laps = sw.laps();
        // The lap list fills the space from 10 px under the card down to 6 px above the bottom.
        int ly = cardBottom + ui.px(10);
        lapArea = new int[] {x0 + pad, ly, x1 - pad, y1 - ui.px(6)};
        if (laps.isEmpty()) {
            String hint = I18n.get("intranet.clock.laps.empty");
            AppKit.paragraph(ui, hint, x0 + pad + ui.px(8), ly + ui.px(6), x1 - x0 - 2 * pad - ui.px(16), t.muted());
            lapTotal = 0;
            return;
        }

        int rowH = ui.px(32);
        lapTotal = laps.size() * rowH;
        int view = lapArea[3] - lapArea[1];
        // Clamps the offset to 0..lapTotal-view; with 10 laps (320 px) and a 200 px view the most
        // is 120, and when the laps fit the view the result is 0; mouseScrolled only clamps at 0,
        // so the upper bound is applied here.
        lapScroll = Math.max(0, Math.min(lapScroll, lapTotal - view));
        long best = Long.MAX_VALUE, worst = 0;
        // One pass finds the shortest and longest lap times used for colouring.
        for (Timers.Stopwatch.Lap l : laps) { best = Math.min(best, l.time()); worst = Math.max(worst, l.time()); }
        ui.clip(lapArea[0], lapArea[1], lapArea[2], lapArea[3]);
        int cx = (lapArea[0] + lapArea[2]) / 2;
        for (int i = 0; i < laps.size(); i++) {
            Timers.Stopwatch.Lap l = laps.get(i);
            int ry = ly + i * rowH - lapScroll;
            // Rows lying entirely outside the list area are skipped instead of drawn.
            if (ry + rowH < lapArea[1] || ry > lapArea[3]) continue;
            // Even-indexed rows get a faint background stripe.
            if (i % 2 == 0) ui.rect(lapArea[0], ry, lapArea[2], ry + rowH, ui.px(4), t.dark() ? 0xFF262626 : 0xFFEDEDED);
            float cy = ry + rowH / 2f;
            // with two laps or fewer there is no fastest/slowest to point out, so they stay neutral
            int color = laps.size() > 2 && l.time() == best ? 0xFF2E9E58
                    : laps.size() > 2 && l.time() == worst ? 0xFFD13438 : t.text();
            // Three columns: the lap number on the left, the lap's own time centred, and the
            // running total on the right.
            ui.text(I18n.get("intranet.clock.lap", l.number()), lapArea[0] + ui.px(12), ui.textTop(cy), t.muted());
            String lt = Timers.format(l.time(), true);
            ui.text(lt, cx - ui.textWidth(lt) / 2f, ui.textTop(cy), color);
            String tt = Timers.format(l.total(), true);
            ui.text(tt, lapArea[2] - ui.px(12) - ui.textWidth(tt), ui.textTop(cy), t.muted());
        }
        ui.unclip();
        AppKit.scrollbar(ui, t, lapArea[2] - ui.px(2), lapArea[1], lapArea[3], view, lapTotal, lapScroll);
    }

    // ── timer ───────────────────────────────────────────────────────────────────────────────────

    private void timer(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        long now = System.currentTimeMillis();
        Timers.Countdown cd = ClockState.TIMER;
        int pad = ui.px(12);
        card(ui, t, x0 + pad, y0 + ui.px(4), x1 - pad, y1 - pad);

        int cw = x1 - x0 - 2 * pad - ui.px(32);
        int bh = ui.px(34), gap = ui.px(6);
        int lineH = 11 * ui.p;
        String time = Timers.format(cd.left(now), false);
        int scale = bigScale(ui, time, cw, 5f);
        boolean done = cd.done();

        // the whole stack is measured first so it sits in the middle of the card; the presets
        // take a second row when one row does not fit
        int presetRows = presetRows(ui, cw);
        // Total height of the stack, measured first so the start y can centre it.
        int h = lineH + ui.px(8) + 8 * scale + ui.px(14) + ui.px(6)   // status + time + bar
                + ui.px(18) + bh + gap                                // + and - adjust row
                + presetRows * (bh + gap)                             // minute presets
                + ui.px(12) - gap + bh;                               // start / reset
        // Centred in the card below its 4 px inset, but never starting less than 10 px down.
        int y = y0 + ui.px(4) + Math.max(ui.px(10), (y1 - pad - y0 - ui.px(4) - h) / 2);

        // status line: blinks while the timer is done
        String status = done ? I18n.get("intranet.clock.timer.done")
                : cd.running() ? I18n.get("intranet.clock.timer.running")
                : I18n.get("intranet.clock.timer.set");
        // now / 500 % 2 flips every half second, so a done timer's status alternates between the
        // primary and text colours.
        int sc = done && now / 500 % 2 == 0 ? t.primary() : done ? t.text() : t.muted();
        ui.text(status, (x0 + x1 - ui.textWidth(status)) / 2f, y, sc);
        y += lineH + ui.px(8);
        ui.bold(time, (x0 + x1 - ui.boldWidth(time, scale)) / 2f, y, done ? t.primary() : t.text(), scale);
        y += 8 * scale + ui.px(14);

        int bw = Math.min(cw, ui.px(360));
        int bx0 = (x0 + x1 - bw) / 2;
        ui.rect(bx0, y, bx0 + bw, y + ui.px(6), ui.px(3), t.dark() ? 0xFF3A3A3A : 0xFFE0E0E0);
        // Nothing is filled at zero progress; otherwise the fill is capped at the full bar and
        // kept at least 6 px wide.
        float prog = cd.progress(now);
        if (prog > 0) ui.rect(bx0, y, bx0 + Math.max(ui.px(6), Math.round(bw * Math.min(1, prog))),
                y + ui.px(6), ui.px(3), t.primary());
        y += ui.px(6) + ui.px(18);

        // every row is centred as a whole, so all rows sit on the same centre line
        int aw = Math.min(ui.px(76), (cw - 3 * gap) / 4);
        int ax = (x0 + x1 - 4 * aw - 3 * gap) / 2;
        for (int i = 0; i < ADJUST.length; i++) {
            int[] b = new int[] {ax + i * (aw + gap), y, ax + i * (aw + gap) + aw, y + bh};
            adjustBoxes.add(AppKit.button(ui, t, b, ADJUST[i][0], false, true));
        }
        y += bh + gap;
        int pw = presetWidth(ui);
        // Ceiling division: six presets make 6 per row with one row and 3 per row with two.
        int perRow = (PRESETS.length + presetRows - 1) / presetRows;
        for (int r = 0; r < presetRows; r++) {
            // The last row takes what remains, which for six presets over two rows is also 3.
            int n = Math.min(perRow, PRESETS.length - r * perRow);
            int px = (x0 + x1 - n * pw - (n - 1) * gap) / 2;
            for (int i = 0; i < n; i++) {
                int m = PRESETS[r * perRow + i];
                int[] b = new int[] {px + i * (pw + gap), y, px + i * (pw + gap) + pw, y + bh};
                // A preset shows as selected only while the timer is stopped and its duration
                // equals that many minutes, e.g. 5 gives 300000 ms.
                boolean active = !cd.running() && cd.duration() == m * 60_000L;
                AppKit.segment(ui, t, b, I18n.get("intranet.clock.minutes", m), active);
                presetBoxes.add(b);
            }
            y += bh + gap;
        }
        y += ui.px(12) - gap;

        // OK when done, Pause while running, Resume when part of the duration has run, and Start
        // otherwise.
        String start = done ? I18n.get("intranet.clock.timer.ok")
                : I18n.get(cd.running() ? "intranet.clock.pause"
                : cd.left(now) < cd.duration() && cd.left(now) > 0
                ? "intranet.clock.resume" : "intranet.clock.start");
        int sw = Math.max(ui.px(110), Math.max(
                ui.textWidth(start), ui.textWidth(I18n.get("intranet.clock.reset"))) + ui.px(24));
        int sx = (x0 + x1 - 2 * sw - gap) / 2;
        int[] box = new int[] {sx, y, sx + sw, y + bh};
        // Done and not done put okBox and startBox in the same place, and as render clears both
        // each frame, only the one drawn here can take a click.
        if (done) okBox = AppKit.button(ui, t, box, start, true, true);
        else startBox = AppKit.button(ui, t, box, start, true, cd.duration() > 0);
        resetBox = AppKit.button(ui, t, new int[] {sx + sw + gap, y, sx + 2 * sw + gap, y + bh},
                I18n.get("intranet.clock.reset"), false, cd.running() || cd.left(now) != cd.duration() || done);
    }

    /** Width of one minute-preset button, which both the layout and the row count depend on. */
    private static int presetWidth(Ui ui) {
        // Every preset button is as wide as the 30-minute label plus 24 px, so all buttons match.
        return ui.textWidth(I18n.get("intranet.clock.minutes", 30)) + ui.px(24);
    }

    /** How many rows the minute presets need: one when they fit {@code width}, two when not. */
    private static int presetRows(Ui ui, int width) {
        // One row is used when six buttons plus a 6 px gap each fit; with pw 60 that is 66 * 6 =
        // 396 px, compared against width.
        int pw = presetWidth(ui) + ui.px(6);
        return pw * PRESETS.length <= width ? 1 : 2;
    }

    // ── controls ────────────────────────────────────────────────────────────────────────────────

    @Override
    public String tooltip(Ui ui) {
        // The tooltip names the theme a click would switch to, the opposite of the current one.
        if (ui.hover(themeBox)) return I18n.get(AppKit.theme().dark()
                ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
        return null;
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // Only button 0 is handled; any other button returns false.
        if (button != 0) return false;
        long now = System.currentTimeMillis();
        // Checks run in a fixed order and stop at the first hit, so the theme button and tabs take
        // priority over the body controls.
        if (Ui.inside(themeBox, x, y)) { SiteThemes.toggle(""); return true; }
        for (int i = 0; i < TABS.length; i++)
            if (Ui.inside(tabBoxes[i], x, y)) { tab = i; return true; }
        // OK stops the ringing and puts the countdown back to its set duration.
        if (Ui.inside(okBox, x, y)) { ClockState.silence(); ClockState.TIMER.reset(); return true; }
        if (Ui.inside(startBox, x, y)) { startStop(now); return true; }
        // A lap is recorded on the shared stopwatch at the click time.
        if (Ui.inside(lapBox, x, y)) { ClockState.STOPWATCH.lap(now); return true; }
        if (Ui.inside(resetBox, x, y)) { reset(); return true; }
        for (int i = 0; i < adjustBoxes.size(); i++)
            if (Ui.inside(adjustBoxes.get(i), x, y)) {
                ClockState.silence(); // a moving timer should not keep screaming
                // The parsed delta is added to the countdown, e.g. -60000 takes off one minute.
                ClockState.TIMER.add(Long.parseLong(ADJUST[i][1]), now);
                return true;
            }
        for (int i = 0; i < presetBoxes.size(); i++)
            if (Ui.inside(presetBoxes.get(i), x, y)) {
                // While the timer runs, a preset click is consumed but changes nothing.
                if (!ClockState.TIMER.running()) { ClockState.silence(); ClockState.TIMER.set(PRESETS[i] * 60_000L); }
                return true;
            }
        return false;
    }

    private void startStop(long now) {
        // On the CLOCK tab this does nothing.
        if (tab == STOPWATCH) ClockState.STOPWATCH.toggle(now);
        else if (tab == TIMER) { ClockState.silence(); ClockState.TIMER.toggle(now); }
    }

    private void reset() {
        // A stopwatch reset also scrolls the lap list back to the top.
        if (tab == STOPWATCH) { ClockState.STOPWATCH.reset(); lapScroll = 0; }
        else if (tab == TIMER) { ClockState.silence(); ClockState.TIMER.reset(); }
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        // Each scroll unit moves 32 px, positive amounts toward the top; only 0 is clamped here,
        // and stopwatch clamps the bottom on the next draw.
        if (Ui.inside(lapArea, x, y))
            lapScroll = Math.max(0, lapScroll - (int) Math.round(amount * ui.px(32)));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        long now = System.currentTimeMillis();
        switch (key) {
            // Space and both Enter keys act as the start/stop button of the current tab.
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // acknowledging a finished timer must not silently re-arm it
                if (tab == TIMER && ClockState.TIMER.done()) { ClockState.silence(); ClockState.TIMER.reset(); }
                else startStop(now);
                // The key is only reported as handled outside the CLOCK tab, where startStop has
                // no effect.
                return tab != CLOCK;
            }
            // L records a lap whichever tab is shown, but only reports the key as handled on the
            // stopwatch tab.
            case GLFW.GLFW_KEY_L -> { ClockState.STOPWATCH.lap(now); return tab == STOPWATCH; }
            case GLFW.GLFW_KEY_R -> { reset(); return tab != CLOCK; }
            // GLFW's digit key codes are consecutive, so keys 1, 2 and 3 map to tabs 0, 1 and 2.
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3 -> { tab = key - GLFW.GLFW_KEY_1; return true; }
            default -> { }
        }
        // Any other key is left unhandled.
        return false;
    }
}
