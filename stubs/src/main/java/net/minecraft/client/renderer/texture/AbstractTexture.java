// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.AbstractTexture: a name in the pure-Java GL11 state.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import org.lwjgl.opengl.GL11;

/**
 * No render-thread assertion guards getId or releaseId as in Minecraft, and getId creates the name
 * lazily in the GL11 state.
 */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    public void setFilter(boolean blur, boolean mipmap) {
        bind();
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR)
                : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    /** Gives the bound texture its size, as an upload would. */
    protected void allocate(int width, int height) {
        bind();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
    }

    public void releaseId() {
        if (id != -1) GlStateManager._deleteTexture(id);
        id = -1;
    }

    @Override
    public void close() {}
}
