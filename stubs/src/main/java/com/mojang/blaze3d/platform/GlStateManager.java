// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlStateManager (passes through to the pure-Java GL11/GL13 stand-ins).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Binds every time here; Minecraft skips a bind already in place.
 */
public class GlStateManager {
    private GlStateManager() {}

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _texParameter(int target, int pname, int param) {
        GL11.glTexParameteri(target, pname, param);
    }
}
