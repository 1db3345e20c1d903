// Stand-in for LWJGL 3.3.3's org.lwjgl.opengl.GL13: real constant values, the active texture unit kept in pure Java.
package org.lwjgl.opengl;

public class GL13 extends GL11 {
    public static final int GL_TEXTURE0 = 33984;

    /** Texture bound to GL_TEXTURE_2D per unit, and the active unit (read by GL11). */
    static final int[] BOUND = new int[32];
    static int active;

    protected GL13() {}

    public static void glActiveTexture(int texture) {
        // No range check, unlike GL's GL_INVALID_ENUM.
        active = texture - GL_TEXTURE0;
    }
}
