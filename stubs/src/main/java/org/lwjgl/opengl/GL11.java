// Stand-in for LWJGL 3.3.3's org.lwjgl.opengl.GL11: real constant values, texture state kept in pure Java (no native GL).
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_TEXTURE_WIDTH = 4096;
    public static final int GL_TEXTURE_HEIGHT = 4097;
    public static final int GL_UNSIGNED_BYTE = 5121;
    public static final int GL_RGBA = 6408;
    public static final int GL_NEAREST = 9728;
    public static final int GL_LINEAR = 9729;
    public static final int GL_NEAREST_MIPMAP_LINEAR = 9986;
    public static final int GL_LINEAR_MIPMAP_LINEAR = 9987;
    public static final int GL_TEXTURE_MAG_FILTER = 10240;
    public static final int GL_TEXTURE_MIN_FILTER = 10241;

    /** Per texture name: its parameters and level-0 size, as GL would answer them. */
    private static final Map<Integer, Map<Integer, Integer>> TEXTURES = new HashMap<>();
    private static int nextName = 1;

    protected GL11() {}

    public static int glGenTextures() {
        int name = nextName++;
        state(name);
        return name;
    }

    public static void glDeleteTextures(int texture) {
        TEXTURES.remove(texture);
        for (int i = 0; i < GL13.BOUND.length; i++) if (GL13.BOUND[i] == texture) GL13.BOUND[i] = 0;
    }

    public static void glBindTexture(int target, int texture) {
        GL13.BOUND[GL13.active] = texture;
        if (texture != 0) state(texture);
    }

    public static void glTexParameteri(int target, int pname, int param) {
        // The target argument is ignored, so every target shares one binding per unit; real GL
        // keeps them apart.
        state(GL13.BOUND[GL13.active]).put(pname, param);
    }

    public static int glGetTexParameteri(int target, int pname) {
        // An unknown pname gives 0 here, where GL raises GL_INVALID_ENUM.
        return state(GL13.BOUND[GL13.active]).getOrDefault(pname, 0);
    }

    /** Only level 0 exists; its size is what glTexImage2D last gave it (0 before). */
    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        return level == 0 ? state(GL13.BOUND[GL13.active]).getOrDefault(pname, 0) : 0;
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {
        // Only the level-0 width and height are kept; other levels, the formats and the pixels are
        // ignored, unlike GL.
        if (level != 0) return;
        Map<Integer, Integer> s = state(GL13.BOUND[GL13.active]);
        s.put(GL_TEXTURE_WIDTH, width);
        s.put(GL_TEXTURE_HEIGHT, height);
    }

    /** A texture starts with GL's default filters. */
    private static Map<Integer, Integer> state(int texture) {
        return TEXTURES.computeIfAbsent(texture, t -> new HashMap<>(Map.of(
                GL_TEXTURE_MIN_FILTER, GL_NEAREST_MIPMAP_LINEAR, GL_TEXTURE_MAG_FILTER, GL_LINEAR)));
    }
}
