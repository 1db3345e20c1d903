// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader: draws nothing; each textured quad of the
// mesh is recorded on the current GuiGraphics (GuiGraphics.current()) with the texture of shader unit 0.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        GuiGraphics g = GuiGraphics.current();
        if (g == null || !mesh.format().getElementAttributeNames().contains("UV0")) return;
        List<MeshData.Vertex> v = mesh.vertices();
        for (int i = 0; i + 3 < v.size(); i += 4) {
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (MeshData.Vertex p : v.subList(i, i + 4)) {
                x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y());
                x1 = Math.max(x1, p.x()); y1 = Math.max(y1, p.y());
            }
            g.recordQuad(RenderSystem.getShaderTextureLocation(0), x0, y0, x1, y1);
        }
    }
}
