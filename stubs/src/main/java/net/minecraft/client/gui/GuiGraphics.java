// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: draws nothing, records what is drawn, in GUI
// coordinates after the PoseStack transform. Host hooks: texts(), quads(), items() (the records, in drawing order);
// static current() (the newest GuiGraphics, which BufferUploader records textured quads on); recordQuad(...).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Nothing reaches the screen, where Minecraft's GuiGraphics renders. fill, fillGradient and flush
 * have empty bodies. blit ignores u, v and the texture size and keeps only the transformed
 * rectangle. renderItem skips an empty stack and sets size to the transformed length of a 16-unit
 * edge, so under a 2x scale a stack at (10, 5) records (20, 10) with size 32.
 */
public class GuiGraphics {
    /** A string drawn with its top-left corner at (x, y), in the ARGB colour given. */
    public record Text(String text, float x, float y, int color) {}

    /** A textured quad's bounding rectangle; texture null when none was set. */
    public record Quad(ResourceLocation texture, float x0, float y0, float x1, float y1) {}

    /** An item whose 16x16 square has its top-left corner at (x, y) and side size after the transform. */
    public record Item(ItemStack stack, float x, float y, float size) {}

    private static GuiGraphics current;

    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Quad> quads = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public GuiGraphics() {
        current = this;
    }

    public static GuiGraphics current() {
        return current;
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {}

    public void fill(int x0, int y0, int x1, int y1, int argb) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}

    /** Returns the x after the text, plus one for the shadow, as MC does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return text(text, font.width(text), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(text.getString(), font.width(text), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(text.text(), font.width(text), x, y, color, shadow);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector3f a = at(x, y);
        items.add(new Item(stack, a.x, a.y, at(x + 16, y).sub(a).length()));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        quad(texture, x, y, x + width, y + height);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        quad(texture, x, y, x + width, y + height);
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Quad> quads() {
        return quads;
    }

    public List<Item> items() {
        return items;
    }

    /** Records a quad whose corners are already in GUI coordinates. */
    public void recordQuad(ResourceLocation texture, float x0, float y0, float x1, float y1) {
        quads.add(new Quad(texture, x0, y0, x1, y1));
    }

    private int text(String s, int width, int x, int y, int color, boolean shadow) {
        Vector3f p = at(x, y);
        texts.add(new Text(s, p.x, p.y, color));
        return x + width + (shadow ? 1 : 0);
    }

    /** Records the bounding rectangle of the transformed corners. */
    private void quad(ResourceLocation texture, int x0, int y0, int x1, int y1) {
        float ax = Float.MAX_VALUE, ay = Float.MAX_VALUE, bx = -Float.MAX_VALUE, by = -Float.MAX_VALUE;
        for (Vector3f p : List.of(at(x0, y0), at(x1, y0), at(x0, y1), at(x1, y1))) {
            ax = Math.min(ax, p.x); ay = Math.min(ay, p.y);
            bx = Math.max(bx, p.x); by = Math.max(by, p.y);
        }
        recordQuad(texture, ax, ay, bx, by);
    }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0, new Vector3f());
    }
}
