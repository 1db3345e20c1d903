package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Vector art baked into a texture once, at the exact integer rect, and then drawn as quads, so
 * nothing is re-tessellated or shimmers from frame to frame.
 */
final class Baked {
    private record Sprite(ResourceLocation id, int w, int h) {}

    /** Sprite count at which the whole cache is released and rebuilt. */
    private static final int MAX = 48;
    /**
     * Static, so texture ids stay unique across instances and after clear() releases old ones.
     */
    private static int next;

    private final Map<String, Sprite> sprites = new HashMap<>();

    /**
     * Bakes a {@code 2c}×{@code 2c} sprite and draws its four quarters into the corners of the
     * rectangle {@code (x0,y0)-(x1,y1)}.
     */
    void corners(GuiGraphics g, String key, int x0, int y0, int x1, int y1,
                 int c, Consumer<Paint.Fill> draw) {
        // The sprite is baked with its origin at (0,0), so the callback draws into a 2c×2c local
        // space and each corner gets one c×c quarter.
        draw(g, key, 0, 0, 2 * c, 2 * c, draw, new int[]{x0, y0, x1, y1, c});
    }

    /**
     * Keyed by caller identity + whatever varies — a sprite bakes a FIXED color set, so anything
     * state dependent has to vary the key.
     */
    void draw(GuiGraphics g, String key, int x, int y, int w, int h, Consumer<Paint.Fill> draw) {
        draw(g, key, x, y, w, h, draw, null);
    }

    /**
     * Bakes the sprite on first use and draws it, either whole over the rect or, with
     * {@code corners}, split into quarters placed at the corners.
     */
    private void draw(GuiGraphics g, String key, int x, int y, int w, int h,
                      Consumer<Paint.Fill> draw, int[] corners) {
        if (w <= 0 || h <= 0) return;
        Sprite sprite = sprites.get(key);
        if (sprite == null) {
            // At 48 sprites every texture is released before the new one is added; none is kept.
            if (sprites.size() >= MAX) clear();
            // The canvas takes the rect's origin, so fills use the same coordinates as this call.
            var canvas = new Canvas(x, y, w, h);
            draw.accept(canvas);
            sprite = new Sprite(canvas.upload(), w, h);
            sprites.put(key, sprite);
        }
        var m = g.pose().last().pose();
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        if (corners == null) {
            quad(buf, m, x, y, x + w, y + h, 0, 0, 1, 1);
        } else {
            // each corner shows its own quarter of the sprite
            int x0 = corners[0], y0 = corners[1], x1 = corners[2], y1 = corners[3], c = corners[4];
            quad(buf, m, x0, y0, x0 + c, y0 + c, 0, 0, 0.5f, 0.5f);
            quad(buf, m, x1 - c, y0, x1, y0 + c, 0.5f, 0, 1, 0.5f);
            quad(buf, m, x0, y1 - c, x0 + c, y1, 0, 0.5f, 0.5f, 1);
            quad(buf, m, x1 - c, y1 - c, x1, y1, 0.5f, 0.5f, 1, 1);
        }
        // Pending GuiGraphics batches are flushed first so they draw before this quad and don't
        // pick up the texture bound next.
        g.flush();
        RenderSystem.setShaderTexture(0, sprite.id);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    /** One quad, corner coordinates and their UVs. */
    private static void quad(BufferBuilder buf, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1) {
        // Vertices go (x0,y0), (x0,y1), (x1,y1), (x1,y0), each with its matching UV.
        buf.addVertex(m, x0, y0, 0).setUv(u0, v0);
        buf.addVertex(m, x0, y1, 0).setUv(u0, v1);
        buf.addVertex(m, x1, y1, 0).setUv(u1, v1);
        buf.addVertex(m, x1, y0, 0).setUv(u1, v0);
    }

    /** Releases every baked texture and empties the cache. */
    void clear() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (var s : sprites.values()) tm.release(s.id);
        sprites.clear();
    }

    /**
     * Backs {@link Paint.Fill} with a scratch pixel buffer offset by the rect's origin; every fill
     * clamps into it and composites source-over, premultiplied.
     */
    private static final class Canvas implements Paint.Fill {
        Canvas(int ox, int oy, int w, int h) {
            this.ox = ox; this.oy = oy; this.w = w; this.h = h;
            px = new float[w * h * 4];
        }

        public void fill(int x0, int y0, int x1, int y1, int argb) {
            // Corners may come in either order; the span is clamped to the buffer.
            int ax = Math.max(0, Math.min(x0, x1) - ox), bx = Math.min(w, Math.max(x0, x1) - ox);
            int ay = Math.max(0, Math.min(y0, y1) - oy), by = Math.min(h, Math.max(y0, y1) - oy);
            float a = (argb >>> 24) / 255f;
            // Fully transparent fills and spans clamped to nothing change no pixel.
            if (a <= 0 || ax >= bx || ay >= by) return;
            // Premultiplied source-over: dst = src + dst·(1−a). Half-transparent white over an
            // empty pixel gives 0.5 in every channel.
            float r = ((argb >> 16) & 0xFF) / 255f * a, g = ((argb >> 8) & 0xFF) / 255f * a,
                    bl = (argb & 0xFF) / 255f * a, k = 1 - a;
            for (int y = ay; y < by; y++) {
                int i = (y * w + ax) * 4;
                for (int x = ax; x < bx; x++, i += 4) {
                    px[i] = r + px[i] * k;
                    px[i + 1] = g + px[i + 1] * k;
                    px[i + 2] = bl + px[i + 2] * k;
                    px[i + 3] = a + px[i + 3] * k;
                }
            }
        }

        /** Registers the buffer as a texture — straight (de-premultiplied) RGBA out. */
        ResourceLocation upload() {
            var image = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                float a = px[i + 3];
                // A pixel never filled stays fully transparent black.
                int abgr = 0;
                if (a > 0) {
                    // De-premultiplying: 0.5 red at 0.5 alpha gives red 255 with alpha 128.
                    int r = channel(px[i] / a), g = channel(px[i + 1] / a), b = channel(px[i + 2] / a);
                    // NativeImage packs ABGR, with red in the low byte.
                    abgr = (channel(a) << 24) | (b << 16) | (g << 8) | r;
                }
                image.setPixelRGBA(x, y, abgr);
            }
            var id = ResourceLocation.fromNamespaceAndPath("intranet", "baked/" + next++);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
            return id;
        }

        private static int channel(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }

        private final int ox, oy, w, h;
        private final float[] px;
    }
}
