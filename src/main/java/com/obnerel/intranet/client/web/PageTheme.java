package com.obnerel.intranet.client.web;

import com.obnerel.intranet.api.AppStyle;

/**
 * The palette the page chrome, apps, widgets and overlays draw with, as packed ARGB colours. There are
 * two presets ({@link #LIGHT}/{@link #DARK}); further themes are derived from three page colours or
 * from an {@link AppStyle}.
 *
 * A field added here must be filled by both presets ({@link #LIGHT}/{@link #DARK}) and by both
 * {@code of} methods.
 */
public record PageTheme(
        boolean dark, int bg, int text, int muted, int link, int linkHover, int line,
        int card, int cardHover, int primary, int primaryHover, int onPrimary,
        int buttonBorder, int button, int buttonHover, int disabled, int disabledText,
        int fieldBorder, int fieldBorderHover, int field, int fieldIcon, int hint, int url,
        int separator, int axis, int crosshair, int tooltip, int onTooltip,
        int scrollbar, int placeholder, int stepHover, int closeIcon, int closeHover, int[] noticeBg,
        int[] noticeAccent, boolean outlined) {

    /**
     * Maps a notice kind to its slot in noticeBg and noticeAccent: 0 info, 1 success, 2 warning, 3
     * error. Null and unknown kinds fall to 0, so both arrays must hold exactly these four entries
     * in this order.
     */
    static int kind(String kind) {
        return switch (kind == null ? "" : kind) {
            case "success" -> 1;
            case "warning" -> 2;
            case "error" -> 3;
            default -> 0;
        };
    }

    /** The light preset. */
    public static final PageTheme LIGHT = new PageTheme(
            false,
            0xFFFFFFFF, 0xFF1B1B1B, 0xFF616161, 0xFF0067C0, 0xFF003E92, 0xFFE0E0E0,
            0xFFF5F5F5, 0xFFEBEBEB, 0xFF0067C0, 0xFF1975C5, 0xFFFFFFFF, 0xFFD0D0D0, 0xFFFDFDFD,
            0xFFF5F5F5, 0xFFE5E5E5, 0xFFA0A0A0, 0xFFC4C4C4, 0xFF9A9A9A, 0xFFFFFFFF, 0xFF5F5F5F,
            0xFF8A8A8A, 0xFF4D7C0F, 0xFF9A9A9A, 0xFFBDBDBD, 0x55000000, 0xEE1B1B1B, 0xFFFFFFFF,
            0x66000000, 0xFFEDEDED, 0xFFF0F0F0, 0xFF3A3A3A, 0x14000000,
            new int[]{0xFFE8F1FB, 0xFFDFF6DD, 0xFFFFF4CE, 0xFFFDE7E9},
            new int[]{0xFF0067C0, 0xFF0F7B0F, 0xFF9D5D00, 0xFFC42B1C},
            false);

    /** The dark preset. */
    public static final PageTheme DARK = new PageTheme(
            true,
            0xFF1C1C1C, 0xFFF0F0F0, 0xFFB4B4B4, 0xFF60CDFF, 0xFF99EBFF, 0xFF3A3A3A,
            0xFF262626, 0xFF303030, 0xFF4CC2FF, 0xFF6ACFFF, 0xFF0B1A24, 0xFF4A4A4A, 0xFF2D2D2D,
            0xFF383838, 0xFF2A2A2A, 0xFF6E6E6E, 0xFF5A5A5A, 0xFF8A8A8A, 0xFF242424, 0xFFBDBDBD,
            0xFF8F8F8F, 0xFF9BD45A, 0xFF7A7A7A, 0xFF5A5A5A, 0x66FFFFFF, 0xF2F3F3F3, 0xFF1B1B1B,
            0x66FFFFFF, 0xFF2E2E2E, 0xFF383838, 0xFFDADADA, 0x1FFFFFFF,
            new int[]{0xFF1F2F3D, 0xFF233421, 0xFF3B3218, 0xFF3F2224},
            new int[]{0xFF60CDFF, 0xFF6CCB5F, 0xFFFCE100, 0xFFFF99A4},
            false);

    static PageTheme current = PageTheme.LIGHT;

    /**
     * A page theme built from the three page colours; {@code dark} picks the preset the remaining
     * colours come from.
     */
    public static PageTheme of(boolean dark, int bg, int surface, int accent) {
        PageTheme base = dark ? DARK : LIGHT;
        // Surfaces lift toward white on dark pages and shade toward black on light ones, by 8%.
        int hover = mix(surface, dark ? 0xFFFFFFFF : 0xFF000000, 0.08f);
        int accentHover = mix(accent, dark ? 0xFFFFFFFF : 0xFF000000, 0.15f);
        // Text on the accent is near-black when the accent's luminance is above 0.35, else white.
        // For example, 0xFF0067C0 has luminance of about 0.135, so it gets white text.
        int onAccent = (luminance((accent >> 16 & 0xFF) / 255f, (accent >> 8 & 0xFF) / 255f, (accent & 0xFF) / 255f) > 0.35f)
                ? 0xFF111111 : 0xFFFFFFFF;
        // One derived edge colour serves line, button border, field border and separator.
        int line = mix(bg, dark ? 0xFFFFFFFF : 0xFF000000, 0.14f);
        // Arguments follow record component order exactly. The notice arrays passed here are the
        // preset's own array instances.
        return new PageTheme(
                dark, bg, base.text, base.muted, accent, accentHover, line,
                surface, hover, accent, accentHover, onAccent, line, surface, hover,
                base.disabled, base.disabledText, line, base.fieldBorderHover, mix(bg, surface, 0.5f),
                base.fieldIcon, base.hint, base.url, line, base.axis, base.crosshair,
                base.tooltip, base.onTooltip, base.scrollbar, surface, hover, base.closeIcon,
                base.closeHover, base.noticeBg, base.noticeAccent, false);
    }

    /** A theme derived entirely from an app style, dark when its background is; the result is outlined. */
    public static PageTheme of(AppStyle s) {
        int bg = s.background();
        int surface = s.surface();
        int accent = s.accent();
        float lum = luminance((bg >> 16 & 0xFF) / 255f, (bg >> 8 & 0xFF) / 255f, (bg & 0xFF) / 255f);
        // The mode comes from the background alone: below 0.25 luminance counts as dark.
        boolean dark = lum < 0.25f;
        int toward = dark ? 0xFFFFFFFF : 0xFF000000;
        // Hover tints the surface 10% toward the accent rather than toward black or white.
        int hover = mix(surface, accent, 0.10f);
        int accentHover = mix(accent, toward, 0.18f);
        int onAccent = (luminance((accent >> 16 & 0xFF) / 255f, (accent >> 8 & 0xFF) / 255f, (accent & 0xFF) / 255f) > 0.35f)
                ? (dark ? bg : 0xFF111111) : 0xFFFFFFFF;
        int line = s.line();
        int danger = s.danger();
        // Danger text is lightened 35% toward white on dark styles so it stays readable; on light
        // styles it is used as given.
        int dangerText = dark ? mix(danger, 0xFFFFFFFF, 0.35f) : danger;
        // On light styles this matches the LIGHT preset's warning accent.
        int warn = dark ? 0xFFE8C547 : 0xFF9D5D00;
        // Crosshair keeps the accent's RGB with alpha forced to 0x66. Info and success notices
        // both use the accent.
        return new PageTheme(
                dark, bg, s.text(), s.muted(), accent, accentHover, line,
                surface, hover, accent, accentHover, onAccent, line, surface, hover,
                mix(surface, bg, 0.5f), mix(s.muted(), bg, 0.45f), line, mix(line, accent, 0.5f),
                mix(bg, surface, 0.5f), s.muted(), s.muted(), accent, line, line,
                accent & 0x00FFFFFF | 0x66000000, surface, s.text(), mix(line, accent, 0.35f),
                surface, hover, s.muted(), mix(surface, toward, 0.12f),
                new int[]{mix(bg, accent, 0.08f), mix(bg, accent, 0.10f), mix(bg, warn, 0.12f), mix(bg, danger, 0.16f)},
                new int[]{accent, accent, warn, dangerText},
                true);
    }

    /** Linear blend of two packed ARGB colours ({@code t} 0 = {@code from}, 1 = {@code to}). Alpha of
     *  {@code from} is kept. */
    public static int mix(int from, int to, float t) {
        // Each channel is blended and rounded; t is expected in 0..1, or channels leave 0..255.
        // Example: mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5, which rounds to 128, so
        // 0xFF808080.
        int r = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
        int g = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        // The alpha of to is ignored.
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** A status colour as drawn on this theme: unchanged on a light canvas, lightened step by step
     *  towards white until readable on a dark one. Alpha is kept. */
    int signal(int argb) {
        // Light themes return the colour untouched.
        if (!dark) return argb;
        int alphaBits = argb & 0xFF000000;
        float r = (argb >> 16 & 0xFF) / 255f;
        float g = (argb >> 8 & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        int steps = 0;
        // Each pass closes 18% of every channel's gap to white. The 12-pass cap bounds the loop:
        // after 12 passes only about 9% of the original gap (0.82^12) remains.
        while (luminance(r, g, b) < 0.32f && steps < 12) {
            r += (1f - r) * 0.18f;
            g += (1f - g) * 0.18f;
            b += (1f - b) * 0.18f;
            steps++;
        }
        return alphaBits | (Math.round(r * 255f) << 16) | (Math.round(g * 255f) << 8) | Math.round(b * 255f);
    }

    /** Notice background for a kind ("success"/"warning"/"error", anything else is info). */
    public int noticeBg(String kind) {
        return noticeBg[kind(kind)];
    }

    /** The status colour of a kind; the default (info) kind is the link blue. */
    public int noticeAccent(String kind) {
        return noticeAccent[kind(kind)];
    }

    /** WCAG relative luminance of a normalized RGB colour. */
    static float luminance(float r, float g, float b) {
        // Inputs are 0..1 channels; the weights apply to linearized values, not sRGB ones.
        return 0.2126f * lin(r) + 0.7152f * lin(g) + 0.0722f * lin(b);
    }

    private static float lin(float c) {
        // Inverse sRGB transfer curve: a linear segment below 0.04045, a 2.4 power above it.
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }
}
