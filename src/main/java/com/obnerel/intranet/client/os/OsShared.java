package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.compat.CalendarBridge;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * The desktop shell's shared constants and small helpers — what the desktop, the mobile
 * shells and the windows all reach for.
 */
public final class OsShared {

    static final ResourceLocation WALLPAPER = gui("wallpaper");

    /** Pre-blurred desktop photo for frosted glass. */
    static final ResourceLocation WALLPAPER_BLUR = gui("wallpaper_blur");

    /**
     * 16 / 9 ≈ 1.778; wallpaperUv crops against this ratio.
     */
    static final float WALL_ASPECT = 16f / 9f;

    static final int WHITE = 0xFFFFFFFF;

    private OsShared() {}

    static ResourceLocation gui(String name) {
        return ResourceLocation.fromNamespaceAndPath("intranet", "textures/gui/" + name + ".png");
    }

    /** Linear filtering (no mipmaps) on the wallpapers and all UI icons. */
    static void smoothTextures(Minecraft mc) {
        TextureManager textures = mc.getTextureManager();
        // First flag turns on linear blur, second turns off mipmaps.
        textures.getTexture(WALLPAPER).setFilter(true, false);
        textures.getTexture(WALLPAPER_BLUR).setFilter(true, false);
        // The UI glyphs are drawn scaled — linear keeps them from looking blocky.
        for (String icon : List.of("logo", "search", "files", "web", "store", "mail", "settings", "notes",
                "calculator", "photos", "terminal", "music", "calendar", "weather", "camera", "clock", "paint", "maps",
                "pc", "bin", "doc", "user", "power", "wifi", "volume", "chevron", "bell", "arrow", "close", "back",
                "forward", "reload", "plus", "more", "home", "star", "info", "page", "messenger"))
            textures.getTexture(OsApps.iconTexture(icon)).setFilter(true, false);
        // Host-registered icons appear on the desktop + launcher too.
        for (IntranetApp app : AppRegistry.apps()) textures.getTexture(app.icon()).setFilter(true, false);
    }

    /** Flush the pending draws and clear depth, so whatever draws next lands on top. */
    static void layer(GuiGraphics g) {
        // Buffered draws must be submitted before the depth clear. Otherwise they would be
        // depth-tested against the cleared buffer with the layer after them.
        g.flush();
        // 256 is the OpenGL depth-buffer bit, so only depth is cleared and colour is kept.
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /**
     * The {@code uv} rect of {@link #WALLPAPER} that covers a {@code w x h} panel without
     * distorting its {@link #WALL_ASPECT} aspect: {@code {u, v, uw, vh}}.
     */
    static float[] wallpaperUv(int w, int h) {
        // The max(1, h) guard keeps a zero-height panel from dividing by zero.
        float aspect = w / (float) Math.max(1, h);
        if (aspect > WALL_ASPECT) { // panel wider than the photo: keep full width, crop height
            // For a 1920x800 panel the aspect is 2.4, so vh ≈ 0.741 and v ≈ 0.130.
            float vh = WALL_ASPECT / aspect;
            return new float[]{0f, (1f - vh) / 2f, 1f, vh};
        }
        // For an 800x800 panel the aspect is 1, so uw = 0.5625 and u ≈ 0.219, a centred crop of
        // the width.
        float uw = aspect / WALL_ASPECT;
        return new float[]{(1f - uw) / 2f, 0f, uw, 1f};
    }

    public static String clock(Minecraft mc) {
        if (mc.level == null) return "--:--";
        // floorMod keeps the result in 0..23999 even for negative day time. A day time of 18000
        // gives t = 0, shown as 00:00.
        long t = Math.floorMod(mc.level.getDayTime() + 6_000L, 24_000L); // day time 0 is 06:00
        // Each hour spans 1000 ticks, so t = 6500 gives 06:30.
        return String.format("%02d:%02d", t / 1000L, (t % 1000L) * 60L / 1000L);
    }

    /**
     * The date formatted with the pattern under {@code formatKey}, in the client's selected
     * language. The date comes from a calendar mod when one is present; otherwise it counts
     * the world's days up from 2026-01-01.
     */
    static String date(Minecraft mc, String formatKey) {
        LocalDate date = CalendarBridge.today(mc.level);
        if (date == null) {
            // Day time keeps counting across days: 18000 gives day 1, which is 2026-01-02.
            long day = mc.level == null ? 0L : (mc.level.getDayTime() + 6_000L) / 24_000L;
            date = LocalDate.of(2026, 1, 1).plusDays(day);
        }
        try {
        // Minecraft language codes use underscores, so en_us becomes the BCP 47 tag en-us.
        String lang = mc.getLanguageManager().getSelected().replace('_', '-');
        return date.format(DateTimeFormatter.ofPattern(I18n.get(formatKey), Locale.forLanguageTag(lang)));
        } catch (IllegalArgumentException e) { return date.toString(); /* malformed pattern/tag */ }
    }

    /** A pill count at the given right edge and vertical centre — vanishes at zero. */
    static void unreadBadge(Ui ui, int n, float right, float cy) {
        // Zero or a negative count draws nothing.
        if (n <= 0) return;
        String s = n > 99 ? "99+" : String.valueOf(n);
        // The width is never below the height, so one or two digits draw a circle rather than a
        // narrow pill.
        int h = ui.px(16), w = Math.max(h, ui.textWidth(s) + ui.px(8));
        int x1 = Math.round(right), y0 = Math.round(cy - h / 2f);
        // One pixel larger on every side, so the pill stands out on any backdrop.
        ui.rect(x1 - w - 1, y0 - 1, x1 + 1, y0 + h + 1, (h + 2) / 2f, 0xFF1C1C1C); // halo
        ui.rect(x1 - w, y0, x1, y0 + h, h / 2f, 0xFFD13438); // red pill
        ui.text(s, x1 - w + (w - ui.textWidth(s)) / 2f, ui.textTop(cy), WHITE);
    }

    /**
     * A self-timing tooltip: feed it the current tip once per frame; it draws once the same
     * tip has been shown for {@link #TOOLTIP_MS}.
     */
    static final class Tooltip {
        private String text;
        private long since;

        void draw(Ui ui, String tip) {
            long now = Util.getMillis();
            // A new tip, or null, restarts the timer, so each tip waits the full 600 ms before it
            // shows.
            if (tip == null || !tip.equals(text)) { text = tip; since = now; }
            else if (now - since >= OsShared.TOOLTIP_MS) {
                int pad = ui.px(8), w = ui.textWidth(tip) + 2 * pad, h = ui.px(30);
                // Clamped so the box stays on screen with a 4 px right margin and never starts
                // left of 0.
                int x0 = Math.max(0, Math.min(ui.sw - w - ui.px(4), ui.mx + ui.px(4)));
                int y0 = ui.my + ui.px(22);
                // Flips above the cursor when the box would run past the bottom edge.
                if (y0 + h > ui.sh) y0 = ui.my - h - ui.px(8);
                ui.shadow(x0, y0, x0 + w, y0 + h, ui.px(4), ui.px(8), ui.px(2), 0.35f);
                ui.rect(x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, ui.px(4) + 1, 0x40767676);
                ui.rect(x0, y0, x0 + w, y0 + h, ui.px(4), 0xFF2C2C2C);
                ui.text(tip, x0 + pad, ui.textTop(y0 + h / 2f), WHITE);
            }
        }
    }

    private static final long TOOLTIP_MS = 600L;
}
