package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.client.os.OsShared;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;
import com.obnerel.intranet.compat.CalendarBridge;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * What the built-in apps share: the app theme and its fills, the common widgets (buttons,
 * segments, headings, paragraphs, scrollbars), and the game's locale, date and time of day.
 * Widgets only draw; each app keeps its own hit boxes.
 */
public final class AppKit {

    private AppKit() {}

    // ---- Theme and colours ----

    /** The theme of every app, the one Settings and the theme buttons switch. */
    public static PageTheme theme() {
        // SiteThemes caches the setting, so this is cheap enough for background() and tooltip().
        return SiteThemes.theme("");
    }

    /**
     * The app canvas behind the cards. It depends on the theme alone; dark equals OsApp's
     * default chrome, so a focused title bar merges with the body.
     */
    public static int side(PageTheme t) {
        return t.dark() ? 0xFF202020 : 0xFFF7F7F7;
    }

    /** The fill of a selected row, day or tile: a light tint of the accent under {@code t.text()}. */
    public static int selected(PageTheme t) {
        return PageTheme.mix(t.card(), t.primary(), t.dark() ? 0.22f : 0.14f);
    }

    /** The hover fill of rows and cells: translucent, so it works on the canvas and on cards, weaker than {@link #selected}. */
    public static int hoverRow(PageTheme t) {
        return t.dark() ? 0x14FFFFFF : 0x0F000000;
    }

    // ---- Layout and widgets ----

    /** Too narrow for two panes, as on the phone: the same threshold as the messenger's list. */
    public static boolean narrow(Ui ui, int width) {
        return width < ui.px(600);
    }

    /** A heading, bold one step above the text scale, vertically centred on {@code cy}. */
    public static void title(Ui ui, String text, float x, float cy, int argb) {
        ui.bold(text, x, ui.textTop(cy, ui.p + 1), argb, ui.p + 1);
    }

    /** Word-wraps {@code text} to {@code w} and draws it down from {@code y}; returns the y below the last line. */
    public static int paragraph(Ui ui, String text, int x, int y, int w, int argb) {
        // The font wraps in its own units, so the width is divided by the scale.
        for (FormattedCharSequence line : ui.font.split(Component.literal(text), Math.max(1, w / ui.p))) {
            ui.line(line, x, y, argb, ui.p);
            y += 11 * ui.p;
        }
        return y;
    }

    /**
     * A square icon button: a hover shade and the glyph, centred and tinted {@code argb}. Callers
     * pass {@code t.disabledText()} for a disabled button, which then shows no hover.
     */
    public static void iconButton(Ui ui, PageTheme t, int[] box, String icon, int argb) {
        if (argb != t.disabledText() && ui.hover(box)) ui.rect(box, ui.px(4), t.cardHover());
        int is = ui.px(16);
        ui.icon(icon, (box[0] + box[2] - is) / 2f, (box[1] + box[3] - is) / 2f, is, argb);
    }

    /** The theme toggle: its icon shows what a click switches to. */
    public static void themeButton(Ui ui, PageTheme t, int[] box) {
        iconButton(ui, t, box, t.dark() ? "sun" : "moon", t.text());
    }

    /**
     * A push button with a fitted, centred label. Returns its hit box: {@code box} when enabled,
     * an empty box when disabled, so clicks on a disabled button fall through.
     */
    public static int[] button(Ui ui, PageTheme t, int[] box, String label, boolean primary, boolean enabled) {
        boolean hover = enabled && ui.hover(box);
        int fg;
        if (!enabled) {
            ui.rect(box, ui.px(6), t.disabled());
            fg = t.disabledText();
        } else if (primary) {
            ui.rect(box, ui.px(6), hover ? t.primaryHover() : t.primary());
            fg = t.onPrimary();
        } else {
            ring(ui, box, t.buttonBorder(), hover ? t.buttonHover() : t.button());
            fg = t.text();
        }
        label(ui, box, label, fg);
        return enabled ? box : new int[4];
    }

    /** One cell of a segmented control or tab strip; the active one is tinted and edged with the accent. */
    public static void segment(Ui ui, PageTheme t, int[] box, String label, boolean active) {
        if (active) {
            ring(ui, box, t.primary(), selected(t));
        } else {
            ring(ui, box, t.buttonBorder(), t.button());
            if (ui.hover(box)) ui.rect(box, ui.px(6), hoverRow(t));
        }
        label(ui, box, label, active ? t.primary() : t.text());
    }

    /** A text button without a fill, shaded on hover; the label in {@code argb} at text scale {@code scale}. */
    public static void flat(Ui ui, PageTheme t, int[] box, String label, int argb, int scale) {
        if (ui.hover(box)) ui.rect(box, ui.px(4), hoverRow(t));
        String s = ui.fit(label, box[2] - box[0] - ui.px(8), scale);
        ui.text(s, (box[0] + box[2] - ui.textWidth(s, scale)) / 2f,
                ui.textTop((box[1] + box[3]) / 2f, scale), argb, false, scale);
    }

    /**
     * A scrollbar thumb for {@code view} of {@code total} at {@code scroll}, in any unit as long as
     * the three agree. Nothing is drawn when everything fits.
     */
    public static void scrollbar(Ui ui, PageTheme t, int x, int y0, int y1, int view, int total, int scroll) {
        if (total <= view) return;
        int h = y1 - y0;
        // Proportional, but at least px(24). With h 300, view 300 and total 600 it is 150.
        int bar = Math.max(ui.px(24), (int) ((long) h * view / total));
        // At scroll 0 the thumb is at the top, at total - view it ends at y1.
        int by = y0 + (int) ((long) (h - bar) * scroll / (total - view));
        ui.rect(x, by, x + ui.px(3), by + bar, ui.px(1.5f), t.scrollbar());
    }

    /** A rounded box with a one-pixel (or px(1)) border ring in {@code edge} around {@code fill}. */
    private static void ring(Ui ui, int[] box, int edge, int fill) {
        float r = ui.px(6);
        int w = Math.max(1, ui.px(1));
        ui.rect(box, r, edge);
        // The inner radius shrinks by the border width to keep the ring even around the corners.
        ui.rect(box[0] + w, box[1] + w, box[2] - w, box[3] - w, r - w, fill);
    }

    private static void label(Ui ui, int[] box, String label, int fg) {
        String s = ui.fit(label, box[2] - box[0] - ui.px(12));
        ui.text(s, (box[0] + box[2] - ui.textWidth(s)) / 2f, ui.textTop((box[1] + box[3]) / 2f), fg);
    }

    // ---- Locale, dates and game time ----

    /** The locale of Minecraft's selected language, for month and weekday names and week rules. */
    public static Locale locale() {
        String code = Minecraft.getInstance().options.languageCode;
        // Minecraft language codes use an underscore ("en_us"), language tags a hyphen.
        return Locale.forLanguageTag(code == null ? "en-US" : code.replace('_', '-'));
    }

    /**
     * {@code t} formatted with the pattern under {@code patternKey} in {@link #locale()}. A key
     * that is no pattern, or a pattern asking for a field {@code t} lacks, gives the ISO text.
     */
    public static String format(TemporalAccessor t, String patternKey) {
        try {
            return DateTimeFormatter.ofPattern(I18n.get(patternKey), locale()).format(t);
        } catch (IllegalArgumentException | DateTimeException e) {
            return t.toString();
        }
    }

    /** Ticks since midnight, 0..23999; day time 0 is 06:00. 0 without a level. */
    public static long dayTicks(Minecraft mc) {
        return mc.level == null ? 0L : Math.floorMod(mc.level.getDayTime() + 6_000L, 24_000L);
    }

    /** The world day, 1-based, turning at midnight; 1 without a level. */
    public static long gameDay(Minecraft mc) {
        return mc.level == null ? 1L : Math.floorDiv(mc.level.getDayTime() + 6_000L, 24_000L) + 1L;
    }

    /** The in-world date: the calendar mod's when it answers, else 2026-01-01 on day 1. */
    public static LocalDate gameDate(Minecraft mc) {
        LocalDate date = CalendarBridge.today(mc.level);
        return date != null ? date : LocalDate.of(2026, 1, 1).plusDays(gameDay(mc) - 1);
    }

    /** The in-game time as HH:mm, the taskbar's clock; "--:--" without a level. */
    public static String gameClock(Minecraft mc) {
        return OsShared.clock(mc);
    }

    /**
     * The moon phase 0..7 (MonthGrid.MOON order, 0 full) {@code offsetDays} from today, counted
     * from the level's phase so Calendar and Weather agree. The phase turns at 06:00, the day at
     * midnight.
     */
    public static int moonPhase(Minecraft mc, long offsetDays) {
        long today = mc.level == null ? 0 : mc.level.getMoonPhase();
        return (int) Math.floorMod(today + offsetDays, 8L);
    }

    /** Whether the date comes from the calendar mod rather than the world's day count. */
    public static boolean calendarMod(Minecraft mc) {
        return CalendarBridge.today(mc.level) != null;
    }
}
