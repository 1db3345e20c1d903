// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: never answers null; an id
// not registered becomes a texture sized from its PNG in the client resources, or 16x16 (MC's missing texture).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * A Loaded texture takes only the PNG's width and height through ImageIO and uploads no pixel
 * data, where Minecraft's SimpleTexture uploads the decoded image.
 */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture t = byPath.get(path);
        if (t == null) register(path, t = new Loaded(path));
        return t;
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.releaseId();
            old.close();
        }
    }

    public void release(ResourceLocation path) {
        AbstractTexture t = byPath.remove(path);
        if (t != null) {
            t.releaseId();
            t.close();
        }
    }

    /** A texture loaded from the resources: only its size is read. */
    private static final class Loaded extends AbstractTexture {
        Loaded(ResourceLocation path) {
            int w = 16, h = 16;
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(path);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    BufferedImage img = ImageIO.read(in);
                    if (img != null) { w = img.getWidth(); h = img.getHeight(); }
                } catch (IOException e) {
                    // unreadable: stays the missing texture's size
                }
            }
            allocate(w, h);
        }
    }
}
