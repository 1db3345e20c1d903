// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (the core GUI shaders, as named placeholders).
package net.minecraft.client.renderer;

/**
 * Returns empty shader objects, not programs Minecraft compiles from resources.
 */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();
    private static final ShaderInstance POSITION_TEX = new ShaderInstance();
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance();

    private GameRenderer() {}

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }
}
