package com.obnerel.intranet.client.os;

import com.obnerel.intranet.client.web.SiteThemes;

import java.util.List;

/**
 * The desktop wallpapers: tinted pictures and solid fills. An unknown stored key falls back to
 * the first here.
 */
public final class Wallpapers {
    private Wallpapers() {}

    /**
     * One wallpaper: a stable key, its tint, and its solid colour. {@code solid} is {@code 0} for
     * the picture wallpapers, which draw {@link OsShared#WALLPAPER} under the tint.
     */
    public record Wallpaper(String id, int tint, int solid) {
        /** The localised name this wallpaper shows under in the customization settings. */
        public String nameKey() {
            return "intranet.settings.wallpaper." + id;
        }

        /**
         * Any solid colour must be nonzero, or it is treated as a picture.
         */
        public boolean picture() {
            return solid == 0;
        }

        /** The panel colour for a solid wallpaper: the solid colour lifted by 24 in each channel. */
        public int panel() {
            // Each channel is clamped at 255 and alpha is forced opaque. Graphite 0xFF2B2D31 gives
            // 0xFF434549.
            int r = (solid >> 16 & 0xFF) + 24;
            int g = (solid >> 8 & 0xFF) + 24;
            int b = (solid & 0xFF) + 24;
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
    }

    /** Ordered for the preview row; the first is the fallback. */
    public static final List<Wallpaper> ALL = List.of(
            new Wallpaper("bloom", 0xFFFFFFFF, 0),
            new Wallpaper("night", 0xFF5C6688, 0),
            new Wallpaper("lagoon", 0xFF7CF2DC, 0),
            new Wallpaper("violet", 0xFFD49CFF, 0),
            new Wallpaper("rose", 0xFFFFA8C4, 0),
            new Wallpaper("graphite", 0x00000000, 0xFF2B2D31),
            new Wallpaper("ocean", 0x00000000, 0xFF0B4F7C),
            new Wallpaper("moss", 0x00000000, 0xFF2F5233));

    /** The wallpaper of {@link SiteThemes#wallpaper}, defaulting to the first. */
    public static Wallpaper current() {
        String id = SiteThemes.wallpaper();
        for (Wallpaper w : ALL) {
            // A null or unknown stored id matches nothing and falls through to the first entry.
            if (w.id().equals(id)) {
                return w;
            }
        }
        return ALL.get(0);
    }

    /**
     * The current wallpaper drawn into one rounded rect with the given UV mapping; {@code blur}
     * uses the blurred picture, or the panel colour for a solid wallpaper.
     */
    static void round(Ui ui, boolean blur, int x0, int y0, int x1, int y1, float r,
            float u0, float v0, float du, float dv) {
        Wallpaper w = Wallpapers.current();
        // With blur set, a picture uses the blurred texture and a solid uses its lifted panel
        // colour.
        if (w.picture()) {
            Paint.roundTexture(ui.g, blur ? OsShared.WALLPAPER_BLUR : OsShared.WALLPAPER,
                    x0, y0, x1, y1, r, u0, v0, du, dv, w.tint());
        } else {
            ui.rect(x0, y0, x1, y1, r, blur ? w.panel() : w.solid());
        }
    }

    /** One wallpaper drawn edge to edge into a rect, for previews. */
    public static void preview(Ui ui, Wallpaper w, int x0, int y0, int x1, int y1, float r) {
        float[] uv = OsShared.wallpaperUv(x1 - x0, y1 - y0);
        if (w.picture()) {
            // Converts the whole-rect UV into a per-pixel step plus an origin offset, so u runs
            // from uv[0] at x0 to uv[0] + uv[2] at x1. For x0 = 100, x1 = 300 and uv {0, 0, 1, 1},
            // the step is 0.005 and the origin is -0.5.
            Paint.roundTexture(ui.g, OsShared.WALLPAPER, x0, y0, x1, y1, r,
                    uv[0] - x0 * uv[2] / (x1 - x0), uv[1] - y0 * uv[3] / (y1 - y0),
                    uv[2] / (x1 - x0), uv[3] / (y1 - y0), w.tint());
        } else {
            ui.rect(x0, y0, x1, y1, r, w.solid());
        }
    }
}
