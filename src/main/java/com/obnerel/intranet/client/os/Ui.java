package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The paint state for one frame of the OS rendering: the graphics context, the scale from the
 * 1920x1080 design space to window pixels, the cursor, and the scissor clip stack.
 */
public final class Ui {
    public final Minecraft mc;
    public final Font font;
    public GuiGraphics g;
    public float d;
    public int p;
    public int sw;
    public int sh;
    public int mx = -1;
    public int my = -1;
    /** When set, every rounded-corner radius collapses to 0. */
    public boolean square;

    private final Deque<int[]> clips = new ArrayDeque<>();

    public Ui(Minecraft mc) {
        this.mc = mc;
        this.font = mc.font;
    }

    /**
     * d maps the 1920x1080 design space to window pixels, with a 1.25 boost, and p is its
     * whole-pixel text scale, never below 1. For 1920x1080, d = 1.25 and p = round(2.0) = 2. For
     * 3840x2160, d = 2.5 and p = 4. For 640x360, d ≈ 0.42 and p = 1.
     */
    public void measure() {
        Window window = mc.getWindow();
        sw = window.getWidth();
        sh = window.getHeight();
        d = Math.min(sw / 1920f, sh / 1080f) * 1.25f;
        p = Math.max(1, Math.round(d * 1.6f));
    }

    /** Converts a cursor position in GUI coordinates to window pixels, floored. */
    public void mouseFromGui(double guiX, double guiY) {
        double gs = mc.getWindow().getGuiScale();
        mx = (int) Math.floor(guiX * gs);
        my = (int) Math.floor(guiY * gs);
    }

    public int px(float design) {
        return Math.round(design * d);
    }

    /**
     * Boxes are {x0, y0, x1, y1} and half-open, so x1 and y1 are outside. A null box is never hit.
     */
    public static boolean inside(int[] box, int x, int y) {
        return box != null && x >= box[0] && y >= box[1] && x < box[2] && y < box[3];
    }

    /** Cursor over a hit box that is actually reachable (not scrolled out of its panel). */
    public boolean hover(int[] box) {
        return inside(box, mx, my) && !clipped(mx, my);
    }

    /**
     * Only the innermost clip is checked. clip() has already intersected it with every outer clip.
     */
    private boolean clipped(int x, int y) {
        int[] c = clips.peek();
        return c != null && (x < c[0] || y < c[1] || x >= c[2] || y >= c[3]);
    }

    public int textWidth(String s) {
        return font.width(s) * p;
    }

    public int textWidth(String s, int scale) {
        return font.width(s) * scale;
    }

    public int boldWidth(String s, int scale) {
        return font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)) * scale;
    }

    public void text(String s, float x, float y, int color) {
        text(s, x, y, color, false, p);
    }

    public void text(String s, float x, float y, int color, boolean shadow, int scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        // Rounding the origin keeps scaled glyphs on whole pixels.
        pose.translate(Math.round(x), Math.round(y), 0);
        pose.scale(scale, scale, 1);
        g.drawString(font, s, 0, 0, color, shadow);
        pose.popPose();
    }

    public void bold(String s, float x, float y, int color, int scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(Math.round(x), Math.round(y), 0);
        pose.scale(scale, scale, 1);
        g.drawString(font, Component.literal(s).withStyle(ChatFormatting.BOLD), 0, 0, color, false);
        pose.popPose();
    }

    public void underline(String s, float x, float y, int color, int scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(Math.round(x), Math.round(y), 0);
        pose.scale(scale, scale, 1);
        g.drawString(font, Component.literal(s).withStyle(ChatFormatting.UNDERLINE), 0, 0, color, false);
        pose.popPose();
    }

    public void line(FormattedCharSequence s, float x, float y, int color, int scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(Math.round(x), Math.round(y), 0);
        pose.scale(scale, scale, 1);
        g.drawString(font, s, 0, 0, color, false);
        pose.popPose();
    }

    /** The top of a line of text at the default scale, vertically centred on {@code cy}. */
    public float textTop(float cy) {
        // Half of 3.5 units times the scale. At p = 2 the top is 7 px above cy.
        return cy - 3.5f * p;
    }

    /** {@link #textTop(float)} for text at an explicit scale rather than the pixel default. */
    public float textTop(float cy, int scale) {
        return cy - 3.5f * scale;
    }

    public String fit(String s, int maxWidth) {
        return fit(s, maxWidth, p);
    }

    /**
     * Drops the last character until cut plus "..." fits. It keeps at least one character, so a
     * very small maxWidth can still get a result wider than it. trim() removes a space left before
     * the ellipsis.
     */
    public String fit(String s, int maxWidth, int scale) {
        if (textWidth(s, scale) <= maxWidth) {
            return s;
        }
        String cut = s;
        while (cut.length() > 1 && textWidth(cut + "...", scale) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.trim() + "...";
    }

    public String fitBold(String s, int maxWidth, int scale) {
        if (boldWidth(s, scale) <= maxWidth) {
            return s;
        }
        String cut = s;
        while (cut.length() > 1 && boldWidth(cut + "...", scale) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.trim() + "...";
    }

    public void rect(int x0, int y0, int x1, int y1, float r, int argb) {
        Paint.roundRect(g, x0, y0, x1, y1, square ? 0 : r, argb);
    }

    public void rect(int[] box, float r, int argb) {
        Paint.roundRect(g, box[0], box[1], box[2], box[3], square ? 0 : r, argb);
    }

    /**
     * A rounded panel flattened at the bottom: rounded at the top corners and square at the
     * bottom. Clips to the panel's own bounds so the overhanging rounded bottom is cut off.
     */
    public void rectTop(int x0, int y0, int x1, int y1, float r, int argb) {
        r = square ? 0 : r;
        clip(x0, y0, x1, y1);
        // The shape is stretched down by ceil(r) so its bottom rounding falls below the clip.
        Paint.roundRect(g, x0, y0, x1, y1 + (int) Math.ceil(r), r, argb);
        unclip();
    }

    /** The mirror of {@link #rectTop}: rounded at the bottom corners and square at the top. */
    public void rectBottom(int x0, int y0, int x1, int y1, float r, int argb) {
        r = square ? 0 : r;
        clip(x0, y0, x1, y1);
        // The full round rect top is up out of the clip; its bottom edge is the shape's.
        Paint.roundRect(g, x0, y0 - (int) Math.ceil(r), x1, y1, r, argb);
        unclip();
    }

    public void cornerMask(int x0, int y0, int x1, int y1, float r, int argb) {
        Paint.cornerMask(g, x0, y0, x1, y1, r, argb);
    }

    /** A soft drop shadow around a rounded panel. */
    public void shadow(int x0, int y0, int x1, int y1, float r, int size, int dy, float strength) {
        Paint.shadow(g, x0, y0, x1, y1, r, size, dy, strength);
    }

    /** Up to two lines of word-wrapped text, the second ellipsized. */
    public String[] twoLines(String s, int maxWidth) {
        // Fills the first line greedily by whole words, and the rest goes to an ellipsized second
        // line. If the first word alone is too wide, the result is one ellipsized line.
        if (textWidth(s) <= maxWidth) {
            return new String[] {s};
        }
        String[] words = s.split(" ");
        StringBuilder first = new StringBuilder(words[0]);
        int i = 1;
        while (i < words.length && textWidth(first + " " + words[i]) <= maxWidth) {
            first.append(' ').append(words[i++]);
        }
        if (i < words.length && textWidth(first.toString()) <= maxWidth) {
            return new String[] {first.toString(), fit(String.join(" ", Arrays.copyOfRange(words, i, words.length)), maxWidth)};
        }
        return new String[] {fit(s, maxWidth)};
    }

    /**
     * Straight edges stop r px short of each end, and corners() paints the rounded parts. When
     * square is set, r is 0 and the edges cover the full sides.
     */
    public void outline(int x0, int y0, int x1, int y1, float r, int w, int argb) {
        r = square ? 0 : r;
        g.fill(x0 + Math.round(r), y0, x1 - Math.round(r), y0 + w, argb);
        g.fill(x0 + Math.round(r), y1 - w, x1 - Math.round(r), y1, argb);
        g.fill(x0, y0 + Math.round(r), x0 + w, y1 - Math.round(r), argb);
        g.fill(x1 - w, y0 + Math.round(r), x1, y1 - Math.round(r), argb);
        if (r >= 1) corners(x0, y0, x1, y1, r, w, argb);
    }

    /**
     * Each corner pixel's coverage is the ring between radius r and r - w, softened over half a
     * pixel. Distance is measured from the pixel centre to the arc centre at (rc, rc). For r = 4
     * and w = 1, pixel (0, 3) is 3.54 away, giving coverage 0.96. Pixel (0, 0) is 4.95 away and
     * gets 0. Each value is mirrored into all four corners.
     */
    private void corners(int x0, int y0, int x1, int y1, float r, int w, int argb) {
        int rc = Math.round(r);
        for (int y = 0; y < rc; y++) {
            for (int x = 0; x < rc; x++) {
                float dx = rc - (x + 0.5f);
                float dy = rc - (y + 0.5f);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float cov = Math.max(0, Math.min(1, r + 0.5f - dist)) - Math.max(0, Math.min(1, r - w + 0.5f - dist));
                if (cov > 0.01f) {
                    int c = Paint.alpha(argb, cov);
                    g.fill(x0 + x, y0 + y, x0 + x + 1, y0 + y + 1, c);
                    g.fill(x1 - 1 - x, y0 + y, x1 - x, y0 + y + 1, c);
                    g.fill(x0 + x, y1 - 1 - y, x0 + x + 1, y1 - y, c);
                    g.fill(x1 - 1 - x, y1 - 1 - y, x1 - x, y1 - y, c);
                }
            }
        }
    }

    public void icon(ResourceLocation tex, float x, float y, float size, int argb) {
        Paint.icon(g, tex, x, y, size, argb);
    }

    public void icon(String name, float x, float y, float size, int argb) {
        Paint.icon(g, OsApps.iconTexture(name), x, y, size, argb);
    }

    public void polyline(float[] x, float[] y, float width, int argb) {
        Paint.polyline(g, x, y, width, argb);
    }

    public void area(float[] x, float[] y, float base, int argb) {
        Paint.area(g, x, y, base, argb);
    }

    /** Paint a full texture over a rect through {@link Paint.Quads}. */
    public void picture(ResourceLocation tex, float x0, float y0, float x1, float y1) {
        // UV 0..1 spans the whole texture. As ARGB, -1 is 0xFFFFFFFF.
        new Paint.Quads(g, tex).quad(x0, y0, x1, y1, 0, 0, 1, 1, -1).draw();
    }

    /**
     * Paint a stack of pictures over one rect, all rotated {@code degrees} about its centre, so
     * the layers of one assembly always move together.
     */
    public void scaledPicture(List<ResourceLocation> layers, float x0, float y0, float x1, float y1, float degrees) {
        scaledPicture(layers, x0, y0, x1, y1, degrees, null);
    }

    /** {@link #scaledPicture}, passing an optional {@code uv} region on to each layer. */
    public void scaledPicture(List<ResourceLocation> layers, float x0, float y0, float x1, float y1, float degrees, float[] uv) {
        // All layers share one push/pop so they get the same rotation. Rotating about the centre
        // takes translate, rotate, then translate back.
        PoseStack pose = g.pose();
        pose.pushPose();
        if (degrees != 0) {
            float cx = (x0 + x1) / 2;
            float cy = (y0 + y1) / 2;
            pose.translate(cx, cy, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(degrees));
            pose.translate(-cx, -cy, 0);
        }
        for (ResourceLocation tex : layers) {
            Paint.scaledPicture(g, tex, x0, y0, x1, y1, -1, uv);
        }
        pose.popPose();
    }

    /** Paint a real inventory item over a square. */
    public void item(ItemStack stack, float x, float y, float size) {
        item(stack, x, y, size, 0);
    }

    /** {@link #item} with the item spun {@code degrees} about its centre. */
    public void item(ItemStack stack, float x, float y, float size, float degrees) {
        // A null or empty stack draws nothing and leaves the buffers alone.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Flush everything painted so far so it lands before the item.
        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        if (degrees != 0) {
            // The spin offsets are in output units because they come before the scale.
            pose.translate(size / 2, size / 2, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(degrees));
            pose.translate(-size / 2, -size / 2, 0);
        }
        // Items render in a 16x16 square, so size 32 gives scale 2.
        pose.scale(size / 16f, size / 16f, 1);
        g.renderItem(stack, 0, 0);
        pose.popPose();
        // Flush the item, then clear the depth buffer so later drawing is not hidden behind it.
        g.flush();
        // 256 is the depth buffer bit.
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /**
     * Each clip is intersected with the one it sits in, so nesting can only shrink the area. An
     * inverted result is drawn as a zero-size scissor in apply(). Every clip() needs a matching
     * unclip().
     */
    public void clip(int x0, int y0, int x1, int y1) {
        int[] c = {x0, y0, x1, y1};
        int[] outer = clips.peek();
        if (outer != null) {
            c = new int[] {
                Math.max(x0, outer[0]), Math.max(y0, outer[1]),
                Math.min(x1, outer[2]), Math.min(y1, outer[3])
            };
        }
        clips.push(c);
        apply();
    }

    public void unclip() {
        // poll() on an empty stack returns null, and apply() then turns scissoring off.
        clips.poll();
        apply();
    }

    private void apply() {
        // Queued drawing has to be flushed under the old scissor before the scissor changes.
        g.flush();
        int[] c = clips.peek();
        if (c == null) {
            RenderSystem.disableScissor();
        } else {
            int w = Math.max(0, c[2] - c[0]);
            int h = Math.max(0, c[3] - c[1]);
            // Scissor origin is the bottom-left corner of the window.
            RenderSystem.enableScissor(c[0], sh - c[1] - h, w, h);
        }
    }
}
