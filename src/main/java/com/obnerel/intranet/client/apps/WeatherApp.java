/*
 * Draws a scrollable weather page from a snapshot of the client's current weather, read again on
 * every frame. WeatherModel turns that snapshot and its seed into wind, humidity, a five-day
 * forecast and an eight-hour forecast. These fill a coloured hero panel, a six-entry details grid,
 * an hourly strip and a day list with temperature bars on a shared scale. render stores the layout
 * in fields (area, themeBox, view, total), and tooltip, mouseClicked and mouseScrolled read them
 * later, so input always refers to the last frame drawn. Every sky symbol is built from rounded
 * rects and polylines.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.MonthGrid;
import com.obnerel.intranet.apps.WeatherModel;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;

import java.time.format.TextStyle;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/** Detailed weather: today, wind, hourly strip, five-day forecast. Own page background. */
public final class WeatherApp implements OsApp {

    public static final String ID = "weather";

    private static final int WHITE = 0xFFFFFFFF;
    private static final int WHITE_SOFT = 0xD8FFFFFF;
    private static final int RAIN_BLUE = 0xFF4FA3F7;

    /**
     * Scroll offset in pixels, and the visible and content heights from the last render;
     * mouseScrolled clamps against them.
     */
    private int scroll;
    private int view;
    private int total;
    /**
     * Bounds of the theme switch button (x0, y0, x1, y1) as laid out by the last render; tooltip
     * and mouseClicked hit-test against it.
     */
    private int[] themeBox = new int[4];

    public WeatherApp(OsContext os) { }

    @Override public String id() { return ID; }
    @Override public String title() { return I18n.get("intranet.app.weather"); }
    @Override public ResourceLocation icon() { return OsApps.iconTexture(ID); }
    @Override public float[] preferredSize() { return new float[]{840, 600}; }
    /**
     * Same side colour that render paints over its whole area, so the window frame and the page
     * match.
     */
    @Override public int background() { return AppKit.side(AppKit.theme()); }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        ui.g.fill(x0, y0, x1, y1, AppKit.side(t));

        // With no weather snapshot, only the background is drawn and layout fields keep their
        // previous values.
        WeatherNow w = WeatherNow.read(Minecraft.getInstance());
        if (w == null) return;

        area = new int[] { x0, y0, x1, y1 };
        int view = y1 - y0;
        this.view = view;
        // Clamps scroll into 0..total-view using total from the previous frame, because this
        // frame's total is only known at the end of render; e.g. total 900, view 600, scroll 450
        // becomes 300.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - view)));
        boolean narrow = AppKit.narrow(ui, x1 - x0);
        int pad = ui.px(narrow ? 10 : 16);
        int cx0 = x0 + pad;
        int cx1 = x1 - pad - ui.px(6);
        ui.clip(x0, y0, x1, y1);
        // Content is laid out from top, which moves up as scroll grows; the clip keeps it inside
        // the window.
        int top = y0 + pad - scroll;
        int y = top;

        long seed = w.seed();
        int wind = WeatherModel.wind(seed, w.day(), w.hour(), w.sky());
        int humidity = WeatherModel.humidity(w.downfall(), w.sky());
        List<WeatherModel.Day> days = WeatherModel.days(seed, w.temp(), w.canRain(),
                w.snow(), w.sky(), w.day(), 5);
        List<WeatherModel.Hour> hours = WeatherModel.hours(seed, w.temp(), w.canRain(),
                w.snow(), w.sky(), w.hour(), w.day(), 8);

        // The detail figures that fill the hero's right column.
        String[][] details = {
                { I18n.get("intranet.weather.humidity"), humidity + " %" },
                { I18n.get("intranet.weather.wind"),
                        I18n.get("intranet.weather.wind.value", wind,
                                I18n.get("intranet.weather.dir."
                                        + WeatherModel.windDirection(seed, w.day()))) },
                { I18n.get("intranet.weather.rain_chance"),
                        (w.sky().wet() ? 100 : hours.get(0).rain()) + " %" },
                { I18n.get("intranet.weather.height"),
                        I18n.get("intranet.weather.height.value", w.height()) },
                { I18n.get("intranet.weather.sun"),
                        String.format("%02d:00 / %02d:00", 5, 19) },
                { I18n.get("intranet.weather.moon"),
                        I18n.get("intranet.calendar.moon." + MonthGrid.MOON[Math.floorMod(w.moon(), 8)]) },
        };

        // ---- Hero: sky colour, plus the theme switch
        int heroH = ui.px(narrow ? 190 : 210);
        // Hero background follows heroColor, and falling rain or snow is layered over it only for
        // the three wet skies.
        ui.rect(cx0, y, cx1, y + heroH, ui.px(12), heroColor(w));
        if (w.sky() == WeatherModel.Sky.RAIN || w.sky() == WeatherModel.Sky.THUNDER
                || w.sky() == WeatherModel.Sky.SNOW) {
            weatherFall(ui, w.sky(), cx0, y, cx1, y + heroH);
        }

        int bs = ui.px(34);
        // Theme button: a 34-unit square inset 10 units from the hero's top-right corner, rebuilt
        // each frame so hit-tests follow resizes and scrolling.
        themeBox = new int[] { cx1 - ui.px(10) - bs, y + ui.px(10),
                cx1 - ui.px(10), y + ui.px(10) + bs };
        ui.rect(themeBox, ui.px(6), ui.hover(themeBox) ? 0x40FFFFFF : 0x22FFFFFF);
        // The icon shows the theme a click switches to: a sun while dark, a moon while light.
        ui.icon(AppKit.theme().dark() ? "sun" : "moon", themeBox[0] + bs * 0.22f,
                themeBox[1] + bs * 0.22f, bs * 0.56f, WHITE);

        // ---- big symbol + readings on the left
        int heroLeftW = narrow ? (cx1 - cx0) : (cx1 - cx0) * 52 / 100;
        // In narrow mode the left column takes the full hero width because the details move below
        // the hero; otherwise it takes 52 percent.
        float sym = ui.px(narrow ? 92 : 120);
        float symX = cx0 + ui.px(narrow ? 16 : 24);
        float symY = y + ui.px(narrow ? 24 : 34);
        symbol(ui, w.sky(), w.isDay(), symX + sym / 2, symY + sym / 2, sym);

        float tx = symX + sym + ui.px(narrow ? 14 : 22);
        // Text width available beside the symbol, used to fit the sky name, biome and high/low
        // line.
        int tw = cx0 + heroLeftW - Math.round(tx) - ui.px(10);

        String temp = I18n.get("intranet.os.temperature", w.temp());
        int big = ui.p * (narrow ? 4 : 5);
        ui.bold(temp, tx, symY + ui.px(4), WHITE, big);

        // Each following line starts below the previous one by nine times its text scale plus a
        // small gap.
        float ly = symY + ui.px(4) + 9 * big + ui.px(8);
        ui.bold(ui.fitBold(w.skyName(), tw, ui.p + 1), tx, ly, WHITE, ui.p + 1);
        ly += 9 * (ui.p + 1) + ui.px(6);
        ui.text(ui.fit(w.biome(), tw), tx, ly, WHITE_SOFT);
        ly += 9 * ui.p + ui.px(6);
        WeatherModel.Day today = days.get(0);
        // High and low are widened by the current temperature, so the shown range always contains
        // the reading; e.g. forecast high 14 with 17 now shows 17 as the high.
        String hl = I18n.get("intranet.weather.high_low",
                Math.max(today.high(), w.temp()), Math.min(today.low(), w.temp()))
                + "   " + I18n.get("intranet.weather.feels",
                WeatherModel.feelsLike(w.temp(), wind, humidity));
        ui.text(ui.fit(hl, tw), tx, ly, WHITE_SOFT);

        // The detail block sits in the hero's right column.
        if (!narrow) {
            // The details region runs from the left column's edge to 10 units before the theme
            // button, split into a 2 by 3 grid.
            int dx0 = cx0 + heroLeftW, dx1 = themeBox[0] - ui.px(10);
            int dy0 = y + ui.px(22), dy1 = y + heroH - ui.px(22);
            float cw = (dx1 - dx0) / 2f, ch = (dy1 - dy0) / 3f;
            for (int i = 0; i < details.length; i++) {
                // Entry i goes to column i%2 and row i/2, so the six entries fill three rows; e.g.
                // i = 5 lands in column 1, row 2.
                int c = i % 2, r = i / 2;
                int bx0 = Math.round(dx0 + c * cw), bx1 = Math.round(dx0 + (c + 1) * cw);
                int by0 = Math.round(dy0 + r * ch), by1 = Math.round(dy0 + (r + 1) * ch);
                // Each cell is inset by 3 units on every side, leaving a gap between neighbouring
                // boxes.
                bx0 += ui.px(3);
                by0 += ui.px(3);
                bx1 -= ui.px(3);
                by1 -= ui.px(3);
                ui.rect(bx0, by0, bx1, by1, ui.px(8), 0x24FFFFFF);
                int iw = bx1 - bx0 - ui.px(20);
                float my = (by0 + by1) / 2f;
                // Label sits just above the cell's vertical middle and the value just below it.
                ui.text(ui.fit(details[i][0], iw), bx0 + ui.px(10),
                        my - 9 * ui.p - ui.px(1), WHITE_SOFT);
                ui.bold(ui.fitBold(details[i][1], iw, ui.p), bx0 + ui.px(10),
                        my + ui.px(2), WHITE, ui.p);
            }
        }
        y += heroH + ui.px(14);

        // ---- narrow: the six details as a 2-column grid under the hero
        if (narrow) {
            float cw = (cx1 - cx0) / 2f;
            int rowH = ui.px(54);
            for (int i = 0; i < details.length; i++) {
                int c = i % 2, r = i / 2;
                // Inner edges get a 4-unit gap, so the two columns meet with an 8-unit space
                // between them.
                int bx0 = Math.round(cx0 + c * cw) + (c == 1 ? ui.px(4) : 0);
                int bx1 = Math.round(cx0 + (c + 1) * cw) - (c == 0 ? ui.px(4) : 0);
                int by = y + r * (rowH + ui.px(8));
                card(ui, t, bx0, by, bx1, by + rowH);
                int iw = bx1 - bx0 - ui.px(20);
                ui.text(ui.fit(details[i][0], iw), bx0 + ui.px(10), by + ui.px(10), t.muted());
                ui.bold(ui.fitBold(details[i][1], iw, ui.p), bx0 + ui.px(10),
                        by + ui.px(29), t.text(), ui.p);
            }
            // Advances past the three rows this grid always has for six entries.
            y += 3 * (rowH + ui.px(8)) + ui.px(6);
        }

        // ---- no sky: just say so
        if (w.noSky()) {
            // Without a sky the forecasts are skipped; total is still set before the scrollbar so
            // the next frame clamps correctly.
            y = AppKit.paragraph(ui, I18n.get("intranet.weather.nosky.text"),
                    cx0, y, cx1 - cx0, t.muted());
            total = y - top + pad;
            ui.unclip();
            AppKit.scrollbar(ui, t, x1 - ui.px(8), y0 + ui.px(4), y1 - ui.px(4),
                    view, total, scroll);
            return;
        }

        // ---- hourly strip
        ui.bold(I18n.get("intranet.weather.hours"), cx0, y, t.text(), ui.p);
        y += ui.px(22);
        // Tile count is width divided by 78 units, kept within 3..8; e.g. 800 px wide at scale 1
        // gives 10, capped to 8. Since hours holds 8 entries, the index below stays in range.
        int n = Math.max(3, Math.min(8, (cx1 - cx0) / ui.px(78)));
        // Tile width shares out the width after the 8-unit gaps; e.g. 800 wide with 8 tiles gives
        // (800 - 56) / 8 = 93.
        float tileW = (cx1 - cx0 - (n - 1) * ui.px(8)) / (float) n;
        int tileH = ui.px(116);
        for (int i = 0; i < n; i++) {
            WeatherModel.Hour h = hours.get(i);
            int bx0 = Math.round(cx0 + i * (tileW + ui.px(8)));
            int bx1 = Math.round(bx0 + tileW);
            card(ui, t, bx0, y, bx1, y + tileH);
            float mx = (bx0 + bx1) / 2f;

            String hs = String.format("%02d:00", h.hour());
            ui.text(hs, mx - ui.textWidth(hs) / 2f, y + ui.px(10), t.muted());

            // Each hour's own clock time decides between sun and moon on cloudy tiles.
            symbol(ui, h.sky(), WeatherModel.day(h.hour()), mx, y + ui.px(50), ui.px(40));

            String ts = I18n.get("intranet.os.temperature", h.temp());
            ui.bold(ts, mx - ui.boldWidth(ts, ui.p) / 2f, y + ui.px(78), t.text(), ui.p);

            // A rain chance below 20 percent is left off both the tiles and the day rows.
            if (h.rain() >= 20) {
                String rs = h.rain() + " %";
                ui.text(rs, mx - ui.textWidth(rs) / 2f, y + ui.px(96), RAIN_BLUE);
            }
        }
        y += tileH + ui.px(18);

        // ---- five-day forecast, with per-day temperature bars on a shared scale
        ui.bold(I18n.get("intranet.weather.days"), cx0, y, t.text(), ui.p);
        y += ui.px(22);
        int rowH = ui.px(44);
        // One card spans all day rows, and thin separator lines divide the rows inside it.
        card(ui, t, cx0, y, cx1, y + rowH * days.size());
        // The lowest low and highest high over all days set a shared scale, so bars are comparable
        // between rows; the defaults only apply to an empty list.
        int lowest = days.stream().mapToInt(WeatherModel.Day::low).min().orElse(0);
        int highest = days.stream().mapToInt(WeatherModel.Day::high).max().orElse(1);
        int nameW = ui.px(narrow ? 92 : 150);
        for (int i = 0; i < days.size(); i++) {
            WeatherModel.Day d = days.get(i);
            int ry = y + i * rowH;
            float my = ry + rowH / 2f;
            if (i > 0) ui.g.fill(cx0 + ui.px(12), ry, cx1 - ui.px(12), ry + 1, t.line());

            ui.text(ui.fit(dayName(d.offset()), nameW), cx0 + ui.px(14), ui.textTop(my),
                    t.text());

            float sx = cx0 + ui.px(14) + nameW + ui.px(14);
            symbol(ui, d.sky(), true, sx, my, ui.px(30));
            float rx = sx + ui.px(26);
            if (d.rain() >= 20) ui.text(d.rain() + " %", rx, ui.textTop(my), RAIN_BLUE);

            // The temperature bar: low to high, coloured by the day's mean.
            float bar0 = rx + ui.px(narrow ? 44 : 60);
            String lo = I18n.get("intranet.os.temperature", d.low());
            String hi = I18n.get("intranet.os.temperature", d.high());
            int lw = ui.px(44);
            // The bar lies between the low label on its left and the high label on its right, each
            // given 44 units.
            float barX0 = bar0 + lw;
            float barX1 = cx1 - ui.px(14) - lw;
            ui.text(lo, barX0 - ui.px(8) - ui.textWidth(lo), ui.textTop(my), t.muted());
            ui.bold(hi, barX1 + ui.px(8), ui.textTop(my), t.text(), ui.p);
            // The bar is drawn only when more than 20 units are left for it, so very narrow
            // windows show just the two numbers.
            if (barX1 - barX0 > ui.px(20)) {
                int bh = ui.px(6);
                ui.rect(Math.round(barX0), Math.round(my - bh / 2f),
                        Math.round(barX1), Math.round(my + bh / 2f), bh / 2f, t.line());
                // Span is at least 1, which avoids dividing by zero when all days share one
                // temperature. Example: lowest -2 and highest 18 give span 20, so a day from 4 to
                // 12 on a 200-wide track runs from 60 to 140.
                float span = Math.max(1, highest - lowest);
                float a = barX0 + (barX1 - barX0) * (d.low() - lowest) / span;
                float b = barX0 + (barX1 - barX0) * (d.high() - lowest) / span;
                // The filled part is at least bh wide, so a day whose low equals its high still
                // shows a dot.
                ui.rect(Math.round(a), Math.round(my - bh / 2f),
                        Math.round(Math.max(b, a + bh)), Math.round(my + bh / 2f),
                        bh / 2f, tempColor((d.low() + d.high()) / 2));
            }
        }
        y += rowH * days.size() + ui.px(12);

        y = AppKit.paragraph(ui, I18n.get(w.canRain() ? "intranet.weather.note"
                : "intranet.weather.note.dry"), cx0, y, cx1 - cx0, t.muted());

        y += pad;
        // y already includes the bottom pad, so total is the full content height that the next
        // frame's scroll clamp uses.
        total = y - top;
        ui.unclip();
        AppKit.scrollbar(ui, t, x1 - ui.px(8), y0 + ui.px(4), y1 - ui.px(4), view, total, scroll);
    }

    // ================================================================
    // Cards
    // ================================================================

    private static void card(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        // A rect one pixel larger in the line colour is drawn first, then the card fill over it,
        // which leaves a one-pixel outline.
        ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, ui.px(8) + 1, t.line());
        ui.rect(x0, y0, x1, y1, ui.px(8), t.card());
    }

    private static String dayName(int offset) {
        if (offset == 0) return I18n.get("intranet.weather.today");
        if (offset == 1) return I18n.get("intranet.weather.tomorrow");
        // Days after tomorrow are named by weekday: the game date plus the offset, written in the
        // page locale.
        return AppKit.gameDate(Minecraft.getInstance()).plusDays(offset)
                .getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, AppKit.locale());
    }

    // ================================================================
    // Colours and the falling-weather overlay
    // ================================================================

    private static int heroColor(WeatherNow w) {
        // A world without a sky gets its own colour whatever the sky value is.
        if (w.noSky()) return 0xFF5A3A3A;
        return switch (w.sky()) {
            case SUNNY -> 0xFF2F80D8;
            case CLEAR -> 0xFF1B2747;
            case CLOUDY -> 0xFF62778E;
            case RAIN -> w.isDay() ? 0xFF4D6278 : 0xFF2A3644;
            case SNOW -> w.isDay() ? 0xFF7F98B3 : 0xFF3A4A5E;
            case THUNDER -> 0xFF262E3B;
        };
    }

    private static int tempColor(int temp) {
        // Four bands: 0 and below, 1 to 12, 13 to 24, above 24.
        if (temp <= 0) return 0xFF7FC4FF;
        if (temp <= 12) return 0xFF5BC0A8;
        if (temp <= 24) return 0xFFF2C14E;
        return 0xFFF0784A;
    }

    /** Falling rain or snow over the hero. */
    private static void weatherFall(Ui ui, WeatherModel.Sky sky, int x0, int y0, int x1, int y1) {
        // Wall-clock time drives the animation, so particles move on every frame with no stored
        // state.
        long ms = System.currentTimeMillis();
        int n = 36;
        float h = y1 - y0;
        for (int i = 0; i < n; i++) {
            // Multiplying by 97 modulo 100 spreads the columns across the hero; e.g. i = 0 gives
            // 0.13 and i = 1 gives 0.10, and no two of the 36 share a column.
            float fx = x0 + ui.px(8) + (((i * 97) + 13) % 100) / 100f * (x1 - x0 - ui.px(16));
            float speed = sky == WeatherModel.Sky.SNOW ? 0.03f : 0.25f;
            // Fall distance grows with time at one of five speed factors (0.7 to 1.18) and is
            // divided by ui.p; the offset i*53 staggers the starts, and modulo h wraps each
            // particle back to the top.
            float fy = ((ms * speed * (0.7f + (i % 5) * 0.12f) / ui.p) + i * 53) % h;
            float py = y0 + fy;
            if (sky == WeatherModel.Sky.SNOW) {
                float s = ui.px(3);
                // Snowflakes sway sideways by up to 4 units on a sine of time, with each flake out
                // of phase by its index.
                float wob = (float) Math.sin(ms / 600.0 + i) * ui.px(4);
                ui.rect(Math.round(fx + wob), Math.round(py), Math.round(fx + wob + s),
                        Math.round(py + s), s / 2f, 0x88FFFFFF);
            } else {
                float len = ui.px(10);
                // A rain streak is drawn only if it lies fully inside a 4-unit margin, so streaks
                // never cross the hero's edges.
                if (py + len < y1 - ui.px(4) && py > y0 + ui.px(4)) {
                    ui.polyline(new float[]{ fx, fx - len * 0.25f },
                            new float[]{ py, py + len }, Math.max(1, ui.px(1.5f)), 0x55D8ECFF);
                }
            }
        }
    }

    // ================================================================
    // Hand-drawn symbols
    // ================================================================

    /** A sky symbol drawn around centre (cx, cy) within a box of side {@code s}. */
    static void symbol(Ui ui, WeatherModel.Sky sky, boolean day, float cx, float cy, float s) {
        switch (sky) {
            // Sizes are fractions of s, so one routine serves the 120-unit hero symbol and the
            // 30-unit day symbols alike.
            case SUNNY -> sun(ui, cx, cy, s * 0.62f);
            case CLEAR -> moon(ui, cx, cy, s * 0.5f);
            case CLOUDY -> {
                // Cloudy skies put a small sun or moon up and to the right, partly covered by the
                // cloud drawn after it.
                if (day) sun(ui, cx + s * 0.16f, cy - s * 0.14f, s * 0.46f);
                else moon(ui, cx + s * 0.18f, cy - s * 0.16f, s * 0.36f);
                cloud(ui, cx - s * 0.04f, cy + s * 0.08f, s * 0.86f, 0xFFE9EEF3, 0xFFC3CCD6);
            }
            case RAIN, SNOW, THUNDER -> {
                // Thunder reuses the rain cloud shape in darker greys.
                boolean storm = sky == WeatherModel.Sky.THUNDER;
                cloud(ui, cx, cy - s * 0.1f, s * 0.9f, storm ? 0xFF8E99A6 : 0xFFCFD7E0,
                        storm ? 0xFF6F7A87 : 0xFFA9B4C0);
                float by = cy + s * 0.2f;
                if (sky == WeatherModel.Sky.SNOW) {
                    float d = Math.max(2f, s * 0.08f);
                    for (int i = -1; i <= 1; i++) {
                        float fx = cx + i * s * 0.22f;
                        // Three snow dots spaced 0.22s apart; the middle one sits 0.1s lower.
                        float fy = by + (i == 0 ? s * 0.1f : 0);
                        ui.rect(Math.round(fx - d / 2), Math.round(fy),
                                Math.round(fx + d / 2), Math.round(fy + d), d / 2f, WHITE);
                    }
                } else if (storm) {
                    // A four-point zigzag forms the lightning bolt below the cloud.
                    float[] xs = { cx + s * 0.06f, cx - s * 0.08f, cx + s * 0.04f, cx - s * 0.1f };
                    float[] ys = { by - s * 0.04f, by + s * 0.12f, by + s * 0.12f, by + s * 0.30f };
                    ui.polyline(xs, ys, Math.max(2f, s * 0.06f), 0xFFFFD43B);
                } else {
                    for (int i = -1; i <= 1; i++) {
                        float fx = cx + i * s * 0.22f;
                        ui.polyline(new float[]{ fx + s * 0.04f, fx - s * 0.04f },
                                new float[]{ by, by + s * 0.2f }, Math.max(1.5f, s * 0.05f), RAIN_BLUE);
                    }
                }
            }
        }
    }

    private static void sun(Ui ui, float cx, float cy, float d) {
        float r = d * 0.32f;
        float w = Math.max(1.5f, d * 0.06f);
        // Eight rays at 45-degree steps run from 1.3 times the disc radius out to half the box
        // size.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            float c = (float) Math.cos(a), sn = (float) Math.sin(a);
            ui.polyline(new float[]{ cx + c * r * 1.3f, cx + c * d * 0.5f },
                    new float[]{ cy + sn * r * 1.3f, cy + sn * d * 0.5f }, w, 0xFFFFC83D);
        }
        // A lighter inner disc over the outer one gives the sun a two-tone face.
        circle(ui, cx, cy, r, 0xFFFFC83D);
        circle(ui, cx, cy, r * 0.78f, 0xFFFFD866);
    }

    private static void moon(Ui ui, float cx, float cy, float d) {
        float r = d / 2f;
        // A pale disc with three darker crater spots of different sizes.
        circle(ui, cx, cy, r, 0xFFF1EBC8);
        circle(ui, cx - r * 0.3f, cy - r * 0.2f, r * 0.2f, 0xFFD9D1A6);
        circle(ui, cx + r * 0.25f, cy + r * 0.3f, r * 0.14f, 0xFFD9D1A6);
        circle(ui, cx + r * 0.3f, cy - r * 0.35f, r * 0.1f, 0xFFD9D1A6);
    }

    /** A cloud as two overlapping discs over a rounded base bar, with a shade one pixel below. */
    private static void cloud(Ui ui, float cx, float cy, float w, int color, int shade) {
        float h = w * 0.34f;
        float x0 = cx - w / 2, y1 = cy + h / 2;
        // The shade copy is drawn first, one pixel lower, then the main colour on top, so only a
        // one-pixel lower rim of shade shows.
        circle(ui, cx - w * 0.2f, y1 - h * 0.55f + 1, h * 0.55f, shade);
        circle(ui, cx + w * 0.08f, y1 - h * 0.85f + 1, h * 0.75f, shade);
        ui.rect(Math.round(x0), Math.round(y1 - h * 0.6f) + 1, Math.round(x0 + w),
                Math.round(y1) + 1, h * 0.3f, shade);
        circle(ui, cx - w * 0.2f, y1 - h * 0.55f, h * 0.55f, color);
        circle(ui, cx + w * 0.08f, y1 - h * 0.85f, h * 0.75f, color);
        ui.rect(Math.round(x0), Math.round(y1 - h * 0.6f), Math.round(x0 + w),
                Math.round(y1), h * 0.3f, color);
    }

    private static void circle(Ui ui, float cx, float cy, float r, int color) {
        // A square with corner radius equal to half its side, which renders as a filled disc.
        ui.rect(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r),
                Math.round(cy + r), r, color);
    }

    // ================================================================
    // Tooltip and interaction
    // ================================================================

    @Override
    public String tooltip(Ui ui) {
        // Names the theme a click would switch to, matching the icon.
        if (ui.hover(themeBox)) {
            return I18n.get(AppKit.theme().dark() ? "intranet.browser.theme.light"
                    : "intranet.browser.theme.dark");
        }
        return null;
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        if (button == 0 && Ui.inside(themeBox, x, y)) {
            // Uses the theme-box bounds from the last render; only the left button toggles.
            SiteThemes.toggle("");
            return true;
        }
        return false;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        // Each scroll notch moves 40 scaled units, clamped with the last frame's sizes; e.g.
        // amount 1 at scale 1 takes scroll from 100 to 60.
        if (Ui.inside(area, x, y)) {
            scroll = Math.max(0, Math.min(Math.max(0, total - view),
                    scroll - (int) Math.round(amount * ui.px(40))));
        }
    }

    /**
     * Window content bounds from the last render, used to limit wheel scrolling to this app's
     * area.
     */
    private int[] area = new int[4];
}
