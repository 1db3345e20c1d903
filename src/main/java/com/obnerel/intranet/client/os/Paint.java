package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Paint primitives: anti-aliased rounded shapes, soft shadows, chart strokes
 * and areas, and textured quads.
 */
final class Paint {

    private Paint() {}

    /** Multiplies the alpha byte of an ARGB colour by {@code factor}. */
    static int alpha(int argb, float factor) {
        // The factor is clamped to 0..1 first. For 0x80FF0000 with 0.5, the result is 0x40FF0000.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Fill primitive shared by the shape methods, so all of them can
     *  draw onto the GUI or into any other fill target. */
    @FunctionalInterface
    interface Fill {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Per-column supersampled coverage for one corner row, keyed by the
     *  radius and the row. The cache is cleared once it grows too large. */
    private static final Map<Long, float[]> COVERAGE = new HashMap<>();

    /**
     * Coverage depends only on r and k, since rc is always ceil(r); packing the float bits of r
     * into the high half and k into the low half gives one key per row. k is never negative, so
     * the OR cannot touch the high bits.
     */
    private static float[] rowCoverage(int k, float r, int rc) {
        long key = ((long) Float.floatToIntBits(r) << 32) | k;
        float[] cached = COVERAGE.get(key);
        if (cached != null) return cached;
        if (COVERAGE.size() > 8192) COVERAGE.clear();

        float[] cov = computeCoverage(k, r, rc);
        COVERAGE.put(key, cov);
        return cov;
    }

    /**
     * Each corner pixel is sampled on a 4x4 grid, with cov[i] counting from the outer edge.
     * Samples past r in either axis lie on the straight edges and count as inside; the rest count
     * if they fall within the circle centred at (r, r). For r = 2, k = 0, i = 0, 6 of 16 samples
     * are inside, so coverage is 0.375.
     */
    private static float[] computeCoverage(int k, float r, int rc) {
        float[] cov = new float[rc];
        for (int i = 0; i < rc; i++) {
            int in = 0;
            for (int a = 0; a < 4; a++) {
                for (int b = 0; b < 4; b++) {
                    float sx = i + (a + 0.5f) / 4f;
                    float sy = k + (b + 0.5f) / 4f;
                    if (sx >= r || sy >= r) { in++; continue; }
                    float dx = r - sx, dy = r - sy;
                    if (dx * dx + dy * dy <= r * r) in++;
                }
            }
            cov[i] = in / 16f;
        }
        return cov;
    }

    /** Anti-aliased filled rounded rectangle onto {@code g}. */
    static void roundRect(GuiGraphics g, int x0, int y0, int x1, int y1, float r, int argb) {
        roundRect(g::fill, x0, y0, x1, y1, r, argb);
    }

    static void roundRect(Fill g, int x0, int y0, int x1, int y1, float r, int argb) {
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to half the shorter side, so opposite corners never overlap.
        r = Math.min(r, Math.min(w, h) / 2f);
        int rc = (int) Math.ceil(r);
        if (rc <= 0) { g.fill(x0, y0, x1, y1, argb); return; }

        if (h - 2 * rc > 0) g.fill(x0, y0 + rc, x1, y1 - rc, argb);

        for (int k = 0; k < rc; k++) {
            float[] cov = rowCoverage(k, r, rc);
            row(g, x0, x1, y0 + k, cov, argb);
            // When the height is odd and the rows meet, the middle row is drawn once, because
            // drawing it twice would stack its alpha. For h = 5, r clamps to 2.5, rc = 3, and k =
            // 2 is the shared row.
            if (y1 - 1 - k != y0 + k) row(g, x0, x1, y1 - 1 - k, cov, argb);
        }
    }

    /** Paints the area outside the four rounded corners of a rectangle in
     *  {@code argb}, leaving the rounded shape itself untouched. Partly
     *  covered edge pixels are painted with proportionally reduced alpha. */
    static void cornerMask(GuiGraphics g, int x0, int y0, int x1, int y1, float r, int argb) {
        cornerMask(g::fill, x0, y0, x1, y1, r, argb);
    }

    static void cornerMask(Fill g, int x0, int y0, int x1, int y1, float r, int argb) {
        int w = x1 - x0, h = y1 - y0;
        r = Math.min(r, Math.min(w, h) / 2f);
        int rc = (int) Math.ceil(r);

        for (int k = 0; k < rc; k++) {
            float[] cov = rowCoverage(k, r, rc);

            // The corner region is symmetric, so its extent on one side
            // applies to the other as well.
            int solid = 0;
            while (solid < rc && cov[solid] <= 0.001f) solid++;
            if (solid > 0) {
                g.fill(x0, y0 + k, x0 + solid, y0 + k + 1, argb);
                g.fill(x1 - solid, y0 + k, x1, y0 + k + 1, argb);
                g.fill(x0, y1 - 1 - k, x0 + solid, y1 - k, argb);
                g.fill(x1 - solid, y1 - 1 - k, x1, y1 - k, argb);
            }

            for (int i = solid; i < rc; i++) {
                float out = 1f - cov[i];
                if (out <= 0.001f) break;
                int c = alpha(argb, out);
                g.fill(x0 + i, y0 + k, x0 + i + 1, y0 + k + 1, c);
                g.fill(x1 - 1 - i, y0 + k, x1 - i, y0 + k + 1, c);
                g.fill(x0 + i, y1 - 1 - k, x0 + i + 1, y1 - k, c);
                g.fill(x1 - 1 - i, y1 - 1 - k, x1 - i, y1 - k, c);
            }
        }
    }

    private static void row(Fill g, int x0, int x1, int y, float[] cov, int argb) {
        int full = cov.length;
        for (int i = 0; i < cov.length; i++) {
            // The scan stops at the first fully covered column, and the span between the mirrored
            // partial pixels is drawn as one fill. If no column is full, full stays rc.
            if (cov[i] >= 0.999f) { full = i; break; }
            if (cov[i] > 0.001f) {
                int c = alpha(argb, cov[i]);
                g.fill(x0 + i, y, x0 + i + 1, y + 1, c);
                g.fill(x1 - 1 - i, y, x1 - i, y + 1, c);
            }
        }
        if (x1 - full > x0 + full) g.fill(x0 + full, y, x1 - full, y + 1, argb);
    }

    /**
     * Soft drop shadow around a rounded rect, as concentric inflated rounds
     * in black that fade outward.
     */
    static void shadow(GuiGraphics g, int x0, int y0, int x1, int y1, float r, int size, int dy, float strength) {
        shadow(g::fill, x0, y0, x1, y1, r, size, dy, strength);
    }

    static void shadow(Fill g, int x0, int y0, int x1, int y1, float r, int size, int dy, float strength) {
        // Larger spread means fewer rings.
        int step = Math.max(1, (int) Math.ceil(size / 12f));
        for (int i = size; i >= 1; i -= step) {
            // Ring alpha falls off quadratically towards the outer ring and is
            // scaled by step / size, so the summed weight of the overlapping
            // rings does not grow with the spread.
            float t = 1f - (float) i / (size + 1);
            // For size = 12 and strength = 1, step is 1. The innermost ring (t = 12/13) gets alpha
            // 40 and the outermost (t = 1/13) rounds to 0. size <= 0 runs no rings, so the
            // division is never reached.
            int a = Math.round(255f * strength * t * t / size * 2.2f * step);
            plainRoundRect(g, x0 - i, y0 - i + dy, x1 + i, y1 + i + dy, r + i, (Math.min(a, 255) << 24));
        }
    }

    /** Rounded rect without anti-aliasing. */
    private static void plainRoundRect(Fill g, int x0, int y0, int x1, int y1, float r, int argb) {
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0) return;
        r = Math.min(r, Math.min(w, h) / 2f);
        int rc = (int) Math.ceil(r);
        if (h - 2 * rc > 0) g.fill(x0, y0 + rc, x1, y1 - rc, argb);
        for (int k = 0; k < rc; k++) {
            float dyc = r - (k + 0.5f);
            // The inset is the arc's offset at the row centre. For r = 4, k = 0, dyc = 3.5 and the
            // inset is round(4 - 1.936) = 2.
            int in = Math.round(r - (float) Math.sqrt(Math.max(0, r * r - dyc * dyc)));
            if (x1 - in > x0 + in) {
                g.fill(x0 + in, y0 + k, x1 - in, y0 + k + 1, argb);
                if (y1 - 1 - k != y0 + k) g.fill(x0 + in, y1 - 1 - k, x1 - in, y1 - k, argb);
            }
        }
    }

    /**
     * Draws the collected position-colour quads, after flushing the GUI's
     * pending draws so they land on top.
     */
    private static void flat(GuiGraphics g, BufferBuilder buf) {
        if (buf == null) return;
        // Batched GUI draws are emitted first so these quads land above them.
        g.flush();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Segment direction decides quad winding, so culling is off for the draw and left enabled
        // afterwards.
        RenderSystem.disableCull();
        BufferUploader.drawWithShader(buf.buildOrThrow());
        RenderSystem.enableCull();
    }

    /**
     * Chart stroke. {@code x}/{@code y} are parallel pixel arrays, index-aligned,
     * one chart sample per element. {@code NaN} in {@code y} breaks the line:
     * no segment is drawn across or up to a gap.
     */
    static void polyline(GuiGraphics g, float[] x, float[] y, float width, int argb) {
        Matrix4f m = g.pose().last().pose();
        BufferBuilder buf = null;
        float h = width / 2f;
        // The loop runs over x.length, so y must be at least as long. An all-NaN series never
        // begins a buffer and draws nothing.
        for (int i = 0; i + 1 < x.length; i++) {
            if (Float.isNaN(y[i]) || Float.isNaN(y[i + 1])) continue;
            float dx = x[i + 1] - x[i], dy = y[i + 1] - y[i];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-3f) continue;
            // The unit normal is scaled to half the width, so each segment quad is exactly width
            // wide. Segments shorter than 1e-3 are skipped above to avoid dividing by a near-zero
            // length.
            float nx = -dy / len * h, ny = dx / len * h;
            if (buf == null) buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            buf.addVertex(m, x[i] + nx, y[i] + ny, 0f).setColor(argb);
            buf.addVertex(m, x[i + 1] + nx, y[i + 1] + ny, 0f).setColor(argb);
            buf.addVertex(m, x[i + 1] - nx, y[i + 1] - ny, 0f).setColor(argb);
            buf.addVertex(m, x[i] - nx, y[i] - ny, 0f).setColor(argb);
            // Square join at interior vertices so turns do not notch. A gap
            // edge has no predecessor, so a run's first vertex stays unjoined
            // instead of spilling a width-sized stub into the break.
            if (i > 0 && !Float.isNaN(y[i - 1])) {
                // The join is an axis-aligned square of side width centred on the shared vertex.
                buf.addVertex(m, x[i] - h, y[i] - h, 0f).setColor(argb);
                buf.addVertex(m, x[i] - h, y[i] + h, 0f).setColor(argb);
                buf.addVertex(m, x[i] + h, y[i] + h, 0f).setColor(argb);
                buf.addVertex(m, x[i] + h, y[i] - h, 0f).setColor(argb);
            }
        }
        flat(g, buf);
    }

    /**
     * Filled area under a chart series, down to {@code base}. One trapezoid
     * per drawn segment keeps {@code NaN} gaps from being crossed.
     */
    static void area(GuiGraphics g, float[] x, float[] y, float base, int argb) {
        Matrix4f m = g.pose().last().pose();
        BufferBuilder buf = null;
        for (int i = 0; i + 1 < x.length; i++) {
            if (Float.isNaN(y[i]) || Float.isNaN(y[i + 1])) continue;
            if (buf == null) buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            buf.addVertex(m, x[i], y[i], 0f).setColor(argb);
            buf.addVertex(m, x[i], base, 0f).setColor(argb);
            buf.addVertex(m, x[i + 1], base, 0f).setColor(argb);
            buf.addVertex(m, x[i + 1], y[i + 1], 0f).setColor(argb);
        }
        flat(g, buf);
    }

    final static class Quads {

        private final GuiGraphics g;
        private final Matrix4f m;
        private final ResourceLocation texture;
        private BufferBuilder buf;

        Quads(GuiGraphics g, ResourceLocation texture) {
            this.g = g;
            // The pose is captured once, so later pose changes do not move quads added through
            // this instance.
            this.m = g.pose().last().pose();
            this.texture = texture;
        }

        Quads quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb) {
            if (buf == null) buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            buf.addVertex(m, x0, y0, 0).setUv(u0, v0).setColor(argb);
            buf.addVertex(m, x0, y1, 0).setUv(u0, v1).setColor(argb);
            buf.addVertex(m, x1, y1, 0).setUv(u1, v1).setColor(argb);
            buf.addVertex(m, x1, y0, 0).setUv(u1, v0).setColor(argb);
            return this;
        }

        void draw() {
            if (buf == null) return;
            g.flush();
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            BufferUploader.drawWithShader(buf.buildOrThrow());
            // Clearing the buffer lets the same instance collect and draw another batch.
            buf = null;
        }
    }

    /**
     * Draws a texture scaled into the given rectangle. When the texture is
     * shrunk noticeably, several linearly filtered copies at sub-pixel
     * offsets are blended to soften aliasing.
     */
    static void scaledPicture(GuiGraphics g, ResourceLocation tex,
                              float x0, float y0, float x1, float y1, int argb) {
        scaledPicture(g, tex, x0, y0, x1, y1, argb, null);
    }

    /**
     * {@code uv} is {@code {u0, v0, u1, v1}}; null draws the whole texture.
     */
    static void scaledPicture(GuiGraphics g, ResourceLocation tex,
                              float x0, float y0, float x1, float y1, int argb, float[] uv) {
        float u0 = uv == null ? 0f : uv[0], v0 = uv == null ? 0f : uv[1];
        float u1 = uv == null ? 1f : uv[2], v1 = uv == null ? 1f : uv[3];
        float drawnW = Math.abs(x1 - x0);
        // This also keeps the shrink ratio from dividing by a near-zero width.
        if (drawnW < 1f) return;
        g.flush();
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(tex);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        texture.bind();
        // The texture must be bound to unit 0 first, because the width is read from whatever is
        // bound to GL_TEXTURE_2D. For 256 texels drawn at full uv into 64 px, shrink is 4.
        int texW = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        float shrink = texW * Math.abs(u1 - u0) / drawnW;
        if (shrink <= 1.25f) {
            new Quads(g, tex).quad(x0, y0, x1, y1, u0, v0, u1, v1, argb).draw();
            return;
        }

        // Strong shrink: switch to linear filtering and draw an n x n grid of
        // sub-pixel offset copies (n = ceil(shrink / 2), clamped to 2..4).
        // Copy k is drawn at 1/k of the alpha, so the copies average evenly.
        // The texture's previous filters are restored afterwards.
        int min = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
        int mag = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
        GlStateManager._texParameter(
                GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(
                GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // For shrink = 4, n = 2, giving 4 copies offset by plus or minus 0.25 px. For shrink = 10,
        // the clamp gives n = 4.
        int n = Math.max(2, Math.min(4, (int) Math.ceil(shrink / 2)));
        int a = argb >>> 24;
        Quads q = new Quads(g, tex);
        int k = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                k++;
                float dx = (i + 0.5f) / n - 0.5f;
                float dy = (j + 0.5f) / n - 0.5f;
                // Blending copy k at 1/k of the base alpha over the running result leaves every
                // copy with an equal share. With a = 255 and n = 2, the four copies get 255, 128,
                // 85 and 64.
                int c = Math.round((float) a / k) << 24 | (argb & 0xFFFFFF);
                q.quad(x0 + dx, y0 + dy, x1 + dx, y1 + dy, u0, v0, u1, v1, c);
            }
        }
        q.draw();
        // The draw may have left another texture bound, and the saved filters must go back onto
        // this texture.
        texture.bind();
        GlStateManager._texParameter(
                GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(
                GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mag);
    }

    /** Draws the whole texture as a square icon of {@code size} pixels. */
    static void icon(GuiGraphics g, ResourceLocation tex, float x, float y, float size, int argb) {
        new Quads(g, tex).quad(x, y, x + size, y + size, 0f, 0f, 1f, 1f, argb).draw();
    }

    /** Textured fill of a rounded rect: texture coordinates are
     *  {@code u0 + x * du} and {@code v0 + y * dv} for screen pixel
     *  {@code (x, y)}. Whole rows draw as single quads, so only the pixels
     *  cut by the corners cost quads of their own. */
    static void roundTexture(GuiGraphics g, ResourceLocation tex,
                             int x0, int y0, int x1, int y1, float r, float u0, float v0, float du, float dv) {
        roundTexture(g, tex, x0, y0, x1, y1, r, u0, v0, du, dv, 0xFFFFFFFF);
    }

    static void roundTexture(GuiGraphics g, ResourceLocation tex,
                             int x0, int y0, int x1, int y1, float r, float u0, float v0, float du, float dv, int tint) {
        Quads q = new Quads(g, tex);
        int w = x1 - x0, h = y1 - y0;
        r = Math.min(r, Math.min(w, h) / 2f);
        int rc = (int) Math.max(0, Math.ceil(r));
        // Texture coordinates come from absolute screen pixels, so the separately drawn spans line
        // up seamlessly.
        if (h - 2 * rc > 0) span(q, x0, x1, y0 + rc, y1 - rc, u0, v0, du, dv, tint);
        for (int k = 0; k < rc; k++) {
            float[] cov = rowCoverage(k, r, rc);
            for (int y : new int[] {y0 + k, y1 - 1 - k}) {
                int full = cov.length;
                for (int i = 0; i < cov.length; i++) {
                    if (cov[i] >= 0.999f) { full = i; break; }
                    if (cov[i] > 0.001f) {
                        int c = alpha(tint, cov[i]);
                        span(q, x0 + i, x0 + i + 1, y, y + 1, u0, v0, du, dv, c);
                        span(q, x1 - 1 - i, x1 - i, y, y + 1, u0, v0, du, dv, c);
                    }
                }
                span(q, x0 + full, x1 - full, y, y + 1, u0, v0, du, dv, tint);
                // This stops the shared middle row of an odd height from being drawn twice.
                if (y1 - 1 - k == y0 + k) break;
            }
        }
        q.draw();
    }

    private static void span(Quads q, int x0, int x1, int y0, int y1,
                             float u0, float v0, float du, float dv, int argb) {
        // Empty or inverted spans are dropped, which covers rows where the two corner runs cross
        // on narrow rects.
        if (x1 <= x0 || y1 <= y0) return;
        q.quad(x0, y0, x1, y1,
                u0 + x0 * du, v0 + y0 * dv, u0 + x1 * du, v0 + y1 * dv, argb);
    }
}
