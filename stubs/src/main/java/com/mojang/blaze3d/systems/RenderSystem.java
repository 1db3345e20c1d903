// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem: no-ops, except that it remembers the
// shader textures per unit. Host hook: getShaderTextureLocation(int unit) -> ResourceLocation last set (or null).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];

    private RenderSystem() {}

    /**
     * Only records the location here; Minecraft also binds the texture's id.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static ResourceLocation getShaderTextureLocation(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : null;
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    /**
     * These do nothing here; Minecraft sets GL state.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void clear(int mask, boolean checkError) {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}

    public static void enableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableCull() {}

    public static void disableCull() {}
}
