// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture: keeps its NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Sizes the texture but uploads none of the image's pixels.
 */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        allocate(pixels.getWidth(), pixels.getHeight());
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        pixels.close();
        releaseId();
    }
}
